/*
 * Runs at app start: it initializes Firebase, Crashlytics and Facebook app events, then writes
 * default backend URLs, the chosen language and the bundled localisation JSON into the
 * "collectPreferences" store. A Remote Config fetch may later override those values. If no
 * AppLicenseCode is stored yet, the backend is asked for one, and the move to the next screen is
 * scheduled only after that reply succeeds; otherwise it is scheduled straight away, one second
 * later. The next screen is MainActivity when a userID is stored and NewLoginActivity when not.
 * Deep-link data parsed by onShowDeepLink goes along as flags in preferences and as the userID
 * field.
 */
package tap.gocollect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tap.gocollect.AuthFlow.NewLoginActivity;
import tap.gocollect.Helpers.lo;

public class SplashActivity extends AppCompatActivity {

    /**
     * Static handle to the application context, assigned in onCreate; it stays null until a
     * SplashActivity has been created.
     */
    public static Context contextOfApplication;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * User ID taken from a path-style deep link by onShowDeepLink; it stays empty otherwise and is
     * forwarded as the "deeplink_userID" extra.
     */
    private String userID = "";

    public SplashActivity() {
    }

    /**
     * Returns null if called before any SplashActivity reached onCreate.
     */
    public static Context getContextOfApplication()
    {
        return contextOfApplication;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned before the SDK and preference work below, so code that runs during the rest of
        // startup can already read it.
        contextOfApplication = getApplicationContext();

        // to initialize firebase on app start
        FirebaseApp.initializeApp(this);

        // to initialize firebase crashlytics on app start
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // to initialize facebook app events on app start
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(getApplication());

        /* Set Default Environment */
        final SharedPreferences collectPreferences = this.getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        // One editor is shared by every later step, including the async callbacks; each apply
        // commits everything put on it so far.
        SharedPreferences.Editor collectPreferencesEditor = collectPreferences.edit();

        // System.getProperty returns the second argument when the property is unset. Both URLs are
        // rewritten on every launch, so a Remote Config override from an earlier run lasts only
        // until this point.
        collectPreferencesEditor.putString("goCollectBaseUrl", System.getProperty("goCollectBaseUrl2", "https://backend.example/goCollect/V1.1.4/Collect"));
        collectPreferencesEditor.putString("goCollectBuiregBaseUrl", System.getProperty("goCollectBuiregBaseUrl", "https://www.backend.example/buireg/V1.3/api"));
        collectPreferencesEditor.apply();
        /* End Set Default Environment */

        // set lang code
        String currentLanguage = Locale.getDefault().getLanguage();
        // The device language is reduced to two values: any language code containing "ar" becomes
        // "ar", e.g. "ar" gives "ar" and "fr" gives "en".
        if (currentLanguage.toLowerCase().contains("ar")) {
            currentLanguage = "ar";
        } else {
            currentLanguage = "en";
        }
        // The "null" text default marks a store in which no language was ever saved, i.e. a first
        // run.
        String toStoreLang =  collectPreferences.getString("lang", "null");

        // set to default langs if there is no language currently set
        if (toStoreLang.equals("null")) {
            // clear all user info if this is a clean copy
            collectPreferencesEditor.remove("userID");
            // These removals take effect only when the apply after the language is saved commits
            // them.
            collectPreferencesEditor.remove("finger");
            collectPreferencesEditor.remove("agentID");
            collectPreferencesEditor.remove("country");
            collectPreferencesEditor.remove("profileImageDir");
            collectPreferencesEditor.remove("accounts");

        }

        // A stored language always wins; the device language matters only on a first run. So a
        // device in "ar" gives "ar" on first launch, and later launches keep the stored value even
        // if the device language changes.
        if (toStoreLang.equals("null") && currentLanguage.equals("ar")){
            // app on first time arabic
            toStoreLang = "ar";
        } else if (toStoreLang.equals("null")){
            toStoreLang = "en";
        }

        // save chosen language
        collectPreferencesEditor.putString("lang", toStoreLang);
        collectPreferencesEditor.apply();

        // extract default config file for localisation
        InputStream inputStream = getResources().openRawResource(R.raw.lang);

        // The raw resource is copied into a string in chunks of up to 1024 chars.
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];

