/*
 * Runs the code-entry step of phone sign-up. The user types the code received by SMS, and the code
 * is sent to LoginManager, whose callbacks pick the next screen. An input filter caps the field at
 * six characters and turns the host activity's Next button on or off. A 61-second countdown on the
 * resend button limits resends, and after three resends the button opens a support email instead.
 * State is shared with SignUpPhoneActivity.self (needResetTimer, entered number, loader), and the
 * static code and resend count outlive each fragment instance until onTerminate clears them.
 */
package tap.gocollect.AuthFlow;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import org.json.JSONObject;

import tap.gocollect.Helpers.D;
import tap.gocollect.Helpers.FontHelper;
import tap.gocollect.Helpers.L;
import tap.gocollect.Network.LoginManager;
import tap.gocollect.NetworkUtil;
import tap.gocollect.R;

public class ConfirmCodeFragment extends BaseFragment implements SignUpPhoneActivity.SignUpInterface, LoginManager.LoginManagerListener {
    private static final String PADDING_TOP = "paddingTop";
    @BindView(R.id.etConfirmCode)
    EditText confirmCode;
    @BindView(R.id.bResendCode)
    Button resendButton;
    /**
     * Static, so a code stored here before the fragment is built is filled in and submitted by
     * onInit.
     */
    public static String mConfirmationCode;
    private CountDownTimer mTimer;
    private long timeLeft;
    private static final int MILLIS_PER_SECOND = 1000;
    private static final int SECONDS_TO_COUNTDOWN = 61;
    /**
     * Static resend counter shared by every instance. It is reset to zero by onTerminate, or when
     * showTimer restarts a running timer.
     */
    private static int mResendCount;
    /**
     * Set only while a resend request is in flight, so that LoginManagerSuccess does not navigate
     * away. nextAction clears it.
     */
    private boolean resendClicked;
    @BindView(R.id.tvPrompt)
    TextView tvPrompt;

    @BindView(R.id.tvPhoneNumber)
    TextView tvPhone;
    @BindView(R.id.ivClear)
    ImageView bClear;

    Animation slideInAnim;
    Animation slideOutAnim;

    public static ConfirmCodeFragment newInstance(int paddingTop) {
        ConfirmCodeFragment fragment = new ConfirmCodeFragment();
        Bundle args = new Bundle();
        args.putInt(PADDING_TOP, paddingTop);
        fragment.setArguments(args);
        return fragment;
    }

    @OnClick(R.id.ivClear)
    public void onClear() {
        if (!confirmCode.getText().toString().isEmpty()) {
            confirmCode.setText("");
            confirmCode.setError(null);
        }
    }

    /**
     * Fills the field, which still passes through the length filter, then submits at once as if
     * the user had pressed Next.
     */
    public void setConfirmCodeAndRunRequest(String code) {
        confirmCode.setText(code);
        nextAction();
    }

    @Override
    public void setupLocalization() {
        confirmCode.setHint(L.Confirmation_Code.toString());
        tvPrompt.setText(L.We_have_sent_you_an_SMS_with_the_code_to.toString());
    }

    @Override
    protected int resource() {
        return R.layout.fragment_confirm_code;
    }

