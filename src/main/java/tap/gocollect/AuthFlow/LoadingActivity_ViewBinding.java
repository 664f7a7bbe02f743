/*
 * Binds a LoadingActivity's background image, TapLoadingView spinner and status TextView from its
 * view hierarchy into the activity's fields. Utils throws if any of them is absent, and unbind
 * nulls the fields again.
 */
package tap.gocollect.AuthFlow;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import gotap.com.tapglkitandroid.gl.Views.TapLoadingView;

import tap.gocollect.R;

public class LoadingActivity_ViewBinding implements Unbinder {
  private LoadingActivity target;

  public LoadingActivity_ViewBinding(LoadingActivity target) {
    // Without an explicit root, the lookup runs over the window's decor view, so the layout must
    // already be set when this constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  public LoadingActivity_ViewBinding(LoadingActivity target, View source) {
    this.target = target;

    target.background = Utils.findRequiredViewAsType(source, R.id.background, "field 'background'", ImageView.class);
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loadingView'", TapLoadingView.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tvStatus, "field 'tvStatus'", TextView.class);
  }

  @Override
  public void unbind() {
    LoadingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.background = null;
    target.loadingView = null;
    target.tvStatus = null;
  }
}
