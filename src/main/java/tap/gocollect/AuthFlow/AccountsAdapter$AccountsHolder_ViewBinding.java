/*
 * Assigns an AccountsHolder's icon, name and separator fields from a row view by id. It fails when
 * a view is missing or is of the wrong type. unbind nulls the three fields once and throws on a
 * repeat call.
 */
package tap.gocollect.AuthFlow;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import tap.gocollect.R;

public class AccountsAdapter$AccountsHolder_ViewBinding implements Unbinder {
  private AccountsAdapter.AccountsHolder target;

  public AccountsAdapter$AccountsHolder_ViewBinding(AccountsAdapter.AccountsHolder target,
      View source) {
    this.target = target;

    target.profileImage = Utils.findRequiredViewAsType(source, R.id.tvProfileIcon, "field 'profileImage'", CircleImageView.class);
    target.profileName = Utils.findRequiredViewAsType(source, R.id.tvProfileName, "field 'profileName'", TextView.class);
    // The separator is kept as a plain View, so no type cast is needed here.
    target.separator = Utils.findRequiredView(source, R.id.separatorView, "field 'separator'");
  }

  @Override
  public void unbind() {
    AccountsAdapter.AccountsHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profileImage = null;
    target.profileName = null;
    target.separator = null;
  }
}
