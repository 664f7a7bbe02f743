/*
 * Signs a user into an already chosen business. The business JSON from LoginManager supplies the
 * logo, the name, the email, and the UserID and AgentID that are sent with the password. Sign-in
 * fades in an overlay and calls LoginManager, whose answer arrives through the
 * LoginManagerListener callbacks implemented here, and each callback hides the overlay again. On
 * success, the returned ids and country are stored in the "collectPreferences" file, device
 * details are posted with Volley, the user is identified in Intercom, and MainActivity opens.
 */
package tap.gocollect.AuthFlow;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.OnClick;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jaredrummler.android.device.DeviceName;

import de.hdodenhof.circleimageview.CircleImageView;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tap.gocollect.ForgetPasswordActivity;
import tap.gocollect.FrameWork.Localization.Localization;
import tap.gocollect.FrameWork.URLRequest.JSON;
import tap.gocollect.Helpers.FontHelper;
import tap.gocollect.Helpers.L;
import tap.gocollect.MainActivity;
import tap.gocollect.Network.LoginManager;
import tap.gocollect.NetworkUtil;
import tap.gocollect.R;
import tap.gocollect.RegisterActivity;

public class NewLoginActivity extends BaseActivity implements LoginManager.LoginManagerListener {

    @BindView(R.id.profileImage)
    CircleImageView profileImage;

    @BindView(R.id.emailField)
    EditText emailField;

    @BindView(R.id.passwordField)
    EditText passwordField;

    @BindView(R.id.profileName)
    TextView profileName;

  @BindView(R.id.forgotPassword)
  Button forgotPasswordButton;

    @BindView(R.id.signIn)
    Button signInButton;

    @BindView(R.id.loadingBar)
    ProgressBar loadingBar;

    @BindView(R.id.loadingView)
    RelativeLayout loadingView;

    /**
     * Read once when the activity object is constructed, so every later use sees this snapshot.
     * forgotPasswordClicked and setupLocalization guard against it being null.
     */
    private JSONObject business = LoginManager.getInstance().getCurrentBusiness();

    @Override
    protected int resource() {
        return R.layout.activity_new_login;
    }

    @OnClick(R.id.signIn)
    void signInClicked() {
        updateLoader(true);
        LoginManager.getInstance(this).login(emailField.getText().toString(), passwordField.getText().toString(), JSON.getStringfromJSON(business, "UserID"), JSON.getStringfromJSON(business, "AgentID"));
    }

