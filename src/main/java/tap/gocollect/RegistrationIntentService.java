/*
 * Runs on the IntentService worker thread to fetch the Firebase messaging token, store it in the
 * collectPreferences file and register the device with the backend. onHandleIntent saves the
 * token. sendRegistrationToServer then sets the sentTokenToServer flag and calls registerDevice,
 * which posts device and SIM details only when a userID is stored. The request goes through a
 * Volley queue, and its response is not inspected.
 */
package tap.gocollect;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jaredrummler.android.device.DeviceName;

import java.util.HashMap;
import java.util.Map;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    /**
     * Preference key for the stored token; registerDevice reads the same key back as a literal.
     */
    public static final String FCM_TOKEN = "FCMToken";
    /**
     * Preference key for the registration flag.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = getSharedPreferences("collectPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
        @SuppressWarnings("unused") String senderID = getResources().getString(R.string.gcm_defaultSenderId);
        // The token is stored and registration is attempted; any exception thrown by these steps
        // resets sentTokenToServer to false.
        String token = instanceID.getToken();
        try {
            editor.putString(FCM_TOKEN, token);
            editor.apply();
            sendRegistrationToServer(token);
        } catch (Exception e) {
            // failure to register.
            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
        }
    }

    private void sendRegistrationToServer(String token) {
        // The flag is set to true before the request is sent, so it records that registration was
        // attempted, not that the server accepted it.
        getSharedPreferences("collectPreferences", MODE_PRIVATE).edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
        registerDevice();
    }

    private void registerDevice() {
        SharedPreferences sharedPreferences = getSharedPreferences("collectPreferences", MODE_PRIVATE);
        final String currentLanguage = sharedPreferences.getString("lang", "en");
        try {
            // Without a stored userID nothing is sent; any exception while building or queuing the
            // request is swallowed by the catch below.
            if (sharedPreferences.getString("userID", "").length() > 0) {
                final TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                // Null SIM operator or country values become empty strings, so every form
                // parameter has a value.
                final String simOperator = telephonyManager.getSimOperatorName() == null ? "" : telephonyManager.getSimOperatorName();
                final String simCountry = telephonyManager.getSimCountryIso() == null ? "" : telephonyManager.getSimCountryIso();
                final String userID = sharedPreferences.getString("userID", "");
                final String agentID = sharedPreferences.getString("agentID", "");
                final String deviceModel = DeviceName.getDeviceName();
                // Reads the token back from preferences; apply() updates the in-memory values at
                // once, so the token saved in onHandleIntent is visible here.
                final String deviceToken = sharedPreferences.getString("FCMToken", "");
                // The SDK level as a string; for example, 29 becomes "29".
                final String deviceOS = "" + Build.VERSION.SDK_INT;
                final String deviceName = BluetoothAdapter.getDefaultAdapter().getName();
                RequestQueue requestQueue = Volley.newRequestQueue(this);
                // The base URL comes from the goCollectBaseUrl preference, falling back to a
                // built-in default, and the endpoint path is appended to it.
                String baseURL = sharedPreferences.getString("goCollectBaseUrl", "https://collect.example/goCollect/V1.1.4/Collect");
                StringRequest postRequest = new StringRequest(Request.Method.POST, baseURL + "/Application/SaveDeviceData",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                String errorMsg = error.getMessage();
                            }
                        }
                ) {
                    // Volley sends these as the form-encoded POST body.
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("UserID", userID);
                        params.put("AgentID", agentID);
                        params.put("Type", "Android Phone");
                        params.put("Model", deviceModel);
                        params.put("Token", deviceToken);
                        params.put("Name", deviceName);
                        params.put("OSVersion", deviceOS);
                        params.put("SimNetworkName", simOperator);
                        params.put("SimCountryIso", simCountry);
                        params.put("NotificationEnabled", "true");
                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        // Headers carry the upper-cased language (for example, ar becomes AR), the
                        // app version and the license code.
                        params.put("LangCode", currentLanguage.toUpperCase());
                        params.put("APPVersion", NetworkUtil.appversion);
                        params.put("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
                        return params;
                    }
                };
                requestQueue.add(postRequest);
            }
        } catch (Exception e) {
        }
    }
}
