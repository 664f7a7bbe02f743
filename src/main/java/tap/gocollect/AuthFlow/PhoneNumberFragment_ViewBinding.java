/*
 * Binds PhoneNumberFragment's country-code label and phone field from the given root view, and
 * sends debounced taps on the label to countryCodeClicked. Unbind may run once: it nulls both
 * fields and removes the listener, so the label no longer references the fragment.
 */
package tap.gocollect.AuthFlow;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tap.gocollect.R;

/**
 * Binds the fragment's views and the country-code click handler.
 */
public class PhoneNumberFragment_ViewBinding implements Unbinder {
  private PhoneNumberFragment target;

  private View countryCodeView;

  public PhoneNumberFragment_ViewBinding(final PhoneNumberFragment target, View source) {
    this.target = target;

    View view;
    // The label is both a field and a click target, so it is looked up once and kept as
    // countryCodeView for unbind.
    view = Utils.findRequiredView(source, R.id.tvCountryCode, "field 'tvCountryCode' and method 'countryCodeClicked'");
    target.tvCountryCode = Utils.castView(view, R.id.tvCountryCode, "field 'tvCountryCode'", TextView.class);
    countryCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.countryCodeClicked();
      }
    });
    target.etPhoneNumber = Utils.findRequiredViewAsType(source, R.id.etPhoneNumber, "field 'etPhoneNumber'", EditText.class);
  }

  @Override
  public void unbind() {
    PhoneNumberFragment target = this.target;
    // Guards against a second unbind, which would otherwise reach the countryCodeView that is
    // already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvCountryCode = null;
    target.etPhoneNumber = null;

    countryCodeView.setOnClickListener(null);
    countryCodeView = null;
  }
}