    /**
     * Both branches post with zero delay, so the fade runs on a later pass of the calling thread's
     * looper rather than inside this call. AlphaAnimation only changes how the view is drawn while
     * it runs, so each listener sets the real alpha when it ends, which keeps the overlay shown or
     * hidden afterwards.
     */
    public void updateLoader(boolean visible) {
        if (visible) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation fadeIn = new AlphaAnimation(0, 1);
                    loadingView.setAlpha(0);
                    fadeIn.setDuration(500);
                    fadeIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) { }
                        @Override
                        public void onAnimationRepeat(Animation animation) { }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            loadingView.setAlpha(1);
                        }
                    });
                    loadingView.startAnimation(fadeIn);
                }
            }, 0);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation fadeOut = new AlphaAnimation(1, 0);
                    loadingView.setAlpha(1);
                    fadeOut.setDuration(500);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) { }
                        @Override
                        public void onAnimationRepeat(Animation animation) { }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            loadingView.setAlpha(0);
                        }
                    });
                    loadingView.startAnimation(fadeOut);
                }
            }, 0);
        }
    }

    @OnClick(R.id.forgotPassword)
    void forgotPasswordClicked() {
        Intent intent = new Intent(this, ForgetPasswordActivity.class);
        // The email goes out as the user_email extra only when the business has one longer than a
        // single character; an empty or one-letter value sends nothing.
        if (business != null && JSON.getStringfromJSON(business, "EmailAddress").length() > 1) {
            intent.putExtra("user_email", JSON.getStringfromJSON(business, "EmailAddress"));
        }
        startActivity(intent);
    }

    @Override
    void init() {
        super.init();

        // The overlay starts hidden because the fade-out leaves its alpha at 0.
        updateLoader(false);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Bundle extras = getIntent().getExtras();
        // A true "needRegister" extra sends the user straight on to RegisterActivity, which is
        // opened from the bottom over this screen.
        if(extras != null && extras.getBoolean("needRegister"))
        {
            Intent intent = new Intent(this, RegisterActivity.class);
            this.startFromBottom(intent);
        }

        // Glide loads the business Logo value as a circle crop and shows account_placeholder while
        // the image loads.
        Glide.with(this)
                .load(JSON.getStringfromJSON(business, "Logo"))
                .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.account_placeholder))
                .into(profileImage);

        profileImage.setBorderColor(getResources().getColor(R.color.separator_color));

        profileName.setText(JSON.getStringfromJSON(business, "Name"));

        RelativeLayout rootLayout = findViewById(R.id.rootLayout);

        // Any touch that reaches the root layout hides the keyboard. Returning false leaves the
        // touch unconsumed.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard(NewLoginActivity.this);
                return false;
            }
        });
    }

    /**
     * Any failure is swallowed, including getCurrentFocus returning null when nothing has focus,
     * so the call simply does nothing then.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) { }
    }

    @Override
    public void setupLocalization() {
        emailField.setHint(L.loginEmailPlaceholder.toString());
        passwordField.setHint(L.loginPasswordPlaceholder.toString());
        signInButton.setText(L.notLoggedInCategoryLogin.toString());

        // A known email hides the email field and its separator, leaving only the password to
        // type. The login still reads emailField's text, which stays set while the field is
        // hidden. With an empty EmailAddress, the field stays visible for typing.
        if(business != null) {
            emailField.setText(JSON.getStringfromJSON(business, "EmailAddress"));

            if (emailField.getText().length() > 0) {
                emailField.setVisibility(View.GONE);
                findViewById(R.id.separatorView).setVisibility(View.GONE);
            } else {
                emailField.setVisibility(View.VISIBLE);
                findViewById(R.id.separatorView).setVisibility(View.VISIBLE);
            }
        }

        forgotPasswordButton.setText(L.loginForgetPasswordButtonTitle.toString());

        FontHelper.getInstance().bind(profileName);
        FontHelper.getInstance().bind(forgotPasswordButton);
        FontHelper.getInstance().bind(emailField);
        FontHelper.getInstance().bind(passwordField);
    }

    @Override
    void setup() {
        super.setup();

        // Only the gravity differs for Arabic, which aligns both fields to the end side. Text
        // direction stays left-to-right in both branches.
        if (Localization.getInstance().getCurrentLocaleString().equalsIgnoreCase("ar")) {
            emailField.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            passwordField.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            emailField.setTextDirection(View.TEXT_DIRECTION_LTR);
            passwordField.setTextDirection(View.TEXT_DIRECTION_LTR);
        } else {
            emailField.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            passwordField.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            emailField.setTextDirection(View.TEXT_DIRECTION_LTR);
            passwordField.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes every editor action, not just Done.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The keyboard's Done action works like tapping the sign-in button.
                    signInClicked();
                }
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Leaving always clears the chosen business, whichever path follows.
        LoginManager.getInstance().setCurrentBusiness(null);

        // With exactly one business, leaving also blanks the stored user_mobile, clears the
        // business list and opens WelcomeActivity as a pop. With zero or several businesses it is
        // plain back navigation.
        if(LoginManager.getInstance().getBusinesses().size() == 1)
        {
            SharedPreferences prefs = this.getSharedPreferences("collectPreferences", Context.MODE_PRIVATE) ;
            prefs.edit().putString("user_mobile", "").apply();
            LoginManager.getInstance().clearBusinesses();
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivityAsPop(intent);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void LoginManagerSuccess() {
        // There is no response data to store, so this only hides the overlay.
        updateLoader(false);
    }

    @Override
    public void LoginManagerSuccessWithObject(JSONObject rsp) {
        updateLoader(false);

        SharedPreferences prefs = this.getSharedPreferences("collectPreferences", Context.MODE_PRIVATE) ;

        SharedPreferences.Editor editor = prefs.edit() ;
        try{
            // getString throws JSONException when any of the three keys is missing. Because all
            // three are read before any put, nothing is stored and neither registration nor
            // navigation happens.
            String userID = rsp.getString("UserID") ;
            String agentID = rsp.getString("AgentID") ;
            String country = rsp.getString("CurrencyCD") ;
            editor.putString("userID", userID);
            editor.putString("agentID", agentID);
            editor.putString("country", country);
            editor.apply();
            // Runs after apply because registerDevice reads userID and agentID back from the same
            // preferences. apply updates the in-memory values at once, so those reads see the new
            // ids.
            registerDevice("true");
            // An empty UserID in the response ends the flow here, with no Intercom identity and no
            // navigation. For example, "UserID":"" gives length 0.
            if( prefs.getString("userID", "").length() > 0){
                // The reset ends any previous Intercom identity before the new user is registered.
                Intercom.client().reset();
                Registration registration = Registration.create().withUserId(userID);
                Intercom.client().registerIdentifiedUser(registration);
                Intent intent = new Intent(this, MainActivity.class);
                this.startActivity(intent);
                this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            }
        }catch (JSONException je){
            je.printStackTrace();
        }
    }

    @Override
    public void LoginManagerFail(String error) {
        updateLoader(false);

        // The failure text from LoginManager is shown to the user as a toast.
        NetworkUtil.showToastMessage(error, this);
    }

    /**
     * Posts this device's details to SaveDeviceData under the base URL stored as goCollectBaseUrl,
     * or under a built-in default when none is stored. Nothing is sent without a stored userID.
     * Any exception while the details are gathered is printed and the request is skipped. The
     * response is only logged, and errors are ignored.
     */
    private void registerDevice(final String notificationEnabled){
        SharedPreferences prefs = this.getSharedPreferences("collectPreferences", Context.MODE_PRIVATE) ;

        try{
            if( prefs.getString("userID", "").length() > 0){

                TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
                String carrierName = manager.getSimOperatorName() == null ? "" : manager.getSimOperatorName();
                String countryIso = manager.getSimCountryIso() == null ? "" : manager.getSimCountryIso();


                final String UserID = prefs.getString("userID", "");
                final String AgentID = prefs.getString("agentID", "");
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // The screen diagonal in inches comes from pixel sizes divided by dpi. For
                // example, 1080x1920 px at 420 dpi gives about 2.57 by 4.57 inches, a 5.2-inch
                // diagonal, so the type is Phone; 6.5 inches or more makes it Tablet.
                float yInches= metrics.heightPixels/metrics.ydpi;
                float xInches= metrics.widthPixels/metrics.xdpi;
                double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
                String Type = "Android Phone";

                if (diagonalInches>=6.5){
                    // 6.5inch device or bigger
                    Type = "Android Tablet" ;
                }else{
                    // smaller device
                    Type = "Android Phone" ;
                }

                final String Model = DeviceName.getDeviceName();
                // The Token is the FCM token saved under FCMToken, or empty if none has been saved
                // yet.
                final String Token =prefs.getString("FCMToken", "");
                final String OSVersion = "" + Build.VERSION.SDK_INT;
                final String SimNetworkName = carrierName;
                final String SimCountryIso = countryIso;
                final String deviceType = Type;
                final String Name = BluetoothAdapter.getDefaultAdapter().getName();

                // A new request queue is created on each call.
                RequestQueue queue = Volley.newRequestQueue(this);
                String url = prefs.getString("goCollectBaseUrl", "https://api.example/goCollect/V1.1.4/Collect") + "/Application/SaveDeviceData";
                StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String rsp) {
                                try
                                {
                                    Log.d("SS", rsp) ;
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                            }
                        }
                )
                {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // The headers carry the upper-cased language code (for example "ar"
                        // becomes "AR"), the app version and the license code. The params map
                        // below becomes the form-encoded POST body.
                        Map<String, String> headers = new HashMap<>();
                        headers.put("LangCode", Localization.getInstance().getCurrentLocaleString().toUpperCase());
                        headers.put("APPVersion", NetworkUtil.getAppVersion());
                        headers.put("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
                        return headers;
                    }

                    @Override
                    protected Map<String,String> getParams()
                    {
                        Map<String, String>  params = new HashMap<String, String>();
                        params.put("UserID", UserID);
                        params.put("AgentID", AgentID);
                        params.put("Type", deviceType);
                        params.put("Model", Model);
                        params.put("Token", Token);
                        params.put("Name", Name);
                        params.put("OSVersion", OSVersion);
                        params.put("SimNetworkName", SimNetworkName);
                        params.put("SimCountryIso", SimCountryIso);
                        // Carries whatever string the caller passed; the login path passes "true".
                        params.put("NotificationEnabled", notificationEnabled);
                        return params;
                    }
                };
                queue.add(postRequest);

            }

        } catch (Exception E){
            E.printStackTrace();
        }

    }

}
