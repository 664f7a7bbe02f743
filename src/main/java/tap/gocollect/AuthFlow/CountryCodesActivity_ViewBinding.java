/*
 * Binds CountryCodesActivity's list and loading view in the ButterKnife style, and forwards list
 * taps to countryChosen with the tapped position.
 */
package tap.gocollect.AuthFlow;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tap.gocollect.R;

public class CountryCodesActivity_ViewBinding implements Unbinder {
  private CountryCodesActivity target;

  private View view7f080209;

  public CountryCodesActivity_ViewBinding(CountryCodesActivity target) {
    // Without an explicit root, views are searched in the window's decor view, so setContentView
    // must already have run.
    this(target, target.getWindow().getDecorView());
  }

  public CountryCodesActivity_ViewBinding(final CountryCodesActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.lvCountryCodes, "field 'lvCountryCodes' and method 'countryChosen'");
    target.lvCountryCodes = Utils.castView(view, R.id.lvCountryCodes, "field 'lvCountryCodes'", ListView.class);
    view7f080209 = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.countryChosen(p2);
      }
    });
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.loadingView, "field 'loadingView'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    CountryCodesActivity target = this.target;
    // A second unbind throws, because the target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lvCountryCodes = null;
    target.loadingView = null;

    ((AdapterView<?>) view7f080209).setOnItemClickListener(null);
    view7f080209 = null;
  }
}
