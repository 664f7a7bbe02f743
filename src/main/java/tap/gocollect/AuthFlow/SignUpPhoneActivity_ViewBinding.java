/*
 * Connects SignUpPhoneActivity's bound fields to views found under a root view and sends
 * buttonNext clicks to nextClicked. unbind undoes both steps and may run only once.
 */
package tap.gocollect.AuthFlow;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tap.gocollect.R;

public class SignUpPhoneActivity_ViewBinding implements Unbinder {
  private SignUpPhoneActivity target;

  private View buttonNextView;

  public SignUpPhoneActivity_ViewBinding(SignUpPhoneActivity target) {
    // Uses the window's decor view as the search root, so the activity's content must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  public SignUpPhoneActivity_ViewBinding(final SignUpPhoneActivity target, View source) {
    this.target = target;

    target.frontImage = Utils.findRequiredViewAsType(source, R.id.frontImage, "field 'frontImage'", ImageView.class);
    View view;
    // A missing id throws at bind time, with the field and method named in the message.
    view = Utils.findRequiredView(source, R.id.buttonNext, "field 'buttonNext' and method 'nextClicked'");
    target.buttonNext = Utils.castView(view, R.id.buttonNext, "field 'buttonNext'", Button.class);
    buttonNextView = view;
    // A debouncing listener ignores a repeat click that follows too soon, so nextClicked is not
    // run twice from a double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextClicked();
      }
    });
    target.titleSwitcher = Utils.findRequiredViewAsType(source, R.id.Title, "field 'titleSwitcher'", TextSwitcher.class);
    target.fragmentContainer = Utils.findRequiredViewAsType(source, R.id.fragment_container, "field 'fragmentContainer'", FrameLayout.class);
    target.loadingBar = Utils.findRequiredViewAsType(source, R.id.loadingBar, "field 'loadingBar'", ProgressBar.class);
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.loadingView, "field 'loadingView'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    SignUpPhoneActivity target = this.target;
    // Calling unbind a second time throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.frontImage = null;
    target.buttonNext = null;
    target.titleSwitcher = null;
    target.fragmentContainer = null;
    target.loadingBar = null;
    target.loadingView = null;

    // Removing the listener means the button no longer holds a reference to the activity.
    buttonNextView.setOnClickListener(null);
    buttonNextView = null;
  }
}
