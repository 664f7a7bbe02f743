/*
 * Lists the accounts stored as a JSON array under the "accounts" preference and lets the user
 * pick, remove or add one, or, when opened with the logout extra, log the selected one out.
 * refreshTable rebuilds the list from preferences each time, while selectedAccount holds the
 * shared choice; accounts are always matched by the pair user_id and agent_id. Leaving with back
 * writes the choice as the current userID, agentID and country, re-identifies the Intercom user
 * and registers the device. Removing an account unregisters its device through registerDevice, and
 * a server reply or an empty list can end in logout, which clears the session and opens the login
 * screen.
 */
package tap.gocollect;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jaredrummler.android.device.DeviceName;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;
import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tap.gocollect.AuthFlow.AccountListActivity;
import tap.gocollect.AuthFlow.NewLoginActivity;

public class AccountsActivity extends AppCompatActivity {

    /**
     * Request code for the add-account screen; onActivityResult refreshes only for this code with
     * RESULT_OK.
     */
    private static final int ADD_ACCOUNT_RESULT_CODE = 123;
    /**
     * Hands the stored FCM token to Intercom on each device registration.
     */
    private final IntercomPushClient intercomPushClient = new IntercomPushClient();
    protected RelativeLayout loadingView;
    protected ProgressBar loadingBar;
    /**
     * Parsed copy of the stored accounts; list positions index into it, so it is replaced together
     * with the adapter in refreshTable.
     */
    private JSONArray accountsArray;
    protected SwipeMenuListView accountsListView;
    /**
     * Current choice, read by the adapter's radio buttons, swipe removal, logout mode and
     * onBackPressed; null until a stored account matches the saved user or a row is tapped.
     */
    private JSONObject selectedAccount = null;
    protected TextView headerTextView;
    protected String currentLanguage;
    /**
     * Set from the logout extra; switches the header and button to logging out and turns off swipe
     * removal.
     */
    private boolean logoutView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since a window feature can only be requested before
        // content is added.
        makeTheAppFullScreen();
        setContentView(R.layout.accounts_activity);

