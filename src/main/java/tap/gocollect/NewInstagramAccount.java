/*
 * Screen where the user types an account name that is saved as one business setting through a PUT
 * to BusinessSettings/UpdateBusinessSettings on the registration base. The click handler checks
 * connectivity and a non-blank name, shows the loading view by raising its alpha, and builds a
 * JSON body with the user, agent, upper-cased language, app version and a one-entry UpdatedFields
 * array. Every outcome (success, server failure or an exception while building) hides the loading
 * view again. The screen stays open on response_code 107 and otherwise closes with RESULT_OK.
 */
package tap.gocollect;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import tap.gocollect.Helpers.SharedPreferences;

/**
 * Links another Instagram account to the business: the profile name typed here is saved as the
 * business's Instagram account (profileInfoBusInstagramKey), after which
 * Instagram/GetInstagramProfilesData lists it. Finishes with RESULT_OK once the server accepts it.
 */
public class NewInstagramAccount extends AppCompatActivity {
    private EditText nameEditText;
    private View loadingView;
    private String currentLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.hide();
        setContentView(R.layout.new_instagram_account);
        // Read once, so every text and the LangCode header below use this language until the
        // screen is opened again.
        currentLanguage = SharedPreferences.getInstance().getLanguage();
        nameEditText = findViewById(R.id.instagramNameEditText);
        nameEditText.setHint(NetworkUtil.getLocalisedString(currentLanguage, "instagramAlert", this));
        ((Button) findViewById(R.id.nextButton)).setText(NetworkUtil.getLocalisedString(currentLanguage, "instagramParserNextButton", this));
        loadingView = findViewById(R.id.loadingView);
    }

    public void linkAccountClicked(View view) {
        // Connectivity is checked before the name, so an offline user sees the internet message
        // even with an empty field.
        if (!NetworkUtil.getConnectivityStatus(this)) {
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", this), this);
            return;
        }
        // Because of trim, a name made only of spaces counts as empty.
        String name = nameEditText.getText().toString().trim();
        if (name.equals("")) {
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "newUserEmptyFieldsMessage", this), this);
            return;
        }
        // The loading view is shown and hidden through alpha alone, not through its visibility.
        loadingView.setAlpha(1);
        try {
            JSONObject field = new JSONObject();
            field.put("Key", "profileInfoBusInstagramKey");
            field.put("Value", name);
            JSONObject params = new JSONObject();
            params.put("user_id", SharedPreferences.getInstance().getUserID());
            params.put("agent_id", SharedPreferences.getInstance().getAgentID());
            // The language code is upper-cased, e.g. "en" becomes "EN", both here and in the
            // LangCode header.
            params.put("language_code", currentLanguage.toUpperCase());
            params.put("app_version", NetworkUtil.appversion);
            // UpdatedFields carries a single Key/Value pair, so this request changes only this one
            // setting.
            params.put("UpdatedFields", new JSONArray().put(field));
            StringEntity stringEntity = new StringEntity(params.toString(), "UTF-8");
            stringEntity.setContentType(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("LangCode", currentLanguage.toUpperCase());
            client.addHeader("APPVersion", NetworkUtil.appversion);
            client.addHeader("AppLicenseCode", SharedPreferences.getInstance().getApplicationLicenseCode());
            client.put(null, SharedPreferences.getInstance().getBuiRegURL() + "/BusinessSettings/UpdateBusinessSettings", stringEntity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    loadingView.setAlpha(0);
                    try {
                        JSONObject response = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                        // A response_code of 107 shows the server's response_message and leaves
                        // the screen open; any other code finishes with RESULT_OK.
                        if (response.getInt("response_code") == 107) {
                            NetworkUtil.showToastMessage(response.getString("response_message"), NewInstagramAccount.this);
                            return;
                        }
                        setResult(RESULT_OK);
                        finish();
                        overridePendingTransition(0, R.anim.slide_down_info);
                    } catch (Exception e) {
                        // A body that is not JSON or has no response_code lands here: the loading
                        // view is already hidden, and the screen stays open without a message.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Network or HTTP errors hide the loading view and show no message.
                    loadingView.setAlpha(0);
                }
            });
        } catch (Exception e) {
            // Reached when building the body or the request throws; the loading view is hidden
            // again.
            loadingView.setAlpha(0);
        }
    }
}
