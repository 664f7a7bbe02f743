/*
 * Binds VideoActivity's video field to the VideoView found under a root view, and clears it in
 * unbind. The lookup throws if the id is missing, and a second unbind throws.
 */
package tap.gocollect.AuthFlow;

import android.view.View;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tap.gocollect.R;

public class VideoActivity_ViewBinding implements Unbinder {
  private VideoActivity target;

  public VideoActivity_ViewBinding(VideoActivity target) {
    // Uses the window's decor view as the root.
    this(target, target.getWindow().getDecorView());
  }

  public VideoActivity_ViewBinding(VideoActivity target, View source) {
    this.target = target;

    target.video = Utils.findRequiredViewAsType(source, R.id.videoView, "field 'video'", VideoView.class);
  }

  @Override
  public void unbind() {
    VideoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.video = null;
  }
}
