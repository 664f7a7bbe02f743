/*
 * Sends a password-reset request for an email address. onCreate wires the views once BaseActivity
 * has prepared the layout, and setupLocalization fills the texts from L. The send button posts the
 * trimmed address as EmailID to Application/ForgetPassword, with language, license and version
 * headers. The reply arrives through the URLRequestDelegate callbacks, and both hide the loading
 * view. The screen closes on success and stays open with a toast otherwise.
 */
package tap.gocollect;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;

import tap.gocollect.AuthFlow.BaseActivity;
import tap.gocollect.FrameWork.Localization.Localization;
import tap.gocollect.FrameWork.URLRequest.JSON;
import tap.gocollect.FrameWork.URLRequest.URLRequest;
import tap.gocollect.Helpers.L;
import tap.gocollect.Helpers.ScreenUtils;
import tap.gocollect.Helpers.SharedPreferences;

/**
 * Asks the server to send a password reset to the given email, pre-filled from the extra
 * "user_email" that the login screen passes.
 */
public class ForgetPasswordActivity extends BaseActivity implements URLRequest.URLRequestDelegate {

    EditText emailField;
    TextView tvTitle;
    Button sendButton;

    @Override
    protected int resource() {
        return R.layout.activity_forget_password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null view means the base class set no content, so the lookups and the listener below
        // are skipped.
        if (view == null) {
            return;
        }
        // The action bar shows here, so the content starts below it.
        ScreenUtils.clearTranslucentStatusBar(this);
        emailField = findViewById(R.id.emailField);
        tvTitle = findViewById(R.id.tvTitle);
        sendButton = findViewById(R.id.sendButton);
        // The pre-fill is optional; without the extra the field keeps its layout text.
        String email = getIntent().getStringExtra("user_email");
        if (email != null) {
            emailField.setText(email);
        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendClicked();
            }
        });
    }

    @Override
    public void setupLocalization() {
        tvTitle.setText(L.loginForgetPasswordButtonTitle.toString());
        emailField.setHint(L.loginEmailPlaceholder.toString());
        sendButton.setText(L.Next.toString());
    }

    void sendClicked() {
        String email = emailField.getText().toString().trim();
        HashMap<String, String> headers = new HashMap<>();
        // The language comes from Localization here, not from the stored preference, and is
        // uppercased, for example EN.
        headers.put("LangCode", Localization.getInstance().getCurrentLocaleString().toUpperCase());
        headers.put("AppLicenseCode", SharedPreferences.getInstance().getApplicationLicenseCode());
        headers.put("APPVersion", NetworkUtil.getAppVersion());
        JSONObject body = new JSONObject();
        JSON.putInJSONObject(body, "EmailID", email);
        // Either the success callback or the failure callback hides the loading view again.
        showLoading();
        // The request object is not kept; its result comes back through this activity as the
        // delegate.
        new URLRequest(SharedPreferences.getInstance().getBaseURL() + "/Application/ForgetPassword", body.toString(), headers, this, "POST");
    }

    @Override
    public void URLRequestProgressForUrlwithError(String url, int progress) {
    }

    @Override
    public void URLRequestSuccessForUrlandResponseData(String url, String data) {
        hideLoading();
        // The server's message sits at Response.Message in the reply.
        String error = JSON.getStringfromJSON(JSON.getObjectFromJSON(JSON.makeObjectFromString(data), "Response"), "Message");
        // An empty message, or Success in any letter case, counts as success and closes the
        // screen; any other text is shown and the screen stays open.
        if (error.length() > 0 && !error.equalsIgnoreCase("Success")) {
            NetworkUtil.showToastMessage(error, this);
        } else {
            finish();
        }
    }

    @Override
    public void URLRequestFailForUrlwithError(String url, String error) {
        hideLoading();
        NetworkUtil.showToastMessage(error, this);
    }
}
