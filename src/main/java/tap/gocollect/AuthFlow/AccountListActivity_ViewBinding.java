/*
 * Attaches AccountListActivity's view fields and handlers to a view tree. Each required view is
 * found by id, cast, and stored on the target, and listeners are added that forward row taps to
 * businessSelected and button taps to openRegister, returnToWelcome and openLogin. Every view that
 * gets a listener is also kept in a field so unbind can detach it. unbind works once and throws if
 * it is called again.
 */
package tap.gocollect.AuthFlow;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tap.gocollect.R;

public class AccountListActivity_ViewBinding implements Unbinder {
  private AccountListActivity target;

  private View view2131230765;

  private View view2131230862;

  private View view2131231328;

  private View view2131231329;

  public AccountListActivity_ViewBinding(AccountListActivity target) {
    // The window's decor view is used as the root, so the activity's content view must already be
    // set or the lookups below fail.
    this(target, target.getWindow().getDecorView());
  }

  public AccountListActivity_ViewBinding(final AccountListActivity target, View source) {
    this.target = target;

    View view;
    // Utils.findRequiredView throws if the id is absent, and its message names the field and
    // method from this description string.
    view = Utils.findRequiredView(source, R.id.accountsList, "field 'accountsList' and method 'businessSelected'");
    target.accountsList = Utils.castView(view, R.id.accountsList, "field 'accountsList'", ListView.class);
    view2131230765 = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        // Only the row position is forwarded. The parent view, row view and row id are ignored.
        target.businessSelected(p2);
      }
    });
    target.account_text = Utils.findRequiredViewAsType(source, R.id.textView, "field 'account_text'", TextView.class);
    view = Utils.findRequiredView(source, R.id.openRegister, "field 'signUpButton' and method 'openRegister'");
    target.signUpButton = Utils.castView(view, R.id.openRegister, "field 'signUpButton'", Button.class);
    view2131231329 = view;
    // A DebouncingOnClickListener drops clicks that arrive in quick succession, on top of the
    // activity's own buttonPressed guard.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openRegister();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonBack, "field 'signOutButton' and method 'returnToWelcome'");
    target.signOutButton = Utils.castView(view, R.id.buttonBack, "field 'signOutButton'", ImageButton.class);
    view2131230862 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.returnToWelcome();
      }
    });
    view = Utils.findRequiredView(source, R.id.openLogin, "field 'signInButton' and method 'openLogin'");
    target.signInButton = Utils.castView(view, R.id.openLogin, "field 'signInButton'", Button.class);
    view2131231328 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openLogin();
      }
    });
  }

  @Override
  public void unbind() {
    AccountListActivity target = this.target;
    // The target being null marks the bindings as already released, so a second call fails loudly
    // instead of silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The target's fields are cleared first. Then each kept view loses its listener, because those
    // listeners hold a reference to the target.
    target.accountsList = null;
    target.account_text = null;
    target.signUpButton = null;
    target.signOutButton = null;
    target.signInButton = null;

    ((AdapterView<?>) view2131230765).setOnItemClickListener(null);
    view2131230765 = null;
    view2131231329.setOnClickListener(null);
    view2131231329 = null;
    view2131230862.setOnClickListener(null);
    view2131230862 = null;
    view2131231328.setOnClickListener(null);
    view2131231328 = null;
  }
}
