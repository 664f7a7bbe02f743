/*
 * Collects the customer's details for a bill and sends the bill. The bill arrives as a JSON string
 * extra and gets four customer keys added. It then goes to BillReviewActivity for a result. Only a
 * RESULT_OK reply is posted to Bills/SendBill, and it is the reply's own toBeSentBill extra that
 * gets posted, not the local field. On a zero response code the activity finishes with RESULT_OK
 * and passes the raw response and the customer fields to its caller. Errors leave the screen open
 * with a toast, and the Next button stays disabled while the request is in flight.
 */
package tap.gocollect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tap.gocollect.Helpers.SharedPreferences;

/**
 * The customer step of a single bill. It takes the bill built by SendInvoiceNativeActivity
 * (toBeSentBill), adds the customer's names, mobile and e-mail, lets BillReviewActivity preview it,
 * sends the reviewed bill to Bills/SendBill and returns the server's answer as sentBill (Link,
 * ShareText), with the names, phone and e-mail for a test invoice.
 */
public class ClientInfoActivity extends AppCompatActivity {

    /**
     * Request code for BillReviewActivity; results under any other code are ignored.
     */
    private static final int BILL_REVIEW_RESULT = 1;

    /**
     * Taken from the lang extra, or from the stored preference when that extra is absent; it
     * selects localized texts and the LangCode header.
     */
    protected String currentLanguage;
    private JSONObject toBeSentBill;

    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText mobileEditText;
    private EditText emailEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_info_activity);

        currentLanguage = getIntent().getStringExtra("lang");
        if (currentLanguage == null)
            currentLanguage = SharedPreferences.getInstance().getLanguage();
        try {
            // A missing or malformed extra falls back to an empty bill, so the later put calls
            // still work, but the posted bill then carries only the customer fields.
            toBeSentBill = new JSONObject(getIntent().getStringExtra("toBeSentBill"));
        } catch (Exception e) {
            toBeSentBill = new JSONObject();
        }

        firstNameEditText = findViewById(R.id.clientFirstNameEditText);
        lastNameEditText = findViewById(R.id.clientLastNameEditText);
        mobileEditText = findViewById(R.id.clientMobileEditText);
        emailEditText = findViewById(R.id.clientEmailEditText);
        firstNameEditText.setHint(NetworkUtil.getLocalisedString(currentLanguage, "clientInfoFirstNamePlaceholder", this));
        lastNameEditText.setHint(NetworkUtil.getLocalisedString(currentLanguage, "clientInfoLastNamePlaceholder", this));
        mobileEditText.setHint(NetworkUtil.getLocalisedString(currentLanguage, "clientInfoMobilePlaceholder", this));
        emailEditText.setHint(NetworkUtil.getLocalisedString(currentLanguage, "clientInfoEmailPlaceholder", this));
        ((Button) findViewById(R.id.nextButton)).setText(NetworkUtil.getLocalisedString(currentLanguage, "Next", this));
    }

    public void nextButtonClicked(View view) {
        // Checked first, so a tap while offline changes neither the bill nor the screen.
        if (!NetworkUtil.getConnectivityStatus(this)) {
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", this), this);
            return;
        }
        // The bill reaches the customer by SMS or e-mail, so one of the two is needed.
        if (mobileEditText.getText().toString().trim().isEmpty() && emailEditText.getText().toString().trim().isEmpty()) {
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "clientInfoMissingDataMessage", this), this);
            return;
        }
        // The values are trimmed and overwrite earlier ones, so going back from review and tapping
        // Next again replaces the keys instead of adding copies.
        try {
            toBeSentBill.put("FirstName", firstNameEditText.getText().toString().trim());
            toBeSentBill.put("LastName", lastNameEditText.getText().toString().trim());
            toBeSentBill.put("PhoneNumber", mobileEditText.getText().toString().trim());
            toBeSentBill.put("Email", emailEditText.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, BillReviewActivity.class);
        // Copying all incoming extras forwards lang and the rest; the toBeSentBill put next
        // replaces the copied version, which lacks the customer fields.
        intent.putExtras(getIntent());
        intent.putExtra("toBeSentBill", toBeSentBill.toString());
        startActivityForResult(intent, BILL_REVIEW_RESULT);
        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BILL_REVIEW_RESULT && resultCode == Activity.RESULT_OK) {
            try {
                // Null data or a missing extra makes this throw; the exception is caught and
                // printed, and nothing is sent.
                sendBill(new JSONObject(data.getStringExtra("toBeSentBill")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the reviewed bill. A Response.Code of 0 returns the answer to the invoice screen;
     * any other code shows the server's message and keeps this screen.
     */
    private void sendBill(final JSONObject bill) {
        // Disabled before posting and enabled again in both callbacks, so this screen runs one
        // send at a time.
        findViewById(R.id.nextButton).setEnabled(false);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                SharedPreferences.getInstance().getBaseURL() + "/Bills/SendBill", bill,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        findViewById(R.id.nextButton).setEnabled(true);
                        try {
                            // Expects a Response object holding Code and Message; for example,
                            // Code 3 shows the Message and stays here, while Code 0 finishes. A
                            // missing Response throws JSONException, which is caught below and
                            // leaves the screen as it is.
                            if (response.getJSONObject("Response").getInt("Code") != 0) {
                                NetworkUtil.showToastMessage(response.getJSONObject("Response").getString("Message"), ClientInfoActivity.this);
                                return;
                            }
                            Intent result = new Intent();
                            result.putExtra("sentBill", response.toString());
                            // These are read from the posted bill, not from the response;
                            // optString gives an empty string for an absent key.
                            result.putExtra("firstName", bill.optString("FirstName"));
                            result.putExtra("lastName", bill.optString("LastName"));
                            result.putExtra("phone", bill.optString("PhoneNumber"));
                            result.putExtra("email", bill.optString("Email"));
                            setResult(RESULT_OK, result);
                            finish();
                            overridePendingTransition(0, R.anim.slide_down_info);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        findViewById(R.id.nextButton).setEnabled(true);
                        NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", ClientInfoActivity.this), ClientInfoActivity.this);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The language is uppercased, so en is sent as EN.
                headers.put("LangCode", currentLanguage.toUpperCase());
                headers.put("APPVersion", NetworkUtil.appversion);
                headers.put("AppLicenseCode", SharedPreferences.getInstance().getApplicationLicenseCode());
                return headers;
            }
        };
        Volley.newRequestQueue(this).add(request);
    }
}
