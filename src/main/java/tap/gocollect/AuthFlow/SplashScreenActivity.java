/*
 * Starts the app: once the network is available it sets up the Firebase-backed localization
 * database, animates the logo and loads settings, then after a delay settles the language, the
 * base URLs, the localisation JSON and any Remote Config overrides, fetches a licence code if none
 * is stored, reads any deep link and routes to the next screen. Work that needs the network waits
 * in a set that the retry button drains, and work that needs the database waits in a list that
 * databaseInitStatus runs. A deep link that carries a user ID hands routing to UtilsManager, whose
 * success or failure callback picks the screen and finishes the splash. Push extras are copied
 * into default preferences, and each resume checks Play for an immediate update.
 */
package tap.gocollect.AuthFlow;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tap.gocollect.FrameWork.Localization.Localization;
import tap.gocollect.Helpers.D;
import tap.gocollect.Helpers.FirebaseDatabaseHelper;
import tap.gocollect.Helpers.L;
import tap.gocollect.Helpers.lo;
import tap.gocollect.MainActivity;
import tap.gocollect.Network.CountryManager;
import tap.gocollect.Network.UtilsManager;
import tap.gocollect.NetworkUtil;
import tap.gocollect.R;

/**
 * Acts as the callback for three helpers: the database helper reports readiness and localization
 * data, CountryManager reports the country list, and UtilsManager reports the result of a
 * deep-link request.
 */
