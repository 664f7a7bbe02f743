/*
 * Binds a LanguageHolder to one inflated language row by filling its flag, country and tick fields
 * from the row's views, and nulls those fields again on unbind.
 */
package tap.gocollect.AuthFlow;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tap.gocollect.R;

public class LanguageAdapter$LanguageHolder_ViewBinding implements Unbinder {
  private LanguageAdapter.LanguageHolder target;

  public LanguageAdapter$LanguageHolder_ViewBinding(LanguageAdapter.LanguageHolder target,
      View source) {
    this.target = target;

    target.flag = Utils.findRequiredViewAsType(source, R.id.ivCountryFlag, "field 'flag'", ImageView.class);
    target.country = Utils.findRequiredViewAsType(source, R.id.tvCountryName, "field 'country'", TextView.class);
    target.tick = Utils.findRequiredViewAsType(source, R.id.ivTic, "field 'tick'", ImageView.class);
  }

  @Override
  public void unbind() {
    LanguageAdapter.LanguageHolder target = this.target;
    // The target is nulled on the first unbind, so a second call throws instead of passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.flag = null;
    target.country = null;
    target.tick = null;
  }
}
