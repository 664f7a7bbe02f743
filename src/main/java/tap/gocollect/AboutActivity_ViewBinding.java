/*
 * Connects AboutActivity's annotated fields and its play click to the views under a root view, and
 * undoes both on unbind.
 */
package tap.gocollect;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AboutActivity_ViewBinding implements Unbinder {
  private AboutActivity target;

  private View playButtonView;

  @UiThread
  public AboutActivity_ViewBinding(AboutActivity target) {
    // Searches from the window's decor view, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AboutActivity_ViewBinding(final AboutActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view has a different type, naming the field
    // in the message.
    target.aboutTextLabel = Utils.findRequiredViewAsType(source, R.id.aboutText, "field 'aboutTextLabel'", TextView.class);
    target.versionLabel = Utils.findRequiredViewAsType(source, R.id.tvVersion, "field 'versionLabel'", TextView.class);
    target.aboutHeader = Utils.findRequiredViewAsType(source, R.id.navigationHeader, "field 'aboutHeader'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.playBut, "method 'play'");
    playButtonView = view;
    // A debouncing listener drops rapid repeated clicks, so play runs once per tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.play();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AboutActivity target = this.target;
    // A second unbind fails here instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.aboutTextLabel = null;
    target.versionLabel = null;
    target.aboutHeader = null;

    // Detaching the listener stops the button from calling back into the released activity.
    playButtonView.setOnClickListener(null);
    playButtonView = null;
  }
}
