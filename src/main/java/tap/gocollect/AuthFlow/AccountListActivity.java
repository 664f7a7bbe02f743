/*
 * Shows the businesses linked to the stored mobile number and lets the user pick one to log into,
 * register, log in directly, or sign out. When D.needUpdateAccountList is set, setup asks
 * LoginManager for the accounts. The reply arrives in LoginManagerSuccess or LoginManagerFail, and
 * both hide the loading indicator. Otherwise the list is built from the businesses LoginManager
 * already holds. The buttonPressed flag lets only the first navigation tap through, and only init
 * and setup clear it again. Signing out blanks the stored mobile and clears LoginManager's
 * businesses before going back to the welcome screen.
 */
package tap.gocollect.AuthFlow;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import org.json.JSONObject;

import tap.gocollect.FrameWork.Localization.Localization;
import tap.gocollect.Helpers.D;
import tap.gocollect.Helpers.L;
import tap.gocollect.Network.LoginManager;
import tap.gocollect.NetworkUtil;
import tap.gocollect.R;
import tap.gocollect.RegisterActivity;

public class AccountListActivity extends BaseActivity implements LoginManager.LoginManagerListener {
    @BindView(R.id.accountsList)
    ListView accountsList;
    AccountsAdapter adapter;
    @BindView(R.id.textView)
    TextView account_text;
    @BindView(R.id.openRegister)
    Button signUpButton;
    @BindView(R.id.buttonBack)
    ImageButton signOutButton;
    @BindView(R.id.openLogin)
    Button signInButton;

    @OnClick(R.id.openRegister)
    void openRegister() {
        // The first tap sets the flag, so later taps cannot stack extra registration screens until
        // init or setup resets it.
        if (!buttonPressed) {
            buttonPressed = true;
            Intent i = new Intent(this, RegisterActivity.class);
            i.putExtra("testInvoice", false);
            startFromBottom(i);
        }
    }

    boolean buttonPressed;
    @OnClick(R.id.openLogin)
    void openLogin() {
        if (!buttonPressed) {
            buttonPressed = true;
            startActivity(new Intent(this, NewLoginActivity.class));
        }
    }
    @OnClick(R.id.buttonBack)
    void returnToWelcome() {
        // The mobile is blanked rather than removed. setup reads it with an empty default, so a
        // cleared value and a missing one look the same.
        SharedPreferences preferences = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        preferences.edit().putString("user_mobile","").apply();
        LoginManager.getInstance().clearBusinesses();
        startActivityAsPop(new Intent(this, WelcomeActivity.class));
    }
    @OnItemClick(R.id.accountsList)
    void businessSelected(int i) {
        if (!buttonPressed) {
            buttonPressed = true;
            // The row position indexes getBusinesses() directly, which is the list the adapter
            // read its rows from.
            JSONObject b = LoginManager.getInstance().getBusinesses().get(i);
            LoginManager.getInstance().setCurrentBusiness(b);
            startActivity(new Intent(this, NewLoginActivity.class));
        }
    }

    @Override
    protected int resource() {
        return R.layout.activity_account_list;
    }

    @Override
    void init() {
        super.init();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.hide();
        }
        buttonPressed = false;
    }

    @Override
    void setup() {
        super.setup();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A needRegister extra opens registration straight away. Because that call sets
            // buttonPressed, the empty-list branch below cannot open registration a second time.
            if (bundle.getBoolean("needRegister")) {
                openRegister();
            }
        }
        if (D.needUpdateAccountList) {
            // The mobile and country come from the preferences saved earlier and default to empty
            // strings. The activity is passed to getInstance before the fetch starts.
            SharedPreferences preferences = SplashScreenActivity.self.getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
            String mobile = preferences.getString("user_mobile","");
            String country = preferences.getString("user_country","");
            showLoading();
            LoginManager.getInstance(this).getAccounts(mobile,country);
            LoginManager.getInstance().setMobile(mobile);

        } else {
            // With no businesses held, there is nothing to list, so the user is sent to
            // registration instead.
            if (LoginManager.getInstance().getBusinesses().size() < 1) {
                openRegister();
            } else {
                adapter = new AccountsAdapter(this);
                accountsList.setAdapter(adapter);
            }
        }
        // The Arabic locale gets the mirrored back arrow to match right-to-left layout.
        if (Localization.getInstance().getCurrentLocaleString().equalsIgnoreCase("ar")) {
            signOutButton.setBackground(this.getResources().getDrawable(R.drawable.arrow_circle_back_arabic));
        } else {
            signOutButton.setBackground(this.getResources().getDrawable(R.drawable.arrow_circle_back));
        }
        // The flag is cleared last, after any openRegister call made above, so the buttons respond
        // again when the user returns here.
        buttonPressed = false;
    }

    @Override
    public void setupLocalization() {
        account_text.setText(L.Sign_in_account.toString());
        // Any exclamation mark in the localized sign-up text is stripped for the button label.
        signUpButton.setText(L.Sign_up.toString().replace("!", ""));
        signInButton.setText(L.Log_in.toString());
    }

    @Override
    public void onBackPressed() {
        // Back acts as sign-out rather than plain navigation.
        returnToWelcome();
    }

    @Override
    public void LoginManagerSuccess() {
        hideLoading();
        // The adapter is rebuilt from the fetched businesses. With exactly one business, it is
        // selected and login opens at once. With zero, the list is simply left empty.
        adapter = new AccountsAdapter(this);
        accountsList.setAdapter(adapter);
        if (LoginManager.getInstance().getBusinesses().size() == 1) {
            LoginManager.getInstance().setCurrentBusiness(LoginManager.getInstance().getBusinesses().get(0));
            startActivity(new Intent(this, NewLoginActivity.class));
        }
    }

    @Override
    public void LoginManagerSuccessWithObject(JSONObject object) {

    }

    @Override
    public void LoginManagerFail(String Message) {
        hideLoading();
        // After the toast is dismissed, the user goes back to welcome only when the message
        // contains "Incorrect" or "authorization", and this check is case-sensitive. Any other
        // failure keeps the user on this screen.
        NetworkUtil.showToastMessage(Message, this, (DialogInterface dialog, int which) -> {
            if (Message.contains("Incorrect") || Message.contains("authorization")) returnToWelcome();
        });
    }
}
