/*
 * Connects NewLoginActivity's layout views to its fields and sends taps on the forgot-password and
 * sign-in buttons to the activity's handlers through debounced listeners. The one-argument
 * constructor passes the window's decor view as the root. The two-argument constructor does the
 * lookups, and each one throws if the id is absent or the view has another type. The binding keeps
 * both clickable views so that unbind can detach their listeners, and then it clears every bound
 * field. Unbind may run only once.
 */
package tap.gocollect.AuthFlow;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import tap.gocollect.R;

/**
 * Binds the views and the sign-in and forgot-password click handlers for NewLoginActivity.
 */
public class NewLoginActivity_ViewBinding implements Unbinder {
  private NewLoginActivity target;

  /**
   * Kept only so that unbind can remove the listener set on this view.
   */
  private View forgotPasswordView;

  private View signInView;

  public NewLoginActivity_ViewBinding(NewLoginActivity target) {
    // The decor view is the window's root, so every content view of the activity is found under
    // it; setContentView must have run before this constructor.
    this(target, target.getWindow().getDecorView());
  }

  public NewLoginActivity_ViewBinding(final NewLoginActivity target, View source) {
    this.target = target;

    View view;
    target.profileImage = Utils.findRequiredViewAsType(source, R.id.profileImage, "field 'profileImage'", CircleImageView.class);
    target.emailField = Utils.findRequiredViewAsType(source, R.id.emailField, "field 'emailField'", EditText.class);
    target.passwordField = Utils.findRequiredViewAsType(source, R.id.passwordField, "field 'passwordField'", EditText.class);
    target.profileName = Utils.findRequiredViewAsType(source, R.id.profileName, "field 'profileName'", TextView.class);
    // One lookup serves both the field and the click handler, so the error message names both when
    // the id is missing.
    view = Utils.findRequiredView(source, R.id.forgotPassword, "field 'forgotPasswordButton' and method 'forgotPasswordClicked'");
    target.forgotPasswordButton = Utils.castView(view, R.id.forgotPassword, "field 'forgotPasswordButton'", Button.class);
    forgotPasswordView = view;
    // The debouncing listener ignores repeat clicks that arrive before the main thread resets it,
    // so a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.forgotPasswordClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.signIn, "field 'signInButton' and method 'signInClicked'");
    target.signInButton = Utils.castView(view, R.id.signIn, "field 'signInButton'", Button.class);
    signInView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signInClicked();
      }
    });
    target.loadingBar = Utils.findRequiredViewAsType(source, R.id.loadingBar, "field 'loadingBar'", ProgressBar.class);
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.loadingView, "field 'loadingView'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    NewLoginActivity target = this.target;
    // A second call throws here instead of failing on the views that are already nulled below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profileImage = null;
    target.emailField = null;
    target.passwordField = null;
    target.profileName = null;
    target.forgotPasswordButton = null;
    target.signInButton = null;
    target.loadingBar = null;
    target.loadingView = null;

    // The anonymous listeners capture the activity, so removing them keeps these views from
    // referencing it after unbind.
    forgotPasswordView.setOnClickListener(null);
    forgotPasswordView = null;
    signInView.setOnClickListener(null);
    signInView = null;
  }
}