public class SplashScreenActivity extends BaseActivity implements FirebaseDatabaseHelper.DatabaseCallback,
                                                                  CountryManager.CountryManagerListener,
                                                                  UtilsManager.UtilsManagerListener {

   /**
    * Intent extra keys for push notifications; onPushAction reuses the last three as keys in the
    * default preferences.
    */
   public static final String NOTIFICATION = "notification";
   public static final String NOTIFY_SCREEN = "notify_screen";
   public static final String NOTIFY_INFO = "notify_info";
   public static final String NOTIFY_PUSH = "notify_push";
   /**
    * Set in init and used by delayedInit and onShowDeepLink as the activity context.
    */
   public static SplashScreenActivity self;
   public static Context contextOfApplication;

   @BindView(R.id.retryButton)
   Button retryButton;

   @BindView(R.id.ivLaunchLogo)
   ImageView launchLogo;

   @BindView(R.id.no_internet_layout)
   LinearLayout noInternetLayout;

   @BindView(R.id.tvAppNeedsInternet)
   TextView tvAppNeedsInternet;

   private FirebaseDatabaseHelper databaseHelper;
   /**
    * Request code for the Play immediate-update flow, matched again in onActivityResult.
    */
   private static final int MY_REQUEST_CODE = 456;
   private FirebaseRemoteConfig mFirebaseRemoteConfig;

   SharedPreferences prefrence;


   /**
    * User ID taken from the last path segment of a deep link; when non-empty, routing asks
    * UtilsManager for the link instead of opening the main screen directly.
    */
   private String userID = "";
   /**
    * SMS code taken from a deep link; while it is non-empty, routing does not send the user to the
    * welcome screen.
    */
   private String code = "";

   final String PHONE = "phone";
   final String COUNTRY = "country";

    /**
     * When true, delayedSetup does nothing, so no routing starts from this activity.
     */
    public boolean showSignUpPhone = false;

    /**
     * Work waiting for the database, run in insertion order by databaseInitStatus once the
     * database reports success.
     */
    private ArrayList<Runnable> pendingRunnablesToStartWhenDbIsReady = new ArrayList<>();
    /**
     * Work waiting for the network; as a HashSet it keeps one copy of each runnable and no
     * insertion order, so after a retry the queued runnables can run in any order.
     */
    private HashSet<Runnable> pendingRunnablesToStartWhenInternetIsReady = new HashSet<>();

    private boolean isDatabaseReady;
    /**
     * Guards the routing in the licence-present path; both UtilsManager callbacks clear it.
     */
    private boolean requestStarted;


   /**
    * First-stage start-up, run by init once the network is available.
    */
   private Runnable delayedInit = new Runnable() {
      @Override
      public void run() {
         // The activity itself is passed in, so readiness comes back through databaseInitStatus
         // and localization data through setResponse.
         databaseHelper = new FirebaseDatabaseHelper();
         databaseHelper.setupDataBase(SplashScreenActivity.this);
         Localization.getInstance()
             .defineDefaultLocale(self);

         // Loading the language must wait until the database is ready; if it is not yet ready,
         // this runnable is queued for databaseInitStatus.
         startRunnableIfDbIsReady(new Runnable() {
            @Override
            public void run() {
               D.loadLanguage();
               // The first-launch flag lives in this activity's own preferences, so the language
               // is saved only once, on the first launch that gets a ready database.
               if (getPreferences(Context.MODE_PRIVATE).getBoolean("isFirstLaunch", true)) {
                  getPreferences(Context.MODE_PRIVATE).edit().putBoolean("isFirstLaunch", false)
                      .apply();
                  D.saveLanguage();
               }

            }
         });

         // The set's duration of 1000 ms applies to both child animations, and fill-after keeps
         // the logo in its end position.
         AnimationSet set = new AnimationSet(true);
         set.setFillAfter(true);
         set.setDuration(1000);
         // Moves the logo up by twice its own height, relative to where it starts.
         TranslateAnimation translateAnimation =
             new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                 Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -2);
         // Shrinks the logo from full size to 55 percent around its centre at the same time as it
         // moves.
         ScaleAnimation scaleAnimation =
             new ScaleAnimation(1.0f, 0.55f,1.0f, 0.55f, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
         set.addAnimation(translateAnimation);
         set.addAnimation(scaleAnimation);

         launchLogo.startAnimation(set);

         // Crash reports are turned on only in non-debug builds.
         if (!D.IS_DEBUG) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
         }

         System.out.println("onCreate is called");

         // loadSettings fills D.phone_number before any routing reads it.
         loadSettings();

         setupInnerValues();

         onPushAction(getIntent());
      }
   };

   /**
    * Second-stage start-up, run by setup once the network is available; its work starts 1300 ms
    * later on the UI thread.
    */
   private Runnable delayedSetup = new Runnable() {
      @Override
      public void run() {

         if (!showSignUpPhone) {
            new Handler().postDelayed(new Runnable() {
               @Override
               public void run() {
                  runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        FacebookSdk.sdkInitialize(getApplicationContext());
                        AppEventsLogger.activateApp(getApplication());
                        // All keys below live in the collectPreferences file, which the routing
                        // code reads again later.
                        SharedPreferences prefs =
                            getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();

                        // Read before any edit here, so routing sees the mobile number as stored
                        // at this point.
                        String mobile = prefs.getString("user_mobile", "");

                        // System properties may override the default base URLs; Remote Config may
                        // override them again later.
                        editor.putString("goCollectBaseUrl", System.getProperty("goCollectBaseUrl2",
                            "https://backend.example/goCollect/V1.1.4/Collect"));
                        editor.putString("goCollectBuiregBaseUrl", System.getProperty("goCollectBuiregBaseUrl",
                            "https://www.backend.example/buireg/V1.3/api"));
                        editor.apply();

                        // START : Initialize language variables
                        String device_lang = Locale.getDefault().getLanguage();
                        String lang = prefs.getString("lang", "null");

                        // The string "null" is the default returned when no language is stored, so
                        // it marks a fresh install or cleared data, and every stored login key is
                        // removed so the user must log in again.
                        if (lang.equals("null")) {
                           // start : make sure no old data exists (Making sure that user re logs in)
                           editor.remove("userID");
                           editor.remove("finger");
                           editor.remove("agentID");
                           editor.remove("country");
                           editor.remove("profileImageDir");
                           editor.remove("accounts");
                           // end : make sure no old data exists (Making sure that user re logs in)
                        }

                        // A fresh install picks Arabic when the device language code contains "ar"
                        // and English otherwise: a device set to "ar" gives "ar", while one set to
                        // "fr" gives "en".
                        if (lang.equals("null") && device_lang.toLowerCase().contains("ar")) {
                           lang = "ar";
                        } else if (lang.equals("null")) {
                           lang = "en";
                        }
                        editor.putString("lang", lang);
                        editor.apply();
                        // The chosen language becomes both the JVM default locale and the
                        // Localization locale.
                        Locale.setDefault(new Locale(lang));
                        Localization.getInstance().setLocaleFromString(lang);

                        // The countries come back through didGetCountries or didGetCountriesFail.
                        CountryManager.getInstance(SplashScreenActivity.this).getCountryList();

                        // END : Initialize language variables

                        // START : Load localisations
                        // Read from the res/raw directory

                        InputStream inputStream = getResources().openRawResource(R.raw.lang);

                        // Copies the bundled raw lang resource into a string, 1024 characters per
                        // read, decoded as UTF-8.
                        Writer writer = new StringWriter();
                        char[] buffer = new char[1024];
                        try {
                           Reader reader =
                               new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                           int n;
                           // read returns -1 at the end of the stream; each chunk of n characters
                           // is appended as it arrives.
                           while ((n = reader.read(buffer)) != -1) {
                              writer.write(buffer, 0, n);
                           }
                        } catch (Exception e) {
                           // keep whatever was read so far
                        } finally {
                           try {
                              inputStream.close();
                           } catch (IOException e) {
                              e.printStackTrace();
                           }
                        }
                        // The bundled text is stored as the localisations now, so a value always
                        // exists even if Remote Config never answers.
                        String jsonString = writer.toString();
                        editor.putString("localisations", jsonString);
                        editor.apply();
                        // END : Load localisations

                        // START : FirebaseRemoteConfig Magic

                        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

                        // A cache expiration of 1 second makes almost every launch go to the
                        // server; the listener is tied to this activity's lifecycle.
                        mFirebaseRemoteConfig.fetch(1).addOnCompleteListener(
                            SplashScreenActivity.this, new OnCompleteListener<Void>() {
                               @Override
                               public void onComplete(Task<Void> task) {
                                  // On failure nothing is changed, and the bundled localisations
                                  // and default URLs stay in place.
                                  if (task.isSuccessful()) {
                                     mFirebaseRemoteConfig.fetchAndActivate();
                                     // Values are read straight after fetchAndActivate is called,
                                     // and each one overrides the stored value only when it is
                                     // non-empty.
                                     String localisationsJSON = mFirebaseRemoteConfig.getString("jsonAndroidTEST");

                                     String apiURL =
                                         mFirebaseRemoteConfig.getString("goCollectBaseUrl2");
                                     String apiBuiregURL =
                                         mFirebaseRemoteConfig.getString("goCollectBuiregBaseUrl");

                                     if (localisationsJSON != null && localisationsJSON.length() > 0) {
                                        editor.putString("localisations", localisationsJSON);
                                        editor.apply();
                                     }

                                     if (apiURL != null && apiURL.length() > 0) {
                                        editor.putString("goCollectBaseUrl", apiURL);
                                        editor.apply();
                                     }

                                     if (apiBuiregURL != null && apiBuiregURL.length() > 0) {
                                        editor.putString("goCollectBuiregBaseUrl", apiBuiregURL);
                                        editor.apply();
                                     }
                                  }
                               }
                            });

                        // END : FirebaseRemoteConfig Magic
                        if (!prefs.contains("AppLicenseCode")) {
                           // The licence code is requested only when none is stored yet; once it
                           // is stored, later launches take the else branch and route without a
                           // network call.
                           JSONObject jsonParams = new JSONObject();

                           try {
                              jsonParams.put("LangCode", lang.toUpperCase());
                              // Sends the body {"LangCode": "EN"} or {"LangCode": "AR"}, using the
                              // upper-cased language chosen above.
                              ByteArrayEntity entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
                              entity.setContentType(new BasicHeader("Content-Type",
                                  "application/json; charset=utf-8"));

                              // The same language and the app version are sent as headers,
                              // together with whatever licence code the helper holds at this
                              // point.
                              AsyncHttpClient client = new AsyncHttpClient();
                              client.setUserAgent("mobile-version");
                              client.addHeader("Content-Type", "application/json");
                              client.addHeader("LangCode", lang.toUpperCase());
                              client.addHeader("APPVersion", NetworkUtil.getAppVersion());
                              client.addHeader("AppLicenseCode",
                                  tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
                              // The path is appended to the base URL from preferences; apply
                              // updates preferences in memory at once, so the URL written above is
                              // the one read here.
                              client.post(SplashScreenActivity.this,
                                  prefs.getString("goCollectBaseUrl",
                                      "https://backend.example/goCollect/V1.1.4/Collect") +
                                      "/Application/GetAppLicenseCode", entity,
                                  "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
                                     @Override
                                     public void onSuccess(int statusCode, Header[] headers,
                                                           byte[] byteBody) {

                                        try {
                                           JSONObject json =
                                               new JSONObject(new String(byteBody, StandardCharsets.UTF_8));
                                           // Expects the code at
                                           // Response.AppSecure.AppLicenseCode; if any level is
                                           // missing, a JSONException skips both storing and
                                           // routing.
                                           editor.putString("AppLicenseCode",
                                               json.getJSONObject("Response")
                                                   .getJSONObject("AppSecure")
                                                   .getString("AppLicenseCode"));
                                           editor.apply();

                                           // Routes one second after the licence code is stored.
                                           new Handler().postDelayed(new Runnable() {
                                              @Override
                                              public void run() {
                                                 SharedPreferences prefrence =
                                                     getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
                                                 prefrence.edit()
                                                     .putBoolean("invoiceScreenTutorial", true)
                                                     .apply();
                                                 prefrence.edit()
                                                     .putBoolean("clientInfoScreenTutorial", true)
                                                     .apply();
                                                 prefrence.edit()
                                                     .putBoolean("singleInvoiceSuccessScreenTutorial", true)
                                                     .apply();
                                                 prefrence.edit()
                                                     .putBoolean("billReviewScreenTutorial", true)
                                                     .apply();
                                                 // Parses the launching deep link first, because it
                                                 // may set userID, code or screen flags that the
                                                 // checks below depend on.
                                                 onShowDeepLink(getIntent());
                                                 // Routing order: a stored user goes to the deep-link
                                                 // request or the main screen, then a stored mobile
                                                 // number goes to the account list, then, when no SMS
                                                 // code was taken, the welcome screen.
                                                 if (prefrence.getString("userID", "").length()
                                                     > 0) {
                                                    Intercom.client().reset();
                                                    Registration registration =
                                                        Registration.create().withUserId(
                                                            prefrence.getString("userID", ""));
                                                    Intercom.client()
                                                        .registerIdentifiedUser(registration);
                                                    lo.g("suc " + userID);
                                                    // A deep-link user ID starts a UtilsManager request;
                                                    // the next screen is chosen in UtilsManagerSuccess
                                                    // or UtilsManagerFailWithError.
                                                    if (userID.length() > 0) {
                                                       String uID =
                                                           prefrence.getString("userID", "");
                                                       String agentID =
                                                           prefrence.getString("agentID", "");
                                                       UtilsManager.getInstance(SplashScreenActivity.this)
                                                           .getDeepLink(userID, uID, agentID);
                                                    } else {
                                                       lo.g("open main 1 ");
                                                       D.needUpdateAccountList = true;
               
                                                       Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                                                       startActivity(intent);
                                                    }
                                                 } else if (mobile != null &&
                                                     mobile.length() > 0) {
                                                    // The flag is set before the account list opens.
                                                    D.needUpdateAccountList = true;
                                                    startActivity(AccountListActivity.class);
                                                 } else if (code.length() < 1) {
                                                    // The flag is set after the welcome screen is
                                                    // started.
                                                    startActivity(WelcomeActivity.class);
                                                    SignUpPhoneActivity.isBackEnable = true;
                                                 }
                                                 // In this path the splash finishes whatever branch
                                                 // was taken, including the one still waiting on
                                                 // UtilsManager.
                                                 finish();
                                              }
                                           }, 1000);
                                        } catch (JSONException e) {
                                           e.printStackTrace();
                                        }
                                     }

                                     // A failed licence request leaves the splash open with no
                                     // routing from this path.
                                     @Override
                                     public void onFailure(int statusCode, Header[] headers,
                                                           byte[] responseBody, Throwable error) {
                                     }
                                  });
                           } catch (Exception e) {
                              e.printStackTrace();
                           }
                        } else {
                           // Same routing as the licence path, except that finish is called per
                           // branch, so the splash stays open while a deep-link request is pending
                           // or when an SMS code was taken.
                           if (!requestStarted) {
                              new Handler().postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                    SharedPreferences prefrence =
                                        getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
                                    prefrence.edit().putBoolean("invoiceScreenTutorial", true)
                                        .apply();
                                    prefrence.edit()
                                        .putBoolean("clientInfoScreenTutorial", true)
                                        .apply();
                                    prefrence.edit()
                                        .putBoolean("singleInvoiceSuccessScreenTutorial", true)
                                        .apply();
                                    prefrence.edit().putBoolean("billReviewScreenTutorial", true)
                                        .apply();
                                    // Parses the launching deep link before routing for the same
                                    // reason as in the licence path.
                                    onShowDeepLink(getIntent());
                                    if (prefrence.getString("userID", "").length() > 0) {
                                       Intercom.client().reset();
                                       Registration registration = Registration.create().withUserId(
                                           prefrence.getString("userID", ""));
                                       Intercom.client().registerIdentifiedUser(registration);
                                       lo.g("fail " + userID);
                                       // A deep-link user ID defers both navigation and finish to
                                       // the UtilsManager callbacks.
                                       if (userID.length() > 0) {
                                          String uID = prefrence.getString("userID", "");
                                          String agentID = prefrence.getString("agentID", "");
                                          UtilsManager.getInstance(SplashScreenActivity.this)
                                              .getDeepLink(userID, uID, agentID);
                                       } else {
                                          lo.g("open main 2");
                                          Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                                          startActivity(intent);
                                          // Each branch that opens a screen closes the splash
                                          // itself.
                                          finish();
                                       }
                                    } else if (mobile != null && mobile.length() > 0) {
                                       D.needUpdateAccountList = true;
                                       startActivity(AccountListActivity.class);
                                       finish();
                                    } else if (code.length() < 1) {
                                       startActivity(WelcomeActivity.class);
                                       SignUpPhoneActivity.isBackEnable = true;
                                       finish();
                                    }
                                 }
                              }, 1000);
                           }
                        }
                     }

                  });
               }
            }, 1300);
         }
      }
   };

   /**
    * Asks Play whether a newer version exists and, when one does and an immediate update is
    * allowed, starts the blocking update flow.
    */
   private void checkLatestVersion() {
      AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(SplashScreenActivity.this);

      System.out.println("appUpdateManager is called" + appUpdateManager);

      // The query is asynchronous; both listeners run later, on completion.
      com.google.android.play.core.tasks.Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();


      try {
         // The try only covers registering the listener, not exceptions raised later inside it.
         appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
               // Flexible updates are never started; only an allowed immediate update is launched.
               if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                  try {
                     // The outcome comes back to onActivityResult with MY_REQUEST_CODE.
                     appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, SplashScreenActivity.this, MY_REQUEST_CODE);
                  } catch (IntentSender.SendIntentException e) {
                     e.printStackTrace();
                  }

               }
            }

            System.out.println("updateAvailability is called" + appUpdateInfo.updateAvailability());
            System.out.println("updateAvailability CHECK2");

         });
      } catch (Exception exception) {
         System.out.println("exception in getting version is called" + exception.getLocalizedMessage());
      }

      // A failed query is only logged; start-up continues regardless.
      appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
         @Override
         public void onFailure(Exception e) {
            Log.e("splashscreenACTIVITY", "OnFailure", e);
            e.printStackTrace();
         }
      });
   }

   /**
    * Once the database is ready the texts come from the database-backed L strings; before that
    * they come from Android string resources.
    */
   @Override
   public void setupLocalization() {
      if (isDatabaseReady) {
         tvAppNeedsInternet.setText(L.Internet_connection_is_required_while_using_this_app__Please_check_the_internet_connection_on_your_device
             .toString());
         retryButton.setText(L.retry.toString());
      } else {
         tvAppNeedsInternet.setText(R.string.internet_connection_is_required);

         retryButton.setText(R.string.retry);
      }
   }

   /**
    * Layout inflated for this activity.
    */
   @Override
   protected int resource() {
      return R.layout.activity_splash_screen;
   }

   /**
    * Runs first-stage set-up: hides the action bar, declares the three supported languages and
    * their flag-image codes, starts Firebase, and runs or queues delayedInit.
    */
   @Override
   void init() {
      self = this;
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null)
         actionBar.hide();

      // Built-in defaults; setResponse may replace both the language list and the images with the
      // database's values.
      String[] langs = {"en", "ar", "fr"};
      Localization.getInstance()
          .setLanguages(new ArrayList<String>(Arrays.asList(langs)));
      // Maps each language code to an image code: "ar" to "kw", "en" to "us", "fr" to "fr".
      HashMap<String, String> langImages = new HashMap<>();
      langImages.put("ar", "kw");
      langImages.put("en", "us");
      langImages.put("fr", "fr");
      Localization.getInstance()
          .setLanguageImages(langImages);

      // Firebase is initialized before delayedInit builds the database helper.
      FirebaseApp.initializeApp(this);

      // Without a network, delayedInit waits in the pending set until a retry finds one.
      checkForInternet(delayedInit);

      // A retry passes null, which means run every queued runnable if the network is now
      // available.
      findViewById(R.id.retryButton).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            checkForInternet(null);
         }
      });
   }

   @Override
   void setup() {
      checkForInternet(delayedSetup);
   }

   /**
    * Runs the given runnable when the network is available, or queues it when not; with null it
    * drains the queue instead, and the logo and no-internet panel always swap visibility to match
    * the result.
    */
   void checkForInternet(final Runnable runnableToStartIfInternetIsAvailable) {
      boolean isInternetAvailable = isNetworkAvailable();
      lo.g("isNetworkAvailable: " + isInternetAvailable);

      // With a network and a runnable, only that runnable runs, and queued ones stay queued.
      if (isInternetAvailable) {
         if (runnableToStartIfInternetIsAvailable != null) {
            runnableToStartIfInternetIsAvailable.run();
         } else {
            // Each queued runnable is removed only after it runs without throwing; one that throws
            // stops the loop and stays queued with the rest.
            Iterator<Runnable> iterator = pendingRunnablesToStartWhenInternetIsReady.iterator();
            while (iterator.hasNext()) {
               iterator.next()
                   .run();
               iterator.remove();
            }
         }
      } else {
         // A null runnable with no network queues nothing and only shows the no-internet panel.
         if (runnableToStartIfInternetIsAvailable != null) {
            pendingRunnablesToStartWhenInternetIsReady.add(runnableToStartIfInternetIsAvailable);
         }
      }
      // Only one of the logo and the no-internet panel is visible at a time.
      launchLogo.setVisibility(isInternetAvailable ? View.VISIBLE : View.INVISIBLE);
      noInternetLayout.setVisibility(isInternetAvailable ? View.INVISIBLE : View.VISIBLE);
   }

   /**
    * Reads a VIEW intent's data string in one of two forms: a screen link with query-style values
    * separated by "&&", or a path whose last segment is an SMS code or a user ID.
    */
   public void onShowDeepLink(Intent intent) {

      String action = intent.getAction();
      String data = intent.getDataString();
      lo.g(data);
      // Intents that are not VIEW or carry no data are ignored.
      if (Intent.ACTION_VIEW.equals(action) && data != null) {
         if (data.contains("screenName")) {
            // Screen links without both userID= and agentID= are ignored, which also stops the
            // splits below from failing on a missing key.
            if (!data.contains("userID=") || !data.contains("agentID=")) return;
            // Takes the text after each key up to the next "&&": in
            // "screenName=bankInfo&&userID=12&&agentID=7" the values are "bankInfo", "12" and "7".
            String user = data.split("userID=")[1].split("&&")[0];
            String agent = data.split("agentID=")[1].split("&&")[0];
            String screen = data.split("screenName=")[1].split("&&")[0];

            SharedPreferences prefrence =
                getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
            String uID = prefrence.getString("userID", "");
            String agentID = prefrence.getString("agentID", "");
            // Only the app's screens are flagged; account-specific ones only for the logged-in user and agent
            if (D.deepLinkScreens.contains(screen) && (uID.equals("") ||
                (!screen.equals("bankInfo") && !screen.equals("busInfo") &&
                    !screen.equals("settingsInfo") && !screen.equals("announce")) ||
                (uID.equals(user) && agentID.equals(agent)))) {
               // Stores a preference flag named after the screen, set to true.
               prefrence.edit().putBoolean(screen, true).apply();
            }
         } else {
            // This branch runs when the data has no "userID" text and either no user is stored or
            // the stored ID does not appear in the data.
            if (!data.contains("userID") &&
                (!data.contains(prefrence.getString("userID", "")) ||
                    prefrence.getString("userID", "").length() <= 0)) {
               // The SMS code is used only while no user is stored and a temporary mobile number
               // exists.
               if (data.contains("code") && prefrence.getString("userID", "").length() < 1 &&
                   prefrence.getString("temp_mobile", "").length() > 0) {
                  // The code is the last path segment: data ending in "/1234" gives "1234".
                  code = data.substring(data.lastIndexOf("/") + 1);

                  // Opens phone sign-up with the code as the sms_code extra.
                  Intent m = new Intent(self, SignUpPhoneActivity.class);
                  m.putExtra("sms_code", code);
                  self.startActivity(m);
               }
            } else {
               lo.g("link user = " + data.substring(data.lastIndexOf("/") + 1));
               lo.g(prefrence.getString("userID", ""));

               // The user ID is kept only when a user is already stored, so routing can request
               // the link for them.
               if (prefrence.getString("userID", "").length() > 0) {
                  userID = data.substring(data.lastIndexOf("/") + 1);
                  lo.g("get user id " + userID);
               }
            }
         }
      }
   }

   private void setupInnerValues() {
   }

   @Override
   public void didGetCountries() {
   }

   @Override
   public void didGetCountriesFail() {
   }

   /**
    * Returns true unconditionally; setupLocalization and startRunnableIfDbIsReady check the
    * private field instead.
    */
   public boolean isDatabaseReady() {
      return true;
   }

   /**
    * Records readiness; on success runs queued database work in insertion order, removing each
    * item after it runs, and then sets up the permanent listener whatever the result.
    */
   @Override
   public void databaseInitStatus(boolean isOK) {
      isDatabaseReady = isOK;
      // On failure the queue is kept but nothing here runs it again.
      if (isOK && pendingRunnablesToStartWhenDbIsReady.size() > 0) {
         Iterator<Runnable> iterator = pendingRunnablesToStartWhenDbIsReady.iterator();
         while (iterator.hasNext()) {
            iterator.next()
                .run();
            iterator.remove();
         }
      }
      databaseHelper.setPermanentListener();
   }

   /**
    * Copies localization data from the database into Localization; any other command is ignored.
    */
   @Override
   public void setResponse(FirebaseDatabaseHelper.DB_Helper_Items cmd, Object response) {
      switch (cmd) {
         case Localization:
            Localization.getInstance()
                .setLocalesMap((HashMap) response);
            break;
         case SupportedLangs:
            Localization.getInstance()
                .setLanguages((ArrayList<String>) response);
            break;
         case SupportedLangsImages:
            Localization.getInstance()
                .setLanguageImages((HashMap) response);
            break;
      }
   }

   /**
    * Runs at once if the database is already ready, or otherwise appends to the queue that
    * databaseInitStatus drains.
    */
   private void startRunnableIfDbIsReady(Runnable runnable) {
      if (isDatabaseReady) {
         runnable.run();
      } else {
         pendingRunnablesToStartWhenDbIsReady.add(runnable);
      }
   }

   /**
    * Calls stop after the parent's teardown.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      stop();
   }

   /**
    * Copies push details into default preferences, not collectPreferences, only when the
    * notification extra is true; a missing screen extra is stored as 0.
    */
   public void onPushAction(Intent data) {
      boolean mustProcessPush = data.getBooleanExtra(NOTIFICATION, false);
      if (!mustProcessPush) {
         return;
      }

      int screenToShow = data.getIntExtra(NOTIFY_SCREEN, 0);
      String info = data.getStringExtra(NOTIFY_INFO);

      // The three values are written in one edit, so they are applied together.
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      prefs.edit()
          .putInt(NOTIFY_SCREEN, screenToShow)
          .putString(NOTIFY_INFO, info)
          .putBoolean(NOTIFY_PUSH, true)
          .apply();
   }

   /**
    * A new intent updates only the push details; its deep link is not parsed here.
    */
   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      onPushAction(intent);
      lo.g("On new intent " + String.valueOf(intent.getBooleanExtra("notification", false)));
   }

   /**
    * Loads the stored phone number into D.phone_number, with an empty string when none is stored.
    */
   public void loadSettings() {
      prefrence = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);

      D.phone_number = prefrence.getString(PHONE, "");
      String phoneCode = prefrence.getString(COUNTRY, "");

      if (phoneCode.isEmpty()) {

      }
   }

   /**
    * Requires SignUpPhoneActivity.self to be set; it stores the entered phone number in this
    * activity's own preferences from getPreferences.
    */
   public void saveSettings() {
      D.phone_number = SignUpPhoneActivity.self.mEnteredPhoneNumber;
      prefrence = getPreferences(Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefrence.edit();

      editor.putString(PHONE, SignUpPhoneActivity.self.mEnteredPhoneNumber);

      editor.apply();
   }

   /**
    * Ignores the animations passed in and always uses the modal appear and disappear animations.
    */
   @Override
   public void overridePendingTransition(int enterAnim, int exitAnim) {
      super.overridePendingTransition(R.anim.modal_dialog_appearence,
          R.anim.modal_dialog_disappearence);
   }

   // UtilsManagerListener
   @Override
   public void UtilsManagerSuccess() {
      // Clears requestStarted first so the licence-present routing path is no longer blocked.
      lo.g("request finish");
      requestStarted = false;
      // After one second a stored user opens the main screen with the screen name, bill ID and
      // bill link returned by the deep-link request; otherwise the welcome screen opens.
      new Handler().postDelayed(new Runnable() {
         @Override
         public void run() {
            SharedPreferences prefrence =
                getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
            prefrence.edit().putBoolean("invoiceScreenTutorial", true).apply();
            prefrence.edit().putBoolean("clientInfoScreenTutorial", true).apply();
            prefrence.edit().putBoolean("singleInvoiceSuccessScreenTutorial", true).apply();
            prefrence.edit().putBoolean("billReviewScreenTutorial", true).apply();
            if (prefrence.getString("userID", "").length() > 0) {
               Intercom.client().reset();
               Registration registration =
                   Registration.create().withUserId(prefrence.getString("userID", ""));
               Intercom.client().registerIdentifiedUser(registration);

               // The three extras come from the UtilsManager singleton, filled by the request that
               // has just finished.
               Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
               intent.putExtra("screenName", UtilsManager.getInstance().getScreenName());
               intent.putExtra("billID", UtilsManager.getInstance().getBillID());
               intent.putExtra("billLink", UtilsManager.getInstance().getBillLink());
               startActivity(intent);
            } else {
               Intent intent = new Intent(SplashScreenActivity.this, WelcomeActivity.class);
               startActivity(intent);
               SignUpPhoneActivity.isBackEnable = true;
            }
            // Every outcome closes the splash.
            finish();
         }
      }, 1000);
   }

   /**
    * Clears requestStarted and opens the main screen at once, with no delay and no deep-link
    * extras.
    */
   @Override
   public void UtilsManagerFailWithError(String error) {
      lo.g("request fail " + error);
      requestStarted = false;
      // The link could not be read: the signed-in user goes home, as without a link.
      startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
      finish();
   }

   /**
    * Handles only the update-flow result; a cancelled or failed update is logged and start-up goes
    * on.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      Log.e("onActivityResul ", String.valueOf(data));

      // Other request codes are only logged by the line above.
      if (requestCode == MY_REQUEST_CODE) {
         if (resultCode != RESULT_OK) {
            Log.e("Update flow ", String.valueOf(resultCode));
         }
      }
   }

   /**
    * Each resume schedules a new update check.
    */
   @Override
   protected void onResume() {
      super.onResume();
      System.out.println("OnResume is called");

      // A zero delay still posts the check to the main looper, so it runs after onResume returns.
      new Handler().postDelayed(new Runnable() {
         @Override
         public void run() {
           checkLatestVersion();
         }

      }, 0);

   }
}
