/*
 * Runs a two-step phone sign-up screen in which a number-entry fragment and a confirmation-code
 * fragment take turns in one container, and the Next button is handed to whichever fragment is
 * showing. A number goes through sendPhoneNumberIfNeed, which stores it, fades in the loader and
 * asks LoginManager to verify it. The LoginManager callbacks then either move on to the code step
 * or clear the stored number and show the error. A code can also arrive from an incoming SMS, from
 * a "code" extra in init, or from a link extra in setup. init must run before setup, because setup
 * relies on fragmentManager.
 */
package tap.gocollect.AuthFlow;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.OnClick;

import org.json.JSONObject;

import tap.gocollect.FrameWork.Localization.Localization;
import tap.gocollect.Helpers.D;
import tap.gocollect.Helpers.FontHelper;
import tap.gocollect.Helpers.L;
import tap.gocollect.Helpers.PermissionManager;
import tap.gocollect.Helpers.ScreenUtils;
import tap.gocollect.Helpers.lo;
import tap.gocollect.Helpers.sms_catcher.OnSmsCatchListener;
import tap.gocollect.Helpers.sms_catcher.SmsVerifyCatcher;
import tap.gocollect.Network.CountryManager;
import tap.gocollect.Network.LoginManager;
import tap.gocollect.NetworkUtil;
import tap.gocollect.R;

/**
 * Receives verification results from LoginManager and incoming SMS text from SmsVerifyCatcher.
 * Both flows end in the same ConfirmCodeFragment instance.
 */
public class SignUpPhoneActivity extends BaseActivity implements LoginManager.LoginManagerListener, OnSmsCatchListener<String> {

    /**
     * Static, so code elsewhere can switch it off. When it is false, back on the first step (empty
     * back stack) does nothing.
     */
    public static boolean isBackEnable = true;
    /**
     * Set in init and cleared to null in stop. The title factory also uses it as the Context.
     */
    public static SignUpPhoneActivity self;

    @BindView(R.id.frontImage)
    ImageView frontImage;
    @BindView(R.id.buttonNext)
    Button buttonNext;
    @BindView(R.id.Title)
    TextSwitcher titleSwitcher;
    @BindView(R.id.fragment_container)
    FrameLayout fragmentContainer;
    @BindView(R.id.loadingBar)
    ProgressBar loadingBar;
    @BindView(R.id.loadingView)
    RelativeLayout loadingView;

    /**
     * Set true whenever a new request or code is started, and false when the same number is
     * resubmitted and the screen jumps straight to the code step.
     */
    public boolean needResetTimer = true;
    /**
     * When true, sendPhoneNumberIfNeed sends the number again even if both number and country code
     * match the last ones sent.
     */
    public boolean needPrioritize = false;
    /**
     * Cleared after any permission result.
     */
    public boolean needShowKeyboard = true;

    /**
     * Hold the last number and country code that were sent. sendPhoneNumberIfNeed compares them to
     * skip resending. LoginManagerFail empties the number so the next attempt sends it again.
     */
    public String mEnteredPhoneNumber = "";
    public String mEnteredCountryCode = "";

    FragmentManager fragmentManager;
    /**
     * Reused field. Every use first calls beginTransaction, because a committed transaction cannot
     * be committed again.
     */
    FragmentTransaction fragmentTransaction;
    /**
     * Top inset returned by the translucent status bar setup, passed to both fragments when they
     * are created.
     */
    int FRAGMENT_PADDING_TOP;
    int fragmentContainerID = R.id.fragment_container;
    public static final String CODE_URI = "sms_code";

    ConfirmCodeFragment confirmCodeFragment;
    BaseFragment phoneNumberFragment;

    /**
     * Last number passed to sendPhoneNumberIfNeed. onRequestPermissionsResult keeps it so it can
     * retry once permission has been answered.
     */
    private String phone;

    @Override
    protected int resource() {
        return R.layout.activity_phone_number;
    }

