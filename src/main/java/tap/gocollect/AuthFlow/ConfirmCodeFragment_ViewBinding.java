/*
 * Binds ConfirmCodeFragment to its layout in the ButterKnife style. It looks up each view by id,
 * checks its type, stores it in the fragment's field, and sends clicks on the resend button and
 * the clear icon to resendClicked and onClear.
 */
package tap.gocollect.AuthFlow;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tap.gocollect.R;

public class ConfirmCodeFragment_ViewBinding implements Unbinder {
  private ConfirmCodeFragment target;

  /**
   * Kept so that unbind can remove the click listener from the resend button.
   */
  private View view7f080068;

  private View view7f0801d3;

  public ConfirmCodeFragment_ViewBinding(final ConfirmCodeFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is absent from the layout or the view has another
    // type. The description string names the field in that error.
    target.confirmCode = Utils.findRequiredViewAsType(source, R.id.etConfirmCode, "field 'confirmCode'", EditText.class);
    view = Utils.findRequiredView(source, R.id.bResendCode, "field 'resendButton' and method 'resendClicked'");
    target.resendButton = Utils.castView(view, R.id.bResendCode, "field 'resendButton'", Button.class);
    view7f080068 = view;
    // The debouncing listener lets only one of several rapid clicks through before forwarding to
    // the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resendClicked();
      }
    });
    target.tvPrompt = Utils.findRequiredViewAsType(source, R.id.tvPrompt, "field 'tvPrompt'", TextView.class);
    target.tvPhone = Utils.findRequiredViewAsType(source, R.id.tvPhoneNumber, "field 'tvPhone'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ivClear, "field 'bClear' and method 'onClear'");
    target.bClear = Utils.castView(view, R.id.ivClear, "field 'bClear'", ImageView.class);
    view7f0801d3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClear();
      }
    });
  }

  @Override
  public void unbind() {
    ConfirmCodeFragment target = this.target;
    // A second unbind throws, because the target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fragment's view fields are nulled, so the fragment must not touch them after unbinding.
    target.confirmCode = null;
    target.resendButton = null;
    target.tvPrompt = null;
    target.tvPhone = null;
    target.bClear = null;

    view7f080068.setOnClickListener(null);
    view7f080068 = null;
    view7f0801d3.setOnClickListener(null);
    view7f0801d3 = null;
  }
}
