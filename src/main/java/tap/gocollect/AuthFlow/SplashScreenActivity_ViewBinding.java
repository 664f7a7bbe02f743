/*
 * Binds four SplashScreenActivity fields (launch logo, no-internet layout, its message text and
 * the retry button) to views found under a root view, and sets them back to null in unbind. Each
 * lookup throws if its id is missing, and no click handlers are attached here.
 */
package tap.gocollect.AuthFlow;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tap.gocollect.R;

public class SplashScreenActivity_ViewBinding implements Unbinder {
  private SplashScreenActivity target;

  public SplashScreenActivity_ViewBinding(SplashScreenActivity target) {
    // Searches from the window's decor view, so the content view must be set first.
    this(target, target.getWindow().getDecorView());
  }

  public SplashScreenActivity_ViewBinding(SplashScreenActivity target, View source) {
    this.target = target;

    target.launchLogo = Utils.findRequiredViewAsType(source, R.id.ivLaunchLogo, "field 'launchLogo'", ImageView.class);
    target.noInternetLayout = Utils.findRequiredViewAsType(source, R.id.no_internet_layout, "field 'noInternetLayout'", LinearLayout.class);
    target.tvAppNeedsInternet = Utils.findRequiredViewAsType(source, R.id.tvAppNeedsInternet, "field 'tvAppNeedsInternet'", TextView.class);
    target.retryButton = Utils.findRequiredViewAsType(source, R.id.retryButton, "field 'retryButton'", Button.class);
  }

  @Override
  public void unbind() {
    SplashScreenActivity target = this.target;
    // A second unbind throws, since target was cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.launchLogo = null;
    target.noInternetLayout = null;
    target.tvAppNeedsInternet = null;
    target.retryButton = null;
  }
}