        // Any read failure is swallowed, leaving whatever was read so far (possibly empty) to be
        // stored below.
        try {
            Reader reader = new BufferedReader(

                    new InputStreamReader(inputStream, "UTF-8"));

            int n;

            while ((n = reader.read(buffer)) != -1) {

                writer.write(buffer, 0, n);

            }
        } catch (Exception e) {

        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The bundled text replaces any remote localisation saved on a previous launch until the
        // fetch below succeeds again.
        collectPreferencesEditor.putString("localisations", writer.toString());
        collectPreferencesEditor.apply();

        // Get the default and mutable localisation config from firebase.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Fetch with a one-second cache expiry. The listener is scoped to this activity, so the
        // Task API removes it when the activity stops.
        mFirebaseRemoteConfig.fetch(1L)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // fetchAndActivate is asynchronous and not awaited, so the reads below
                            // see whatever values are active at this moment.
                            mFirebaseRemoteConfig.fetchAndActivate();

                            String localisationsJSON = mFirebaseRemoteConfig.getString("jsonAndroidTEST");
                            String dynamicLoginBaseURL = mFirebaseRemoteConfig.getString("goCollectBaseUrl2");
                            String dynamicLoginBuiregBaseURL = mFirebaseRemoteConfig.getString("goCollectBuiregBaseUrl");

                            // Remote Config returns an empty string for an unknown key, so only
                            // non-empty values override the stored defaults; each key is checked
                            // and applied on its own.
                            if (localisationsJSON != null && localisationsJSON.length() > 0) {
                                collectPreferencesEditor.putString("localisations", localisationsJSON);
                                collectPreferencesEditor.apply();
                            }

                            if (dynamicLoginBaseURL != null && dynamicLoginBaseURL.length() > 0) {
                                collectPreferencesEditor.putString("goCollectBaseUrl", dynamicLoginBaseURL);
                                collectPreferencesEditor.apply();
                            }

                            if (dynamicLoginBuiregBaseURL != null && dynamicLoginBuiregBaseURL.length() > 0) {
                                collectPreferencesEditor.putString("goCollectBuiregBaseUrl", dynamicLoginBuiregBaseURL);
                                collectPreferencesEditor.apply();
                            }
                        }
                    }
                });

        // The license code is requested only while none is stored; once saved, later launches take
        // the else branch.
        if (!collectPreferences.contains("AppLicenseCode")) {
            JSONObject params = new JSONObject();

            try {
                // The stored language is sent in upper case, e.g. "ar" becomes "AR".
                params.put("LangCode", toStoreLang.toUpperCase());

                ByteArrayEntity entity = new ByteArrayEntity(params.toString().getBytes("UTF-8"));

                entity.setContentType(new BasicHeader("Content-Type", "application/json; charset=utf-8"));

                AsyncHttpClient client = new AsyncHttpClient();
                client.setUserAgent("mobile-version");
                client.addHeader("Content-Type", "application/json");
                client.addHeader("LangCode", toStoreLang.toUpperCase());

                client.addHeader("APPVersion", NetworkUtil.appversion);
                client.addHeader("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());


                // The base URL is read back from preferences, so it is the default written above
                // unless the remote fetch has already replaced it.
                client.post(this, collectPreferences.getString("goCollectBaseUrl", "https://backend.example/goCollect/V1.1.4/Collect") + "/Application/GetAppLicenseCode", entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            // The reply must hold Response.AppSecure.AppLicenseCode. A missing key
                            // or non-JSON body throws JSONException, which is only logged, and no
                            // navigation is scheduled.
                            JSONObject responseJson = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                            String appLicenseCode = responseJson.getJSONObject("Response").getJSONObject("AppSecure").getString("AppLicenseCode");

                            // save the result
                            collectPreferencesEditor.putString("AppLicenseCode", appLicenseCode);
                            collectPreferencesEditor.apply();

                            // Navigation waits one second after the license code is saved.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intentLogin = new Intent(SplashActivity.this, NewLoginActivity.class);

                                    SharedPreferences collectPreferences = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
                                    // All four tutorial flags are set to true on every launch;
                                    // SuccessActivity later clears billReviewScreenTutorial.
                                    collectPreferences.edit().putBoolean("invoiceScreenTutorial", true).apply();
                                    collectPreferences.edit().putBoolean("clientInfoScreenTutorial", true).apply();
                                    collectPreferences.edit().putBoolean("singleInvoiceSuccessScreenTutorial", true).apply();
                                    collectPreferences.edit().putBoolean("billReviewScreenTutorial", true).apply();


                                    // This local value, the stored login, shadows the field and
                                    // decides the destination screen.
                                    String userID = collectPreferences.getString("userID", "");
                                    if (userID.length() > 0) {
                                        // The stored user is registered with Intercom only after a
                                        // reset, so it becomes the sole identified user.
                                        Intercom.client().reset(); // to clear previous user identifiers
                                        Registration registration = Registration.create().withUserId(userID);
                                        Intercom.client().registerIdentifiedUser(registration);

                                        // Parsed again now that a user is known, so any screen
                                        // flag is set before MainActivity starts.
                                        onShowDeepLink(getIntent());

                                        intentLogin = new Intent(SplashActivity.this, MainActivity.class);
                                    }

                                    // Passes the deep-link field, not the stored login read above.
                                    intentLogin.putExtra("deeplink_userID", SplashActivity.this.userID);
                                    startActivity(intentLogin);
                                    SplashActivity.this.finish();
                                }
                            }, 1000);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Same navigation as after a successful license request: flags, Intercom registration,
            // then MainActivity or NewLoginActivity.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intentLogin = new Intent(SplashActivity.this, NewLoginActivity.class);

                    SharedPreferences collectPreferences = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
                    collectPreferences.edit().putBoolean("invoiceScreenTutorial", true).apply();
                    collectPreferences.edit().putBoolean("clientInfoScreenTutorial", true).apply();
                    collectPreferences.edit().putBoolean("singleInvoiceSuccessScreenTutorial", true).apply();
                    collectPreferences.edit().putBoolean("billReviewScreenTutorial", true).apply();

                    String userID = collectPreferences.getString("userID", "");
                    if (userID.length() > 0) {
                        Intercom.client().reset(); // to clear previous user identifiers
                        Registration registration = Registration.create().withUserId(userID);
                        Intercom.client().registerIdentifiedUser(registration);

                        onShowDeepLink(getIntent());

                        intentLogin = new Intent(SplashActivity.this, MainActivity.class);
                    }

                    intentLogin.putExtra("deeplink_userID", SplashActivity.this.userID);
                    startActivity(intentLogin);
                    SplashActivity.this.finish();
                }
            }, 1000);
        }

        // check if there's a deeplink with the intent
        onShowDeepLink(getIntent());
    }

    /**
     * Handles two ACTION_VIEW link forms. If the data contains "screenName", userID, agentID and
     * screenName are pulled out, and the link is dropped when any is absent. Otherwise, if it
     * contains "userID", the text after the last slash is kept in the userID field.
     */
    private void onShowDeepLink(Intent intent) {

        String action = intent.getAction();

        String dataString = intent.getDataString();
        String linkUserID = "", screenName = "";

        lo.g(dataString);

        if (Intent.ACTION_VIEW.equals(action) && dataString != null) {
            // Handle deep link info here
            String agentID = "";

            // deeplink format: `userID=${t}&&agentID=${n}&&screenName=${e}`
            if(dataString.contains("screenName"))
            {
                linkUserID = deepLinkValue(dataString, "userID");
                agentID = deepLinkValue(dataString, "agentID");
                screenName = deepLinkValue(dataString, "screenName");

                // deepLinkValue returns null when a key is absent, but an empty string when the
                // key is present with no value, so empty values pass this check.
                if (linkUserID == null || agentID == null || screenName == null) {
                    return;
                }

                // check if user already logged in
                SharedPreferences sharedPref = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
                String currentUserID = sharedPref.getString("userID", "");
                String currentAgentID = sharedPref.getString("agentID", "");

                // if there's no user logged in, let the user login first then show the deeplink
                // else if there's user, check the userID and agentID, otherwise return without redirecting to deeplink
                if (!currentUserID.equals("")) {
                    // make sure to redirect only for certain specified deeplinks
                    if (screenName.equals("bankInfo") || screenName.equals("busInfo")
                            || screenName.equals("settingsInfo") || screenName.equals("announce")) {
                        // For the four listed screens, both IDs must match the stored login
                        // exactly, or the link is ignored.
                        if (!currentUserID.equals(linkUserID) || !currentAgentID.equals(agentID)) {
                            return;
                        }
                    }
                }

                // The screen name itself becomes a boolean preference key, e.g.
                // "screenName=bankInfo" sets "bankInfo" to true, but only for names in
                // deepLinkScreens.
                if (tap.gocollect.Helpers.D.deepLinkScreens.contains(screenName)) sharedPref.edit().putBoolean(screenName, true).apply();
            }
            else if (dataString.contains("userID"))
            {
                // If there is no slash, lastIndexOf gives -1 and the whole string is kept; e.g.
                // "a/userID/42" gives "42".
                userID = dataString.substring(dataString.lastIndexOf("/") + 1); // the userID follows the last slash
            }
        }
    }

    /**
     * Splits on "key=" and takes the text after the first match, up to the next "&&". E.g.
     * "userID=7&&agentID=3&&screenName=busInfo" with "agentID" gives parts[1]
     * "3&&screenName=busInfo", so the result is "3". A trailing "screenName=" leaves one part and
     * gives null; "userID=&&agentID=3" gives "".
     */
    private static String deepLinkValue(String data, String key) {
        String[] parts = data.split(key + "=");
        if (parts.length < 2) {
            return null;
        }
        String[] values = parts[1].split("&&");
        // String.split drops trailing empty strings, so a remainder of just "&&" gives an empty
        // array and the empty-string result.
        return values.length > 0 ? values[0] : "";
    }
}