        // The extras must hold "lang"; defineUIElements reads currentLanguage, so it is set first.
        currentLanguage = getIntent().getExtras().getString("lang");
        logoutView = getIntent().getExtras().getBoolean("logout", false);
        // Views are looked up before refreshTable, which sets the adapter on accountsListView.
        defineUIElements();
        refreshTable();
    }

    private void refreshTable() {

        try
        {
            SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
            // A missing key yields an empty array, giving an empty list and no swipe menu.
            String accountsString = settings.getString("accounts", "[]");
            accountsArray = new JSONArray(accountsString);
            JSONObject[] accountsList = new JSONObject[accountsArray.length()];


            for (int i = 0; i < accountsArray.length(); i++)
            {
                accountsList[i] = accountsArray.getJSONObject(i);

                // The selection is filled only while it is null, so later refreshes keep the
                // user's choice even when it differs from the saved userID and agentID.
                if (selectedAccount == null)
                {
                    if(accountsArray.getJSONObject(i).getString("user_id").equals(settings.getString("userID", "")) && accountsArray.getJSONObject(i).getString("agent_id").equals(settings.getString("agentID", "")))
                    {
                        selectedAccount = accountsArray.getJSONObject(i);
                    }
                }
            }

            Locale locale = new Locale(currentLanguage);
            // Changes the process-wide default locale to the current language code.
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;

            // The adapter captures the selection at construction, so rebuilding it is how the
            // check mark follows a change.
            ArrayAdapter<JSONObject> adapter = new AccountsCustomAdapter(this, accountsList, currentLanguage, selectedAccount);
            accountsListView.setAdapter(adapter);

            // Swipe removal is offered only with two or more accounts and outside logout mode, so
            // the last account cannot be swiped away.
            if (accountsArray.length() > 1 && !logoutView)
            {
                SwipeMenuCreator creator = new SwipeMenuCreator() {

                    @Override
                    public void create(SwipeMenu menu) {
                        // The only menu item, at index 0, which onMenuItemClick treats as the
                        // logout action.
                        SwipeMenuItem logoutItem = new SwipeMenuItem(
                                getApplicationContext());
                        // set item background
                        logoutItem.setBackground(new ColorDrawable(Color.parseColor("#FF0031")));
                        // set item width
                        logoutItem.setWidth(350);

                        // set item title
                        logoutItem.setTitle(NetworkUtil.getLocalisedString(currentLanguage, "billOptionLogoutConfirmationTitle", AccountsActivity.this));
                        // set item title fontsize
                        logoutItem.setTitleSize(15);
                        // set item title font color
                        logoutItem.setTitleColor(Color.WHITE);

                        // add to menu
                        menu.addMenuItem(logoutItem);

                    }
                };
                // set creator
                accountsListView.setMenuCreator(creator);

                // Arabic swipes in the opposite direction from other languages.
                if (currentLanguage.equals("ar"))
                {
                   accountsListView.setSwipeDirection(SwipeMenuListView.DIRECTION_RIGHT);
                }
                else
                {
                    accountsListView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
                }

            }
            else
            {
                // Clears a creator left from an earlier refresh once the list is down to one
                // account or in logout mode.
                accountsListView.setMenuCreator(null);
            }

        }
        catch (Exception ex)
        {

        }
    }

    private void makeTheAppFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
    }

    protected void defineUIElements() {
        accountsListView = findViewById(R.id.accountsList);
        headerTextView = findViewById(R.id.headerButton);
        loadingBar = findViewById(R.id.loadingBar);
        // Tints the spinner by multiplying its drawable with a fixed color.
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff0031"), PorterDuff.Mode.MULTIPLY);
        loadingView = findViewById(R.id.loadingView);
        // Alpha 0 keeps the loading overlay in the layout but invisible.
        loadingView.setAlpha(0f);

        Typeface tf;

        // Arabic gets the Arabic Helvetica face and every other language the Latin light face;
        // here only the header uses it.
        if (currentLanguage.equals("ar"))
        {
            tf = Typeface.createFromAsset(getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
        }
        else
        {
            tf = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Light.otf");
        }

        // In logout mode the header shows the logout confirmation title and the floating button
        // shows the logout icon, matching the logout branch of addAccountClicked.
        if (!logoutView) {
            headerTextView.setText(NetworkUtil.getLocalisedString(currentLanguage, "accountHeader", this));
        }
        else {
            headerTextView.setText(NetworkUtil.getLocalisedString(currentLanguage, "billOptionLogoutConfirmationTitle", this));
            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setImageResource(R.drawable.logout);
        }

        headerTextView.setTypeface(tf);

        accountsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {

                    // Positions match accountsArray because the adapter was built from the same
                    // array in the same order; refreshTable then rebuilds the adapter to move the
                    // check mark.
                    selectedAccount = accountsArray.getJSONObject(position);
                    refreshTable();
                } catch (Exception ex) {

                }
            }
        });

        accountsListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index)
            {
                // Only one item is created, so index 0 is the logout action.
                if (index == 0)
                {
                    try {

                        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();

                        // The tapped account comes from the in-memory array, but removal works on
                        // a fresh parse of preferences.
                        JSONObject tappedAccount = accountsArray.getJSONObject(position);
                        String accountsString = settings.getString("accounts", "[]");
                        JSONArray temp = new JSONArray(accountsString);

                        // Removes only the first entry whose user_id and agent_id both match, then
                        // stops so no shifted index is visited.
                        for (int i = 0; i < temp.length(); i++) {
                            JSONObject currentAccount = temp.getJSONObject(i);
                            if (tappedAccount.getString("user_id").equals(currentAccount.getString("user_id")) && tappedAccount.getString("agent_id").equals(currentAccount.getString("agent_id"))) {
                                temp.remove(i);
                                break;
                            }
                        }

                        // The first remaining account becomes selected when the removed one was the
                        // selected one. If no account remains, this throws and the catch skips
                        // saving and unregistering.
                        if (selectedAccount == null || (tappedAccount.getString("user_id").equals(selectedAccount.getString("user_id")) && tappedAccount.getString("agent_id").equals(selectedAccount.getString("agent_id"))))
                            selectedAccount  = temp.getJSONObject(0);
                        // The shortened list is saved before the device request, so the account
                        // stays removed even if the request fails.
                        editor.putString("accounts", temp.toString());
                        editor.apply();

                        // Sends NotificationEnabled as "false" for the removed account.
                        registerDevice("false", tappedAccount.getString("user_id"), tappedAccount.getString("agent_id"));
                        // Rebuilds the list; if one account is left, the swipe menu is cleared.
                        refreshTable();

                    } catch (Exception ex) {

                    }

                }

                return false;

            }
        });
    }

    /**
     * Button handler whose meaning depends on logoutView: open the add-account flow, or log the
     * selected account out.
     */
    public void addAccountClicked(View view) {
        if (!logoutView) {
            // The business list loads the stored mobile's businesses, as the launcher has it do.
            tap.gocollect.Helpers.D.needUpdateAccountList = true;
            // Opened for a result so that a successful add refreshes the list in onActivityResult.
            Intent intent = new Intent(AccountsActivity.this, AccountListActivity.class);
            startActivityForResult(intent, ADD_ACCOUNT_RESULT_CODE);
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
        } else {

            // If nothing is selected, an exception aborts this block before anything is saved.
            try {
                SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // the account being logged out, kept for unregistering its device
                JSONObject loggedOutAccount = selectedAccount;
                String accountsString = settings.getString("accounts", "[]");
                JSONArray temp = new JSONArray(accountsString);

                for (int i = 0; i < temp.length(); i++) {
                    JSONObject currentAccount = temp.getJSONObject(i);
                    if (selectedAccount.getString("user_id").equals(currentAccount.getString("user_id")) && selectedAccount.getString("agent_id").equals(currentAccount.getString("agent_id"))) {
                        temp.remove(i);
                        break;
                    }
                }

                // Example: with A, B and C stored and B logged out, the remaining array is A, C
                // and A becomes selected; with only B stored, the selection becomes null.
                selectedAccount = temp.length() > 0 ? temp.getJSONObject(0) : null;
                editor.putString("accounts", temp.toString());
                editor.apply();

                // Sends NotificationEnabled as "false" for the logged-out account before the
                // screen moves on.
                registerDevice("false", loggedOutAccount.getString("user_id"), loggedOutAccount.getString("agent_id"));
                // onBackPressed saves the new selection as the current user and closes the screen;
                // with no account left, the app logs out.
                if (selectedAccount == null) logout(); else onBackPressed();
            } catch (Exception ex) {

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or other results leave the list unchanged.
        if (requestCode == ADD_ACCOUNT_RESULT_CODE && resultCode == RESULT_OK)
        {
            refreshTable();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is refused while nothing is selected; a toast explains why and the screen stays
        // open.
        if (selectedAccount == null)
        {
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "manageAccountNoAccountSelectedErrorMessage", this), this);
            return;
        }

        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        try {
            String userID = selectedAccount.getString("user_id");
            String agentID = selectedAccount.getString("agent_id");
            String country = selectedAccount.getString("country");

            // These keys form the active session that refreshTable matches against when the
            // selection is empty.
            editor.putString("userID", userID);
            editor.putString("agentID", agentID);
            editor.putString("country", country);
            editor.apply();

            // Resets Intercom before registering the new user, so the previous identity does not
            // carry over.
            Intercom.client().reset();
            Registration registration = Registration.create().withUserId(userID);
            Intercom.client().registerIdentifiedUser(registration);
            // Sends NotificationEnabled as "true" for the newly active account.
            registerDevice("true", selectedAccount.getString("user_id"), selectedAccount.getString("agent_id"));
        } catch (Exception ex) {

        }

        // The launching intent comes back with res set to "logout" and RESULT_OK; a JSON failure
        // in the try above still reaches this and finishes the screen.
        Intent resultIntent = getIntent();
        setResult(RESULT_OK, resultIntent.putExtra("res", "logout"));
        finish();
        overridePendingTransition(0, R.anim.slide_down_info);
    }

    /**
     * Posts device details for the given account to SaveDeviceData, with enableNotification passed
     * as the string "true" or "false". Nothing is sent when no current userID is stored, and any
     * exception while gathering data drops the request without notice.
     */
    private void registerDevice(final String enableNotification, final String userID, final String agentID) {

        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);

        try {
            if (settings.getString("userID", "").length() > 0) {
                TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                // Null SIM values become empty strings, so the parameter map gets no nulls from
                // these.
                final String simNetworkName = manager.getSimOperatorName()==null ? "" : manager.getSimOperatorName();
                final String SimCountryIso = manager.getSimCountryIso()==null ? "" : manager.getSimCountryIso();

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                int pixHeight = metrics.heightPixels;
                int pixWidth = metrics.widthPixels;

                // Pixels divided by dots per inch give inches per axis: 1080 x 1920 px at 400 dpi
                // is 2.7 by 4.8 in, a diagonal of about 5.51, so the device counts as a phone.
                float yInches = pixHeight / metrics.ydpi;
                float xInches = pixWidth / metrics.xdpi;
                double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);

                String devicetype = "Android Phone";

                // A diagonal of 6.5 inches or more is reported as a tablet.
                if (diagonalInches >= 6.5) {
                    devicetype = "Android Tablet";
                }

                final String finalDeviceType = devicetype;
                final String deviceModel = DeviceName.getDeviceName();
                final String deviceToken = settings.getString("FCMToken", "");

                // The same stored FCM token goes to Intercom here and to the server as the Token
                // field.
                intercomPushClient.sendTokenToIntercom(getApplication(), deviceToken);

                final String currentVersion = "" + Build.VERSION.SDK_INT;


                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                final String deviceName = bluetoothAdapter.getName();

                // A new request queue is created on each call.
                RequestQueue queue = Volley.newRequestQueue(this);
                // The goCollectBaseUrl preference overrides the built-in base URL.
                String APIBaseUrl = settings.getString("goCollectBaseUrl", "https://api.example/goCollect/V1.1.4/Collect");
                String url = APIBaseUrl + "/Application/SaveDeviceData";

                // Request a string response from the provided URL.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jObject = new JSONObject(response);

                                    // A ShouldLogout of "1", in any letter case, ends the whole
                                    // session; a reply without that key or that is not JSON is
                                    // ignored.
                                    if (jObject.getString("ShouldLogout").equalsIgnoreCase("1"))
                                    {
                                        logout();
                                    }
                                } catch (Throwable t) {

                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> returnParams = new HashMap<>();
                        // The language code is upper-cased, so "ar" is sent as "AR".
                        returnParams.put("LangCode", currentLanguage.toUpperCase());
                        returnParams.put("APPVersion", NetworkUtil.appversion);
                        returnParams.put("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());

                        return returnParams;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        // Form fields for the POST body, taken from the final values captured when
                        // the request was built.
                        Map<String, String> returnParams = new HashMap<>();
                        returnParams.put("UserID", userID);
                        returnParams.put("AgentID", agentID);
                        returnParams.put("Type", finalDeviceType);
                        returnParams.put("Model", deviceModel);
                        returnParams.put("Token", deviceToken);
                        returnParams.put("Name", deviceName);
                        returnParams.put("OSVersion", currentVersion);
                        returnParams.put("SimNetworkName", simNetworkName);
                        returnParams.put("SimCountryIso", SimCountryIso);
                        returnParams.put("NotificationEnabled", enableNotification);

                        return returnParams;
                    }
                };

                // Add the request to the RequestQueue.
                queue.add(stringRequest);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Clears the stored session keys, the account list among them, forces portrait and replaces
     * this screen with the login screen.
     */
    private void logout() {
        Intercom.client().reset();
        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("userID");
        editor.remove("finger");
        editor.remove("agentID");
        editor.remove("country");
        editor.remove("profileImageDir");
        editor.remove("accounts");
        editor.apply();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        startActivity(new Intent(AccountsActivity.this, NewLoginActivity.class));
        finish();
        overridePendingTransition(0, R.anim.slide_down_info);
    }
}