    @Override
    protected void onInit(View view) {
        // The top padding comes from the arguments set in newInstance, so the fragment must be
        // created through that factory.
        view.setPadding(0, getArguments().getInt(PADDING_TOP), 0, 0);
        slideInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left);
        slideOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
        resendButton.setEnabled(false);
        InputFilter digesFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // The replaced range of dest does not count, so a code can be typed over a selection.
                int kept = dest.length() - (dend - dstart);
                // Returning null keeps the edit as typed. Example: with "1234" in the field,
                // typing "5" gives 4 + 1 = 5, so it is accepted and Next stays off.
                if (kept + source.length() < 6) {
                    SignUpPhoneActivity.self.setNextActive(false);
                    return null;
                }
                // An edit that lands exactly on six characters is accepted, and Next is enabled
                // unless nothing was inserted.
                if (kept + source.length() == 6) {
                    if (source.equals("")) { // for backspace
                        SignUpPhoneActivity.self.setNextActive(false);
                    } else {
                        SignUpPhoneActivity.self.setNextActive(true);
                    }
                    return null;
                }
                // Anything longer is replaced by an empty string, so the field never grows past
                // six characters. Example: a seventh typed digit is dropped.
                SignUpPhoneActivity.self.setNextActive(true);
                return "";
            }
        };
        confirmCode.setFilters(new InputFilter[]{digesFilter});


        confirmCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                nextAction();
                // Returning false lets the keyboard action keep its default handling after the
                // submit attempt.
                return false;
            }
        });

        FontHelper.getInstance().bind(resendButton);
        FontHelper.getInstance().bind(tvPhone);
        FontHelper.getInstance().bind(tvPrompt);
        FontHelper.getInstance().bind(confirmCode);
        confirmCode.addTextChangedListener(clearCodeWatcher);

        // With a stored code, the activity's entered number is cleared before it is shown, and the
        // code is submitted without waiting for input.
        if (mConfirmationCode != null) {
            SignUpPhoneActivity.self.mEnteredPhoneNumber = "";
            tvPhone.setText(formattedPhoneNumber());
            confirmCode.setText(mConfirmationCode);
            nextAction();
        }

    }

    @Override
    public void nextAction() {
        // A confirm request must navigate on success, so any pending resend mark is dropped first.
        resendClicked = false;
        if (confirmCode.getText().length() == 6) {
            D.hideKeyboard(getActivity(), confirmCode);
            SignUpPhoneActivity.self.updateLoader(true);
            // Submitting stops a later showTimer from restarting the countdown.
            SignUpPhoneActivity.self.needResetTimer = false;
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("temp_mobile", "").apply();
            // The request runs only when the text is exactly six characters. Shorter input gets an
            // error on the field instead.
            LoginManager.getInstance(this).confirmCode(confirmCode.getText().toString());
        } else {
            confirmCode.setError(FontHelper.getInstance().getCharSequenceForErrorField(L.Please_provide_valid_confirm_code.toString()));
        }
    }

    @Override
    protected void onSetup() {
        D.showKeyboard(getActivity(), confirmCode);
        showTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The activity's static reference may already be gone while the fragment pauses, hence the
        // null check.
        if (SignUpPhoneActivity.self != null) {
            SignUpPhoneActivity.self.needResetTimer = false;
        }
    }

    @Override
    public void onTerminate() {
        mConfirmationCode = null;
        mResendCount = 0;
    }

    @OnClick(R.id.bResendCode)
    public void resendClicked() {
        // After three resends, the same button sends a support email instead of another code.
        if (mResendCount != 3) {
            // A resend is allowed only once the previous countdown has finished and mTimer has
            // become null.
            if (mTimer == null) {
                resendClicked = true;
                mResendCount++;
                // Asks showTimer to start a fresh 61-second countdown and clear the field.
                SignUpPhoneActivity.self.needResetTimer = true;
                showTimer();
                LoginManager.getInstance(this).resendCode();
                resendButton.setEnabled(false);
            }
        } else {
            String subject = L.Didnot_receive_the_code.toString();
            String message = L.I_didnot_receive_the_confirmation_code_for_Tap.toString();
            D.sendEmailSupport(getParentActivity(), subject, message);
        }
    }

    public String formattedPhoneNumber() {
        return "+" + SignUpPhoneActivity.self.mEnteredCountryCode + " " + SignUpPhoneActivity.self.mEnteredPhoneNumber;
    }

    public void showTimer() {
        tvPhone.setText(formattedPhoneNumber());
        // When a reset is requested, a new countdown starts. If one is already running, it is
        // cancelled first and the resend count goes back to zero.
        if (SignUpPhoneActivity.self.needResetTimer) {
            if (mTimer == null) {
                setTimer().start();
                confirmCode.setText("");
                resendButton.setEnabled(false);
            } else {
                mResendCount = 0;
                mTimer.cancel();
                setTimer().start();
                confirmCode.setText("");
            }
        } else {
            // Without a reset, a fragment whose timer is gone restores the button from timeLeft. A
            // positive value shows the saved remaining time, while zero or -1 shows the finished
            // state and enables the button.
            if (mTimer == null) {
                if (timeLeft > 0) {
                    onTimerTick(timeLeft);
                } else {
                    onTimerFinish();
                }
            }
        }
    }

    private CountDownTimer setTimer() {
        // Counts 61 × 1000 = 61000 ms with a tick every 1000 ms. The new timer is stored in mTimer
        // before it is returned.
        return mTimer = new CountDownTimer(SECONDS_TO_COUNTDOWN * MILLIS_PER_SECOND, MILLIS_PER_SECOND) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isViewAlive()) {
                    onTimerTick(millisUntilFinished);
                }
                // Saved even when the view is gone, so that showTimer can restore the remaining
                // time later.
                timeLeft = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                if (isViewAlive()) {
                    onTimerFinish();
                }
                // -1 marks a finished countdown for showTimer.
                timeLeft = -1;
                // Also when the view is gone, so that showTimer restores the button later.
                mTimer = null;
            }
        };
    }

    private void onTimerTick(long millisUntilFinished) {
        // Whole seconds left. Example: 61000 ms gives 61 s, which shows as "01:01".
        resendButton.setText(timeFormat(millisUntilFinished / MILLIS_PER_SECOND));
    }

    private void onTimerFinish() {
        if (mResendCount == 3) {
            resendButton.setText(L.Didnot_receive_the_code.toString());
        } else {
            resendButton.setText(L.Resend_Code.toString());
        }
        resendButton.setEnabled(true);
        mTimer = null;
    }

    private String timeFormat(long timeSecs) {
        // Example: 125 s gives minutes 2 and seconds 5, and the zero padding turns this into
        // "02:05".
        long minutes = (timeSecs / 60);
        long seconds = (timeSecs % 60);

        String formatedTime = minutes < 10 ? "0" : "";
        formatedTime += (minutes + ":" + (seconds < 10 ? "0" : "") + seconds);
        return formatedTime;
    }

    public void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            // Calling onFinish by hand applies the finished label, enables the button and sets
            // timeLeft to -1, just as a natural finish would.
            mTimer.onFinish();
            mTimer = null;
        }
    }

    @Override
    public void LoginManagerSuccess() {
        SignUpPhoneActivity.self.updateLoader(false);
        SignUpPhoneActivity.self.hideLoading();

        // A successful resend only clears the loaders and stays on this screen.
        if (resendClicked) {
            return;
        }
        Intent backIntent = new Intent(getActivity(), AccountListActivity.class);
        // No businesses sends the user to the account list flagged for registration. Exactly one
        // becomes the current business and leads to NewLoginActivity instead. More than one leaves
        // the plain account-list intent.
        if (LoginManager.getInstance().getBusinesses().size() < 1) {
            backIntent.putExtra("needRegister", true);
        }

        if (LoginManager.getInstance().getBusinesses().size() == 1) {
            LoginManager.getInstance().setCurrentBusiness(LoginManager.getInstance().getBusinesses().get(0));
            backIntent = new Intent(getActivity(), NewLoginActivity.class);
        }
        SignUpPhoneActivity.self.startActivity(backIntent);
    }

    @Override
    public void LoginManagerSuccessWithObject(JSONObject data) {
        SignUpPhoneActivity.self.updateLoader(false);
        SignUpPhoneActivity.self.hideLoading();
    }

    @Override
    public void LoginManagerFail(String errorMessage) {
        SignUpPhoneActivity.self.hideLoading();
        SignUpPhoneActivity.self.updateLoader(false);
        NetworkUtil.showToastMessage(errorMessage, getContext());
    }


    /**
     * Slides the clear icon in when the first character appears and out when the field becomes
     * empty.
     */
    TextWatcher clearCodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (s.length() == 0) {
                bClear.startAnimation(slideInAnim);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                bClear.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == 0) {
                bClear.startAnimation(slideOutAnim);
                // Fill-after keeps the icon at the animation's end position once the slide-out
                // completes.
                slideOutAnim.setFillAfter(true);
            }
        }
    };
}