    /**
     * Guards the SMS auto-submit so it fires at most once. Only setup resets it to false.
     */
    private boolean isRequestRunning;

    @Override
    public void LoginManagerSuccess() {
        updateLoader(false);
        hideLoading();
        goToConfirmCodeFragment();
    }

    @Override
    public void LoginManagerSuccessWithObject(JSONObject object) {

    }

    @Override
    public void LoginManagerFail(String Error) {
        updateLoader(false);
        hideLoading();
        SharedPreferences.Editor editor = getSharedPreferences("collectPreferences", MODE_PRIVATE).edit();
        editor.putString("temp_mobile", "").apply();
        mEnteredPhoneNumber = "";
        NetworkUtil.showToastMessage(Error, this);
    }

    /*
     * Interface for Next button clicked
     * */
    public interface SignUpInterface {
        void nextAction();
    }

    @OnClick(R.id.buttonNext)
    public void nextClicked() {
        SignUpInterface f = (SignUpInterface) this.fragmentManager.findFragmentById(this.fragmentContainerID);
        f.nextAction();
    }

    private SmsVerifyCatcher smsVerifyCatcher;

    @Override
    public void onSmsCatch(String message) {
        // -1 marks "no valid code". It stays -1 when parsing fails.
        int code = -1;
        // The code follows this prefix in the SMS text
        String codePrefix = "sms.example/code/";
        // Takes everything after the prefix up to the end; a message without the prefix is ignored.
        // Any trailing non-digit text makes parseInt fail, so the message is ignored. The digits
        // are submitted as they came, leading zeros included.
        if (!message.contains(codePrefix)) return;
        String verificationCode = message.substring(message.indexOf(codePrefix) + codePrefix.length(), message.length());

        try {
            code = Integer.parseInt(verificationCode);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        // Example: text ending in "sms.example/code/123 ok" leaves " 123 ok", parsing fails and
        // nothing is sent. If the text ends in ".../code/4821", code becomes 4821 and the string
        // "4821" is submitted. The flag then blocks later SMS until setup runs again.
        if (code != -1 && !isRequestRunning) {
            isRequestRunning = true;
            confirmCodeFragment.setConfirmCodeAndRunRequest(verificationCode);
        }
    }

    @Override
    public void setupLocalization() {
        buttonNext.setText(L.Next.toString());
    }

    @Override
    void init() {
        ActionBar action = getSupportActionBar();
        if (action != null) {
            action.hide();
        }

        super.init();
        self = this;

        FRAGMENT_PADDING_TOP = ScreenUtils.setTranslucentStatusBar(this);
        // Created here, started in onStart, stopped in stop. Permission results are forwarded to
        // it.
        smsVerifyCatcher = new SmsVerifyCatcher(this, this);

        phoneNumberFragment = PhoneNumberFragment.newInstance(FRAGMENT_PADDING_TOP);
        confirmCodeFragment = ConfirmCodeFragment.newInstance(FRAGMENT_PADDING_TOP);

        // The switcher fades between two TextViews made by this factory. Each one is white, 28sp,
        // light Helvetica.
        titleSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                TextView t = new TextView(self);
                t.setTextColor(ResourcesCompat.getColor(getResources(), android.R.color.white, null));
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f);
                t.setTypeface(FontHelper.getInstance().getTypeface(FontHelper.Fonts.helvetica_light));
                return t;
            }
        });

        titleSwitcher.setInAnimation(self, android.R.anim.fade_in);
        titleSwitcher.setOutAnimation(self, android.R.anim.fade_out);

        titleSwitcher.setText(L.Your_number.toString());

        // The number fragment is added without a back-stack entry. On this first step the back
        // stack is therefore empty, and onBackPressed takes its exit branch.
        this.fragmentManager = getSupportFragmentManager();
        this.fragmentTransaction = this.fragmentManager.beginTransaction();

        // Add initial fragment
        this.fragmentTransaction.add(this.fragmentContainerID, this.phoneNumberFragment).commit();

        loadingBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff0031"), PorterDuff.Mode.MULTIPLY);
        // The loading overlay starts fully transparent, and updateLoader fades it in and out.
        loadingView.setAlpha(0f);

        /**
         * Open the confirmation step directly when a code is passed in the extras.
         * */

        Bundle extras = getIntent().getExtras();
        // A "code" extra stores the code statically, swaps in the code fragment without a
        // back-stack entry and submits the code at once. The number step is skipped entirely.
        if (extras != null) {
            String code = extras.getString("code");
            if (code != null) {
                ConfirmCodeFragment.mConfirmationCode = code;
                needResetTimer = true;
                fragmentTransaction = this.fragmentManager.beginTransaction();

                //Stop old timer/ redirect to ConfirmCodeFragment directly
                this.fragmentTransaction.replace(this.fragmentContainerID, confirmCodeFragment).commit();
                confirmCodeFragment.setConfirmCodeAndRunRequest(code);
            }
        }
    }

    @Override
    void setup() {
        // Resets the SMS guard, then handles any code passed under CODE_URI.
        isRequestRunning = false;
        onEnterCodeIntent(getIntent().getStringExtra(CODE_URI));
    }

    @Override
    void stop() {
        self = null;
        if (this.smsVerifyCatcher != null) {
            this.smsVerifyCatcher.onStop();
        }

        if (confirmCodeFragment != null) {
            confirmCodeFragment.cancelTimer();
        }
    }

    public void onEnterCodeIntent(String dynamicLink) {
        // SplashScreenActivity.self must be non-null when this runs, or this line throws.
        SplashScreenActivity.self.showSignUpPhone = false;

        if (dynamicLink != null && dynamicLink.length() > 0) {
            // Keeps the text after the last "/". For example, "a/b/4821" gives "4821", and a value
            // without "/" is kept whole, since -1 + 1 is 0. Unlike the "code" extra, this only
            // prefills the code and does not submit it.
            ConfirmCodeFragment.mConfirmationCode = dynamicLink.substring(dynamicLink.lastIndexOf("/") + 1);
            needResetTimer = true;
            fragmentTransaction = this.fragmentManager.beginTransaction();
            // Stop old timer/ redirect to ConfirmCodeFragment directly
            this.fragmentTransaction.replace(this.fragmentContainerID, confirmCodeFragment).commit();
        }
    }

    public void sendPhoneNumberIfNeed(String number, boolean goToConfirmationIfNeed) {

        D.hideKeyboard(this);
        phone = number;
        // Goes ahead if the caller forces it with true or the SMS permission check passes. If
        // neither holds, nothing happens here, and onRequestPermissionsResult later retries with
        // true.
        if (goToConfirmationIfNeed || PermissionManager.getSharedInstance().verifyPermissions(this, PermissionManager.permissionType.SMS)) {
            // Sends only if the number or country code changed, or needPrioritize is set. For
            // example, submitting "1234" twice with the same country skips the second request and
            // shows the code step again without resetting the timer.
            if (!mEnteredPhoneNumber.equals(number) || !mEnteredCountryCode.equals(CountryManager.getInstance().getCurrentCountry().getInternational_code()) || needPrioritize) {
                mEnteredPhoneNumber = number;
                // getCurrentCountry is already called in the condition above, so the null checks
                // here only protect this assignment.
                if (CountryManager.getInstance() != null &&
                        CountryManager.getInstance().getCurrentCountry() != null &&
                        CountryManager.getInstance().getCurrentCountry().getInternational_code() != null) {
                    mEnteredCountryCode = CountryManager.getInstance().getCurrentCountry().getInternational_code();
                }
                needResetTimer = true;
                // Stores the number in the static D.phone_number and in the temp_mobile
                // preference. LoginManagerFail clears only the preference.
                D.phone_number = number;
                SharedPreferences.Editor editor = getSharedPreferences("collectPreferences", MODE_PRIVATE).edit();
                editor.putString("temp_mobile", number).apply();
                updateLoader(true);
                // The loader is faded in first. The result comes back through LoginManagerSuccess
                // or LoginManagerFail.
                LoginManager.getInstance(this).verifyMobile(number, CountryManager.getInstance().getCurrentCountry());
            } else {
                needResetTimer = false;
                goToConfirmCodeFragment();
            }
        }
    }

    public void goToConfirmCodeFragment() {
        // The title is cleared first and the new one is set 300 ms later, so the old text fades
        // out before "Your Code" fades in.
        titleSwitcher.setText("");
        replaceFragmentWith(confirmCodeFragment);
        // Animate Title with delay
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                titleSwitcher.setText(L.Your_Code.toString());
            }
        }, 300);
    }

    private void replaceFragmentWith(final Fragment newFragment) {
        // Begins a new transaction for each switch. The slide directions are mirrored for
        // right-to-left layouts so the motion matches reading direction.
        this.fragmentTransaction = this.fragmentManager.beginTransaction();

        if (Localization.getInstance().isRTL()) {
            this.fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left);
        } else {
            this.fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
        }
        // The replace is not committed here but handed to bindRunnableToPostResume. Any exception
        // from commit is logged, and the screen then stays on the current fragment.
        this.bindRunnableToPostResume(new Runnable() {
            @Override
            public void run() {
                try {
                    // The back-stack entry lets back return to the number step through
                    // onBackPressed's else branch.
                    fragmentTransaction.replace(fragmentContainerID, newFragment).addToBackStack(null).commit();
                } catch (Exception e) {
                    lo.g(("Fragment Transaction " + e.getMessage()));
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Forwards the result to PermissionManager and the SMS catcher, suppresses the keyboard,
        // then retries the pending number.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.getSharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        smsVerifyCatcher.onRequestPermissionsResult(requestCode, permissions, grantResults);
        needShowKeyboard = false;
        // Passes true, so sending goes ahead whether permission was granted or denied, once a
        // number has been entered.
        if (phone != null) sendPhoneNumberIfNeed(phone, true);
    }


    @Override
    public void onBackPressed() {
        // With an empty back stack the screen is on its first step, so back leaves only if
        // isBackEnable allows it. Otherwise the title goes back to the number prompt after a 300
        // ms fade, Next is shown again, and the stack is popped.
        if (this.fragmentManager.getBackStackEntryCount() == 0) {
            if (isBackEnable) {
                super.onBackPressed();
            }
        } else {
            titleSwitcher.setText("");

            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleSwitcher.setText(L.Your_number.toString());
                }
            }, 300);

            buttonNext.setVisibility(View.VISIBLE);

            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts SMS catching each time the screen becomes visible. It is paired with onStop in
        // stop.
        smsVerifyCatcher.onStart();
    }

    public void setNextActive(boolean active) {
        // Changes only the activated state used for styling. The button still receives clicks.
        buttonNext.setActivated(active);
    }

    /**
     * Each branch is posted with a 0 ms delay, so it runs on the next turn of the main message
     * loop and not inside the caller. It fades the overlay over 500 ms. Because a view animation
     * does not change the view's alpha property, the final alpha is set explicitly when the
     * animation ends.
     */
    public void updateLoader(final boolean isRunning) {
        if (isRunning) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation animation = new AlphaAnimation(0.0f, 1.0f);
                    loadingView.setAlpha(0f);
                    animation.setDuration(500);

                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            loadingView.setAlpha(1f);

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    loadingView.startAnimation(animation);
                }
            }, 0);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation animation = new AlphaAnimation(1.0f, 0.0f);
                    loadingView.setAlpha(1f);
                    animation.setDuration(500);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            loadingView.setAlpha(0f);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    loadingView.startAnimation(animation);
                }
            }, 0);
        }
    }
}
