/*
 * Hosts the main bills screen: a WebView showing a remote bills page, plus the native dialogs,
 * network calls and screens that the page triggers by navigating to marker URLs.
 * CustomWebViewClient.shouldOverrideUrlLoading is the hub. It reads each requested URL and runs
 * the matching native action, such as bill options, logout, language change, the fingerprint
 * toggle or loader fades. For the bills host it copies the language, user, agent and country from
 * the query string into the "collectPreferences" store. Many methods read that store: onStart,
 * onRefreshPending and changeAccountHandler rebuild the bills URL from it, and logout clears it
 * before handing over to the account list. Turning to landscape replaces the WebView with a native
 * balance panel fed by two requests, and each bill action reads the currentBillOptions fields that
 * a showBillOptions URL filled in.
 */
package tap.gocollect;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.artjimlop.altex.AltexImageDownloader;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.jaredrummler.android.device.DeviceName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.seismic.ShakeDetector;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.protocol.HTTP;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.push.IntercomPushClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tap.gocollect.AuthFlow.AccountListActivity;
import tap.gocollect.AuthFlow.LanguageActivity;
import tap.gocollect.FrameWork.Localization.Localization;
import tap.gocollect.Helpers.D;
import tap.gocollect.Helpers.L;
import tap.gocollect.Helpers.lo;

/**
 * Besides being the screen, the activity is the pull-to-refresh listener for swipeLayout
 * (onRefresh) and the listener for the ShakeDetector started in initVariables (hearShake), so both
 * callbacks arrive here and read the same shared fields.
 */
public class MainActivity extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener, ShakeDetector.Listener {

    /**
     * Set true by onPageFinished after the first load that reported no error. Until then, offline
     * failures open NoInternetActivity instead of showing a toast. onStart also uses it to choose
     * between building the bills URL itself and only honouring a pending shouldRefresh flag.
     */
    protected boolean anyWebPageWasLoaded;
    /**
     * Created once in defineUIElements. Native actions report back to the page by loading
     * javascript: URLs into it (changeLanguage, fingerChange, changeToRefund, changeToCancel).
     */
    protected WebView webView;
    /**
     * canBack is cleared on every intercepted URL and set again only when a non-bills page is let
     * through to load. onBackPressed requires it before walking the WebView history.
     */
    protected boolean canBack, canClose;
    /**
     * Raised by onReceivedError or by an offline intercept, and consumed by the next
     * onPageFinished, which then hides the page and reports the failure instead of showing it.
     */
    protected boolean errorWebView;
    /**
     * Gate for hearShake. onPause, landscape and non-bills pages clear it. onResume and
     * onPageFinished set it on the bills list, as do leaving landscape and a passed fingerprint
     * check.
     */
    protected boolean shouldBehaveToShaking;
    /**
     * Spinner in the landscape panel. It is set to alpha 1 when the balance request starts and to
     * 0 when a parseable reply arrives.
     */
    protected ProgressBar balanceProgressPar;

    /**
     * First partnership of type BANK found in a settings overview reply. showPartnershipPopup
     * passes it to PartnershipPopupActivity as JSON text.
     */
    private JSONObject partnershipResponse;
    /**
     * Disabled until a stored user ID is confirmed. logout and a missing language disable it
     * again, so pull-to-refresh is only available to a signed-in account.
     */
    protected SwipeRefreshLayout swipeLayout;
    /**
     * Fingerprint state placed in the bills URL as the finger parameter: empty when the device has
     * no sensor, "1" when a sensor exists but the preference is off, and "2" when it is on. See
     * setFingerValue.
     */
    private String fingerValue;
    /**
     * Language code sent upper-cased as the LangCode header and as-is in lang query parameters.
     * initVariables treats the stored default "nill" as no language chosen and signs out. Each
     * intercepted bills or forget URL rewrites it from its lang parameter.
     */
    protected String currentLanguage;
    /**
     * Makes cacheImage run once per activity instance, on the first bills-host URL whose user,
     * agent and country parameters all parse.
     */
    private boolean profileImageLoaded;
    /**
     * Request code shared by MainSettingsActivity and AccountsActivity. An OK result from either
     * reloads the page for the possibly switched account through changeAccountHandler.
     */
    private static final int ACCOUNTS_RESULT_CODE = 124;
    /**
     * An OK result returned under this request code triggers onRefresh in onActivityResult.
     */
    private static final int INSTAGRAM_RESULT_CODE = 123;
    /**
     * When a result arrives with this code, onActivityResult fades the rotate hint in, holds it
     * and fades it out.
     */
    private static final int TUTORIAL_ENDED_CODE = 125;
    /**
     * Return from AnnounceActivity. A MissingInfoActivity launch that was postponed while the
     * activity was hidden is made at this point.
     */
    private static final int ANNOUNCE_FINISHED = 126;

    /**
     * Used by registerDevice to forward the stored FCM token to Intercom on each call.
     */
    private final IntercomPushClient intercomPushClient = new IntercomPushClient();

    protected RelativeLayout rotateHintLayout;
    protected TextView rotateHintTextView;
    protected RelativeLayout balanceLayout;
    protected TextView balanceHeaderTextView;
    protected TextView balanceTextView;
    private Button balanceChangeButton;
    private ListView balanceEnglishListView;
    private ListView balanceArabicListView;
    private PieChart pieChart;
    private TextView rightBalanceTextView;
    private TextView rightBalanceHeaderTextView;
    private TextView rightBalanceDateTextView;
    private TextView leftBalanceTextView;
    private TextView leftBalanceHeaderTextView;
    private TextView leftBalanceDateTextView;
    /**
     * The three missing-info flags are set by checkValidity from invalid sections, or by the
     * busInfo and bankInfo shortcuts in cacheImage. showProfileValidationError passes them to
     * MissingInfoActivity.
     */
    private boolean missingBankInfo;
    private boolean missingBusinessInfo;
    private boolean missingContactInfo;
    /**
     * True when the account details report privilege_type ADMIN. It gates the settings shortcut
     * from the page and the balance/chart toggle, and it decides which view the landscape panel
     * shows first.
     */
    boolean isAdmin = false;
    /**
     * Options from the last showgrouping URL, built in the same loop as the dialog items. The
     * index the user picks therefore maps straight back to a group's name and id.
     */
    protected ArrayList<Map<String, String>> groupOptions;
    /**
     * True from launching FingerPrintActivity until it returns OK. While it is set, onPageFinished
     * keeps shake-to-invoice off even on the bills list.
     */
    private boolean beingAuthenticated = false;
    /**
     * Full-screen loading overlay faded in and out by many AlphaAnimations. Each animation end
     * pins the view's alpha at 0 (hidden) or 1 (shown).
     */
    protected RelativeLayout loadingView;
    protected ProgressBar loadingBar;
    /**
     * Assigned by setFingerValue. The fingerprint-toggle URL handler calls hasEnrolledFingerprints
     * on it, so setFingerValue must have run before that URL arrives.
     */
    private FingerprintManagerCompat mFingerprintManager;
    /**
     * Starts at 100 in onCreate and is set to 0 when the fingerprint screen is launched. As a
     * result, onStart asks for the fingerprint at most once per activity instance.
     */
    private int countIt;
    /**
     * True between onStart/onResume and onPause/onStop. Replies that find it false postpone
     * MissingInfoActivity through shouldShowValidationMessage instead of opening it over another
     * screen.
     */
    protected boolean isVisible = false;

    /**
     * Both flags pick which half of the landscape panel shows next, and each toggle flips them.
     * For admins both start false, so the first balance shows current_balance and the first chart
     * shows only ID 7. Other users start at true and see pending_bills_amounts and the IDs below
     * 7.
     */
    boolean paidBalanceVisible;
    boolean paidChartVisible;

    /**
     * Set when missing profile sections are found while the activity is hidden. The
     * ANNOUNCE_FINISHED result or the end of the rotate hint then opens MissingInfoActivity, which
     * clears it.
     */
    private boolean shouldShowValidationMessage = false;
    /**
     * Key of the invalid section reported to MissingInfoActivity. When several sections are
     * invalid, the last one in reply order overwrites the earlier ones.
     */
    private String missingSectionKey;
    /**
     * Carries a deep-link screen name into showSettings, which forwards it once as the
     * deeplink_extra extra and clears it.
     */
    private String deeplinkExtras ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked at start. Only reaching the bills list (in onResume or an intercepted
        // bills URL) unlocks rotation, which is what lets landscape reveal the balance panel.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Any non-zero value lets onStart launch the fingerprint screen once.
        countIt = 100;

        //region Notifications
        if (getIntent().hasExtra("notificationURL")) {
            //region Notification autolink
            Bundle inten = getIntent().getExtras();
            // Before following the notification link, every extra of the launching intent is
            // logged as [key=value] under the tag SS.
            if (inten != null) {
                Set<String> keys = inten.keySet();
                Iterator<String> it = keys.iterator();
                Log.e("SS", "Dumping Intent start");
                while (it.hasNext()) {
                    String key = it.next();
                    Log.e("SS", "[" + key + "=" + inten.get(key) + "]");
                }
                Log.e("SS", "Dumping Intent end");
            }

            // The notification URL is opened with ACTION_VIEW, so whichever app handles that link
            // starts on top of this screen. The rest of onCreate still runs behind it.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getIntent().getStringExtra("notificationURL")));
            startActivity(i);
            //endregion
        }
        //endregion

        makeTheAppFullScreen();
        // makeTheAppFullScreen has to come first: requestWindowFeature is only accepted before the
        // content view is set.
        setContentView(R.layout.activity_main);

        //region Varaibles and instances
        defineUIElements();
        // initVariables disables swipeLayout in its no-language branch, so defineUIElements must
        // run before it. That branch also calls logout, which finishes the activity.
        initVariables();

        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Clearing the flag at creation means a value left over from an earlier run cannot make a
        // later onStart call onRefreshPending.
        editor.putBoolean("shouldRefresh", false);
        editor.apply();
        try {
            String userID = settings.getString("userID", "");
            if (userID.length() > 0) {
                // A stored user ID counts as signed in: the device is reported with notifications
                // enabled and pull-to-refresh is turned on. Any exception while doing so is
                // ignored.
                registerDevice("true");
                swipeLayout.setEnabled(true);
            }
        } catch (Exception e) {

        }
        //endregion

        //region Dynamic Links
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            extras.getString("deeplink_userID");
            // Deep links route on the screenName extra, compared case-insensitively. pendingbills
            // and unknown names do nothing here.
            String screenName = extras.getString("screenName");
            if (screenName != null) {
                // bankInfo, busInfo and announce open settings with the screen name forwarded.
                // deeplinkExtras is set only for the duration of this showSettings call and
                // emptied right after.
                if (screenName.equalsIgnoreCase("bankInfo") || screenName.equalsIgnoreCase("busInfo") || screenName.equalsIgnoreCase("announce"))
                {
                    deeplinkExtras = screenName;
                    lo.g(screenName);
                    // showSettings only consumes deeplinkExtras when online. Offline it shows a
                    // toast, and the line after this one empties the name.
                    showSettings();
                    deeplinkExtras = "";
                }
                else if (screenName.equalsIgnoreCase("sendbill")) {
                    // sendbill opens a blank invoice in the current language, marked as neither a
                    // duplicate nor a test.
                    Intent i = new Intent(MainActivity.this, SendInvoiceNativeActivity.class);
                    i.putExtra("lang", currentLanguage);
                    i.putExtra("duplicate", false);
                    i.putExtra("testInvoice", false);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                } else if (screenName.equalsIgnoreCase("pendingbills")) {
                } else if(screenName.equalsIgnoreCase("settingsInfo")) {
                    showSettings();
                }else if (screenName.equalsIgnoreCase("announce")) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.announce();
                        }
                    }, 1000);

                } else if (screenName.equalsIgnoreCase("talktous")) {
                    showIntercom();
                } else if (screenName.equalsIgnoreCase("viewbill")) {
                    // viewbill takes the link from the billLink extra, stores it as the current
                    // merchant link and opens it with ACTION_VIEW through viewBill.
                    currentBillOptionsMerchantLink = extras.getString("billLink");
                    viewBill();
                }
            }
        }


        //endregion
        RelativeLayout overlayAnnounceLayout = findViewById(R.id.announceLayoutView);
        // The announcement overlay starts INVISIBLE rather than GONE, so it keeps its layout and
        // downloadProfileImage can still put the logo into it.
        overlayAnnounceLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared so that replies arriving while the activity is in the background postpone
        // MissingInfoActivity instead of opening it.
        isVisible = false;
    }

    /**
     * Returns a new JPEG path in the package's Files folder under shared external storage,
     * creating the folder first; returns null if the folder cannot be created. The name has the
     * form MI_ddMMyyyy_HHmm.jpg.
     */
    private File getOutputMediaFile() {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                + "/Android/data/"
                + getApplicationContext().getPackageName()
                + "/Files");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // The time stamp has minute resolution, so two calls within the same minute return the
        // same file path.
        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date());
        String mImageName = "MI_" + timeStamp + ".jpg";
        return new File(mediaStorageDir.getPath() + File.separator + mImageName);
    }

    /**
     * Posts device details to SaveDeviceData for the stored user. enableNotification is "true"
     * after sign-in and "false" before the account is cleared. Without a user ID it does nothing.
     * A reply whose ShouldLogout is "1" signs the user out.
     */
    private void registerDevice(String enableNotification) {
        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        try {
            String userID = settings.getString("userID", "");
            if (userID.length() > 0) {
                TelephonyManager manager
                        = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                // The carrier name and the SIM country each fall back to an empty string when the
                // telephony service reports null.
                String carrierName
                        = manager.getSimOperatorName() == null ? "" : manager.getSimOperatorName();
                String simCountryISO = manager.getSimCountryIso() == null ? "" : manager.getSimCountryIso();

                String agentID = settings.getString("agentID", "");
                final DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // The device type comes from the physical diagonal. For example, 1080x2340 px at
                // 400 dpi on both axes gives 2.7 by 5.85 inches, a diagonal of about 6.44, so the
                // type is "Android Phone". A diagonal of 6.5 inches or more is sent as "Android
                // Tablet".
                float yInches = displayMetrics.heightPixels / displayMetrics.ydpi;
                float xInches = displayMetrics.widthPixels / displayMetrics.xdpi;
                double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
                String type = (diagonalInches >= 6.5) ? "Android Tablet" : "Android Phone";
                String model = DeviceName.getDeviceName();
                String token = settings.getString("FCMToken", "");

                // The OS version is sent as the API level number, not the release name.
                String TABsOSV = Build.VERSION.SDK_INT + "";

                // The stored FCM token goes to Intercom on every call, without checking whether it
                // is empty.
                intercomPushClient.sendTokenToIntercom(this.getApplication(), token);

                String dName = "NA";
                try {

                    // Bluetooth adapter name, or "NA" when there is no adapter (null, so the call
                    // throws) or reading the name fails.
                    BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
                    dName = myDevice.getName();
                } catch (Exception exx) {

                }
                final String deviceName = dName;

                // A new Volley queue is created per call. The request is sent as a form POST built
                // from getParams.
                RequestQueue queue = Volley.newRequestQueue(MainActivity.this);
                String url = settings.getString("goCollectBaseUrl", "https://billing.example/goCollect/V1.1.4/Collect") + "/Application/SaveDeviceData";

                final String finalCarrierName = carrierName;
                final String finalSimCountryISO = simCountryISO;
                StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            // A reply that is not JSON or lacks ShouldLogout is ignored, and the
                            // session stays as it is.
                            String shouldLogout = obj.getString("ShouldLogout");
                            if (shouldLogout.equalsIgnoreCase("1")) {
                                logout();
                            }
                        } catch (Throwable t) {

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.getMessage() != null)
                            Log.d("SS", error.getMessage());
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        // currentLanguage is read when Volley builds the headers, not when the
                        // request object is created.
                        headers.put("LangCode", currentLanguage.toUpperCase());
                        headers.put("APPVersion", NetworkUtil.appversion);
                        headers.put("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
                        return headers;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String>  params = new HashMap<String, String>();
                        params.put("UserID", userID);
                        params.put("AgentID", agentID);
                        params.put("Type", type);
                        params.put("Model", model);
                        params.put("Token", token);
                        params.put("Name", deviceName);
                        params.put("OSVersion", TABsOSV);
                        params.put("SimNetworkName", finalCarrierName);
                        params.put("SimCountryIso", finalSimCountryISO);
                        params.put("NotificationEnabled", enableNotification);
                        return params;
                    }
                };
                queue.add(sr);

            }
        } catch (Exception e) {
            // Any failure while gathering the data is shown to the user as a long toast.
            Toast.makeText(MainActivity.this, e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isVisible = true;
        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // This repeat call after onCreate does nothing, because defineUIElements only wires views
        // while loadingBar is still null.
        defineUIElements();
        // Before the first good page load, onStart builds the bills URL itself. After that, only a
        // true shouldRefresh flag in the store triggers a reload.
        if (!anyWebPageWasLoaded) {
            editor.putBoolean("shouldRefresh", false);
            editor.apply();
            try {
                String userID = settings.getString("userID", "");
                // Without a user ID, or on any exception in this block, the fingerprint value is
                // refreshed and the user is signed out.
                if (userID.length() > 0) {

                    String agentID = settings.getString("agentID", "");
                    String country = settings.getString("country", "");
                    swipeLayout.setEnabled(true);

                    // Authenticate my View Bills
                    setFingerValue();

                    //region Start the beautiful load
                    int rnd = new Random().nextInt(11);

                    // The host comes from the billsPageHost system property when it is set. The y
                    // parameter is a random 0..10 followed by "20", for example rnd 7 gives y=720.
                    webView.loadUrl(System.getProperty("billsPageHost", "https://www.billing.example") + "/goCollect1.5/myBills110.html?ver=1&finger="
                            + fingerValue + "&lang=" + currentLanguage + "&userID=" + userID + "&agentID="
                            + agentID + "&country=" + country + "&y=" + rnd + "20");
                    //endregion
                    if (fingerValue.equals("2")) {
                        // With fingerprint on ("2"), FingerPrintActivity is launched for request
                        // code 111. Its result either signs out or refreshes, and countIt dropping
                        // to 0 keeps later onStart calls from asking again.
                        if (countIt != 0) {
                            Intent i = new Intent(MainActivity.this, FingerPrintActivity.class);
                            // Keeps onPageFinished from enabling shake-to-invoice while the
                            // fingerprint screen is showing.
                            beingAuthenticated = true;
                            countIt = 0;
                            startActivityForResult(i, 111);
                            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                        }
                    }
                } else {
                    setFingerValue();
                    logout();
                }
            } catch (Exception e) {
                setFingerValue();
                logout();
            }

        } else {
            // A true flag in the store asks for a reload. It is cleared after onRefreshPending so
            // that each request is handled once.
            if (settings.getBoolean("shouldRefresh", false)) {
                onRefreshPending();
                editor.putBoolean("shouldRefresh", false);
                editor.apply();
            }
        }
    }

    /**
     * Downloads the account logo, shows it in the announcement overlay and saves it as profile.jpg
     * in the private imageDir folder, recording that folder under profileImageDir. Download errors
     * and progress are ignored.
     */
    private void downloadProfileImage(String URL) {

        AltexImageDownloader downloader = new AltexImageDownloader(new AltexImageDownloader.OnImageLoaderListener() {
            @Override
            public void onError(AltexImageDownloader.ImageError error) {
            }

            @Override
            public void onProgressChange(int percent) {
            }

            @Override
            public void onComplete(Bitmap result) {
                // Every completed logo download also re-runs checkValidity, which posts to the
                // settings overview again.
                checkValidity();
                ImageView profileImageOverlay = findViewById(R.id.announceProfileImageView);
                profileImageOverlay.setImageBitmap(result);
                ContextWrapper cw = new ContextWrapper(getApplicationContext());
                // path to /data/data/yourapp/app_imageDir
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                File mypath = new File(directory, "profile.jpg");
                SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(mypath);
                    // The bitmap is written in PNG format under the name profile.jpg; for PNG the
                    // quality argument of 100 has no effect.
                    result.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    // The folder path is stored, not the file path, and only after the write has
                    // succeeded.
                    editor.putString("profileImageDir", directory.getAbsolutePath());
                    editor.apply();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // The stream is closed in finally so that a failed compress does not leave
                        // the file open.
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        downloader.download(URL, false);
    }

    //region If lifecycle changed
    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
        // Leaving the screen locks portrait and stops shake-to-invoice. onResume re-evaluates both
        // from the current URL.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        shouldBehaveToShaking = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        try {
            // Rotation and shaking come back only when the current page is the bills list. Before
            // any load, getUrl returns null, the call throws into the empty catch, and both stay
            // off.
            if (webView.getUrl().contains("myBills")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                shouldBehaveToShaking = true;
            } else {
                shouldBehaveToShaking = false;
            }
        } catch (Exception e) {

        }

    }
    //endregion

    //region Algorithms, functions &c.

    //region Init Variables
    private void initVariables() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // RegistrationIntentService is started on every creation of the activity.
        startService(intent);

        //region Shaking sensor
        SensorManager sensorManager = (SensorManager)
                getSystemService(SENSOR_SERVICE);

        detector = new ShakeDetector(this);
        // Shake detection starts here and stays active until onDestroy, so hearShake checks
        // shouldBehaveToShaking on every shake. The sensitivity value goes straight to
        // ShakeDetector.
        detector.setSensitivity(15);
        detector.start(sensorManager);
        //endregion

        anyWebPageWasLoaded = false;
        canBack = false;
        canClose = false;

        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        currentLanguage = settings.getString("lang", "nill");
        // The stored default "nill" means no language was ever chosen. registerDevice runs before
        // the user ID is removed because it does nothing without one. Afterwards the account keys
        // are cleared and logout hands over to the account list.
        if (currentLanguage.equalsIgnoreCase("nill")) {
            registerDevice("false");
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("userID");
            editor.remove("agentID");
            editor.remove("country");
            editor.remove("profileImageDir");
            editor.apply();
            swipeLayout.setEnabled(false);
            setFingerValue();
            logout();

        }
    }
    //endregion

    //region Getting rid of Title bar and Action bar
    private void makeTheAppFullScreen() {
        // Removes the window title. This only works before setContentView, which is why onCreate
        // calls this method first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
    }
    //endregion

    //region UI elements
    protected void defineUIElements() {
        // loadingBar doubles as the initialised marker, so the body runs once per activity even
        // though onCreate and onStart both call this method.
        if (loadingBar == null) {
            //region Webview settings
            webView = findViewById(R.id.mainWebView);
            // Cached resources are used whenever they exist, even if expired, and the network only
            // otherwise.
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setSupportMultipleWindows(true);
            webView.getSettings().setSupportZoom(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.getSettings().setLoadWithOverviewMode(true);
            // The user agent is replaced entirely by the fixed string, not appended to the default
            // one.
            webView.getSettings().setUserAgentString("mobile-version-an");
            webView.getSettings().setGeolocationEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
            // CustomWebViewClient intercepts every navigation and turns marker URLs into native
            // actions.
            webView.setWebViewClient(new CustomWebViewClient());
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            loadingBar = findViewById(R.id.loadingBar);
            // Tints the spinner's indeterminate drawable by multiplying it with the fixed red.
            loadingBar.getIndeterminateDrawable()
                    .setColorFilter(Color.parseColor("#ff0031"), PorterDuff.Mode.MULTIPLY);
            loadingView = findViewById(R.id.loadingView);
            // The loader overlay starts fully transparent. The fade helpers move it between 0 and
            // 1.
            loadingView.setAlpha(0);
            swipeLayout = findViewById(R.id.swipe_container);
            // Pull-to-refresh stays off until onCreate or onStart finds a stored user ID.
            swipeLayout.setEnabled(false);
            swipeLayout.setOnRefreshListener(this);

            balanceArabicListView = findViewById(R.id.balanceArabicCheckMarkTableView);
            balanceEnglishListView = findViewById(R.id.balanceEnglishCheckMarkTableView);
            balanceChangeButton = findViewById(R.id.balanceChangeDataButton);
            balanceLayout = findViewById(R.id.balanceLayout);
            balanceProgressPar = findViewById(R.id.balanceLoadingBar);
            balanceTextView = findViewById(R.id.balanceTextView);
            balanceHeaderTextView = findViewById(R.id.balanceHeaderTextView);
            balanceTextView.setAlpha(0f);
            balanceTextView.setText("");
            balanceLayout.setAlpha(0f);
            // The landscape balance panel starts empty, transparent and GONE.
            // onConfigurationChanged shows it.
            balanceLayout.setVisibility(View.GONE);

            rightBalanceHeaderTextView = findViewById(R.id.rightBalanceHeaderTextView);
            rightBalanceTextView = findViewById(R.id.rightBalanceTextView);
            rightBalanceDateTextView = findViewById(R.id.rightBalanceDateTextView);
            leftBalanceHeaderTextView = findViewById(R.id.leftBalanceHeaderTextView);
            leftBalanceTextView = findViewById(R.id.leftBalanceTextView);
            leftBalanceDateTextView = findViewById(R.id.leftBalanceDateTextView);

            pieChart = findViewById(R.id.balancePieChart);
            pieChart.setHoleColor(Color.TRANSPARENT);
            // The chart is a ring with a hole of 70 percent of the radius and fixed rotation, with
            // no legend or description. Raw values are shown. The centre text carries the amount
            // written by updateBalanceText.
            pieChart.setHoleRadius(70f);
            pieChart.setEntryLabelTextSize(12);
            pieChart.setRotationEnabled(false);
            pieChart.setDescription(null);
            pieChart.getLegend().setEnabled( false );
            pieChart.setUsePercentValues(false);
            pieChart.setCenterTextColor(Color.WHITE);
            pieChart.setCenterTextSize(30);
            pieChart.setDrawCenterText(true);


            rotateHintLayout = findViewById(R.id.rotateHintLayout);
            // Rotate hint views, shown by the TUTORIAL_ENDED_CODE result branch.
            rotateHintTextView = findViewById(R.id.rotateHintTextView);
            //endregion

        }

    }

    //endregion

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        // Landscape shows the native balance panel only when the device is online and a user ID is
        // stored. Every other configuration change, including landscape while offline or signed
        // out, takes the else branch and shows the WebView again.
        if (NetworkUtil.getConnectivityStatus(this) && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !settings.getString("userID", "").equals("")) {
            rotateHintLayout.setVisibility(View.GONE);
            shouldBehaveToShaking = false;
            // The toggle stays disabled until updateChartDataSource has drawn a chart from the
            // summary reply.
            balanceChangeButton.setEnabled(false);
            balanceChangeButton.setClickable(false);
            //region Fonts
            Typeface arabicFont = null;
            Typeface englishFont = null;
            //endregion

            //region BalanceCheckMarkTableView *
            balanceArabicListView.setVisibility(View.VISIBLE);
            balanceEnglishListView.setVisibility(View.VISIBLE);
            View chartImageView = findViewById(R.id.pieChartImageView);
            chartImageView.setAlpha(0);
            View dollarImageView = findViewById(R.id.dollarSignImageView);
            dollarImageView.setAlpha(0);
            String[] values = new String[]{"2", "3", "5", "6"};

            // The same adapter instance backs both the English and the Arabic check-mark lists.
            // updateChartDataSource makes only the one for the current language visible.
            BalanceCheckMarkCustomAdapter adapter = new BalanceCheckMarkCustomAdapter(MainActivity.this, values);

            balanceEnglishListView.setAdapter(adapter);
            balanceArabicListView.setAdapter(adapter);
            //endregion

            if (currentLanguage.equals("ar")) {
                // Arabic uses the Arabic face for both fonts; other languages get two other
                // bundled faces.
                arabicFont = Typeface.createFromAsset(MainActivity.this.getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
                englishFont = Typeface.createFromAsset(MainActivity.this.getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
            } else {
                arabicFont = Typeface.createFromAsset(MainActivity.this.getAssets(), "fonts/HelveticaNeue-Light.otf");
                englishFont = Typeface.createFromAsset(MainActivity.this.getAssets(), "fonts/helvetica_neue_it.ttf");
            }

            if (currentLanguage.equals("ar")) {
                // The settlement headers mirror by language. In Arabic, last settlement is on the
                // right and next on the left; otherwise it is the reverse. updateBalanceText puts
                // the values on the same sides.
                rightBalanceHeaderTextView.setText(NetworkUtil.getLocalisedString(currentLanguage, "lastSettlementLabel", MainActivity.this));
                leftBalanceHeaderTextView.setText(NetworkUtil.getLocalisedString(currentLanguage, "nextSettlementLabel", MainActivity.this));
            } else {
                leftBalanceHeaderTextView.setText(NetworkUtil.getLocalisedString(currentLanguage, "lastSettlementLabel", MainActivity.this));
                rightBalanceHeaderTextView.setText(NetworkUtil.getLocalisedString(currentLanguage, "nextSettlementLabel", MainActivity.this));
            }

            // Reset each time landscape is entered, so the panel always opens on the same first
            // view for a given role.
            paidBalanceVisible = false;
            paidChartVisible = false;

            if (!isAdmin) {
                paidBalanceVisible = true;
                paidChartVisible = true;
            }

            // arabicFont here is simply the main face chosen above for the current language.
            balanceTextView.setTypeface(arabicFont);
            rightBalanceDateTextView.setTypeface(Typeface.createFromAsset(MainActivity.this.getAssets(), "fonts/HelveticaNeue-Light.otf"));
            leftBalanceDateTextView.setTypeface(  Typeface.createFromAsset(MainActivity.this.getAssets(), "fonts/HelveticaNeue-Light.otf"));
            pieChart.setCenterTextTypeface(arabicFont);
            balanceHeaderTextView.setTypeface(arabicFont);
            balanceHeaderTextView.setText(NetworkUtil.getLocalisedString(currentLanguage, "balanceHeaderTitle", MainActivity.this));
            pieChart.setCenterTextTypeface(arabicFont);
            pieChart.setAlpha(0);
            // The WebView container is hidden while the panel is up. The else branch restores it.
            swipeLayout.setVisibility(View.GONE);
            balanceTextView.setAlpha(0);

            //region Prepare the UI
            balanceProgressPar.setAlpha(1);
            balanceTextView.setText("");
            ///endregion
            leftBalanceHeaderTextView.setTypeface(englishFont);
            rightBalanceHeaderTextView.setTypeface(englishFont);

            leftBalanceTextView.setTypeface( Typeface.createFromAsset(MainActivity.this.getAssets(), "fonts/helvetica_neue_lt.ttf"));
            rightBalanceTextView.setTypeface( Typeface.createFromAsset(MainActivity.this.getAssets(), "fonts/helvetica_neue_lt.ttf"));

            // The settlement views stay transparent until updateBalanceText finds which of them
            // have data.
            leftBalanceHeaderTextView.setAlpha(0);
            rightBalanceHeaderTextView.setAlpha(0);
            leftBalanceDateTextView.setAlpha(0);
            rightBalanceDateTextView.setAlpha(0);
            leftBalanceTextView.setAlpha(0);
            rightBalanceTextView.setAlpha(0);

            balanceLayout.setVisibility(View.VISIBLE);
            // The panel becomes visible and fades in over 500 ms while both requests run.
            balanceLayout.animate().alpha(1).setDuration(500);

            //region Change Data
            //region Bills Summary

            RequestQueue BillperSectorQueue = Volley.newRequestQueue(this);
            // The user and agent IDs travel in the query string and again as form parameters,
            // since getParams below adds them to the POST body.
            String myBillPerSectorURL = settings.getString("goCollectBaseUrl", "https://billing.example/goCollect/V1.1.4/Collect") + "/Bills/GetBillsSummary?UserID=" + settings.getString("userID", "") + "&AgentID=" + settings.getString("agentID", "");

            StringRequest BillperSectorRequest = new StringRequest(Request.Method.POST, myBillPerSectorURL,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                billsSummaryResponse = new JSONObject(response);
                                // The reply is kept in billsSummaryResponse so the toggle can
                                // redraw without a new request. A reply that cannot be parsed
                                // leaves the chart undrawn and the toggle disabled.
                                updateChartDataSource();
                            } catch (Throwable t) {

                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("LangCode", MainActivity.this.currentLanguage.toUpperCase());
                    headers.put("APPVersion", NetworkUtil.appversion);
                    headers.put("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
                    params.put("account_id", settings.getString("userID", ""));
                    params.put("agent_id", settings.getString("agentID", ""));
                    params.put("language_code", MainActivity.this.currentLanguage);
                    return params;
                }

            };
            // The summary queue and the balance queue are separate, so the two replies can arrive
            // in either order. Each one updates only its own part of the panel.
            BillperSectorQueue.add(BillperSectorRequest);


            //endregion
            //region Balance
            RequestQueue balanceRequest = Volley.newRequestQueue(this);
            // The balance comes from the separate goCollectBuiregBaseUrl service, as a GET with
            // all values in the query string.
            String checkBalance = settings.getString("goCollectBuiregBaseUrl", "https://www.billing.example/buireg/V1.5/api") + "/Account/GetBusinessAccountBalance?account_id="
                    + settings.getString("userID", "")
                    + "&agent_id=" + settings.getString("agentID", "")
                    + "&language_code=" + currentLanguage;

            StringRequest getBalanceRequest = new StringRequest(Request.Method.GET, checkBalance,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                balanceResponse = new JSONObject(response);
                                // The spinner hides only after the reply parses. A reply that is
                                // not JSON leaves it showing with no amount.
                                balanceProgressPar.setAlpha(0);
                                updateBalanceText();
                            } catch (Throwable t) {

                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("LangCode", MainActivity.this.currentLanguage.toUpperCase());
                    headers.put("APPVersion", NetworkUtil.appversion);
                    headers.put("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
                    params.put("account_id", settings.getString("userID", ""));
                    params.put("agent_id", settings.getString("agentID", ""));
                    params.put("language_code", MainActivity.this.currentLanguage);
                    return params;
                }

            };
            balanceRequest.add(getBalanceRequest);

            //endregion
            //endregion
        } else {
            // Leaving landscape, or failing the conditions above, hides the panel and shows the
            // WebView. Replies still in flight may update the hidden views later.
            swipeLayout.setVisibility(View.VISIBLE);
            balanceLayout.setVisibility(View.GONE);
            balanceChangeButton.setEnabled(false);
            balanceChangeButton.setClickable(false);
            shouldBehaveToShaking = true;
        }
    }

    /**
     * Shows one of two amounts per call and flips paidBalanceVisible. When the flag is false, the
     * centre shows current_balance in green and the settlement slots are filled where data exists.
     * When it is true, it shows pending_bills_amounts in red and all settlement slots stay hidden.
     */
    private void updateBalanceText() {
        leftBalanceHeaderTextView.setAlpha(0);
        rightBalanceHeaderTextView.setAlpha(0);
        leftBalanceDateTextView.setAlpha(0);
        rightBalanceDateTextView.setAlpha(0);
        leftBalanceTextView.setAlpha(0);
        rightBalanceTextView.setAlpha(0);
        if (!paidBalanceVisible) {
            paidBalanceVisible = true;

            try {
                if (balanceResponse != null)
                    pieChart.setCenterText( balanceResponse.getString("current_balance").split(" ")[1]);
                balanceHeaderTextView.setText(NetworkUtil.getLocalisedString(currentLanguage, "balancePaidHeaderTitle", MainActivity.this) + " - " + balanceResponse.getString("current_balance").split(" ")[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Green text marks the current balance, against red for the pending amount in the
            // other branch.
            pieChart.setCenterTextColor(Color.parseColor("#2ace00"));
            balanceHeaderTextView.setTextColor(Color.parseColor("#4b4847"));

            String nextBalance = "";
            String nextBalanceDate = "";
            String lastBalance = "";
            String lastBalanceDate = "";
            try {
                // Next settlement shows only when getInt reads it as above 0. For example, 0 hides
                // it, while 15 shows "15" with next_settlement_date.
                if (balanceResponse.has("next_settlement") && (balanceResponse.getInt("next_settlement") > 0)) {
                    try {
                        nextBalance = balanceResponse.getString("next_settlement");
                        nextBalanceDate = balanceResponse.getString("next_settlement_date");
                    } catch (Exception ee) {
                        nextBalance = "";
                        nextBalanceDate = "";
                    }
                }

                try {
                    // Last settlement shows when its text is not blank after trimming. A missing
                    // date field empties both values through this inner catch.
                    if (balanceResponse.has("last_settlement") && (!"".equalsIgnoreCase(balanceResponse.getString("last_settlement").trim()))) {
                        lastBalance = balanceResponse.getString("last_settlement");
                        lastBalanceDate = balanceResponse.getString("last_settlement_date");
                    }
                } catch (Exception ee) {
                    lastBalance = "";
                    lastBalanceDate = "";
                }
            } catch (Exception ee) {
                // An unreadable next settlement leaves both settlements empty
            }


            if (!nextBalance.equals("")) {

                // Arabic puts next settlement on the left and last settlement on the right; other
                // languages swap them, matching the headers set in onConfigurationChanged.
                if (currentLanguage.equals("ar")) {
                    leftBalanceHeaderTextView.setAlpha(1);
                    leftBalanceDateTextView.setAlpha(1);
                    leftBalanceTextView.setAlpha(1);
                    leftBalanceTextView.setText(nextBalance);
                    leftBalanceDateTextView.setText(nextBalanceDate);
                } else {
                    rightBalanceHeaderTextView.setAlpha(1);
                    rightBalanceDateTextView.setAlpha(1);
                    rightBalanceTextView.setAlpha(1);
                    rightBalanceTextView.setText(nextBalance);
                    rightBalanceDateTextView.setText(nextBalanceDate);
                }
            }
            if (!lastBalance.equals("")) {
                if (currentLanguage.equals("ar")) {
                    rightBalanceHeaderTextView.setAlpha(1);
                    rightBalanceDateTextView.setAlpha(1);
                    rightBalanceTextView.setAlpha(1);
                    rightBalanceTextView.setText(lastBalance);
                    rightBalanceDateTextView.setText(lastBalanceDate);
                } else {
                    leftBalanceHeaderTextView.setAlpha(1);
                    leftBalanceDateTextView.setAlpha(1);
                    leftBalanceTextView.setAlpha(1);
                    leftBalanceTextView.setText(lastBalance);
                    leftBalanceDateTextView.setText(lastBalanceDate);
                }
            }
        } else {
            // Pending view: paidBalanceVisible goes back to false, so the next toggle shows the
            // current balance again.
            paidBalanceVisible = false;
            try {
                pieChart.setCenterText(balanceResponse.getString("pending_bills_amounts").split(" ")[1]);
                balanceHeaderTextView.setText(NetworkUtil.getLocalisedString(currentLanguage, "balancePendingHeaderTitle", MainActivity.this) + " - " + balanceResponse.getString("pending_bills_amounts").split(" ")[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            pieChart.setCenterTextColor(Color.parseColor("#FF0031"));
            balanceHeaderTextView.setTextColor(Color.parseColor("#4b4847"));
        }
    }

    /**
     * Takes a View so it can serve as a click handler. It switches the amount and the chart
     * together, and only for admins.
     */
    public void changeBalanceType(View v) {
        // Nothing to change to until the balance has arrived.
        if (isAdmin && balanceResponse != null) {
            updateBalanceText();
            updateChartDataSource();
        }
    }

    /**
     * Redraws the pie from the Categories array in billsSummaryResponse, then flips
     * paidChartVisible. When the flag is true, categories with ID below 7 are drawn with their
     * counts as labels. When it is false, only ID 7 is drawn, without a label.
     */
    private void updateChartDataSource() {


        // Drawing a chart is what enables the toggle button.
        balanceChangeButton.setEnabled(true);
        balanceChangeButton.setClickable(true);
        balanceEnglishListView.setAlpha(0);
        balanceArabicListView.setAlpha(0);
        ImageView chartImageView;
        ImageView dollarSignImageView;
        if (currentLanguage.equals("ar")) {
             chartImageView = findViewById(R.id.pieChartImageView);
             dollarSignImageView = findViewById(R.id.dollarSignImageView);
        } else {
             // The two icon slots swap sides outside the Arabic layout
             dollarSignImageView = findViewById(R.id.pieChartImageView);
             chartImageView = findViewById(R.id.dollarSignImageView);
        }
        // Both icons hide during the redraw and reappear once the chart data is set.
        chartImageView.setAlpha(0f);
        dollarSignImageView.setAlpha(0f);

        try {
            JSONArray chartData = billsSummaryResponse.getJSONArray("Categories");
            ArrayList<PieEntry> entries = new ArrayList<>();
            ArrayList<Integer> pieChartColors = new ArrayList<>();
            // Example: Categories [{ID 1, Count 4}, {ID 7, Count 2}] gives one slice of 4 labelled
            // "4" when the flag is true, and one unlabelled slice of 2 when it is false.
            for (int i = 0; i < chartData.length(); i++) {
                JSONObject obj = chartData.getJSONObject(i);
                int count = obj.getInt("Count");
                int id = obj.getInt("ID");
                String countString = count + "";
                if (!paidChartVisible) {
                    countString = "";
                }
                if ((paidChartVisible && id < 7) || (!paidChartVisible && id == 7)) {
                    entries.add(new PieEntry(count, countString));
                    // A colour is added only together with its entry, so colours stay aligned with
                    // slices by index. NetworkUtil maps each ID to its colour.
                    pieChartColors.add(Color.parseColor(NetworkUtil.getBillStatusColor(id)));
                }
            }
            // An empty counts view gets one placeholder slice of 1 labelled "Sent", in the colour
            // for ID 1. An empty ID 7 view is left with no slices.
            if (paidChartVisible && entries.size() == 0) {
                entries.add(new PieEntry(1, "Sent"));
                pieChartColors.add(Color.parseColor(NetworkUtil.getBillStatusColor(1)));
            }

            // The data set's label is never drawn, because the legend is disabled in
            // defineUIElements. Values are hidden too, so only the entry labels appear.
            PieDataSet set = new PieDataSet(entries, "6");
            set.setColors(pieChartColors);
            set.setDrawValues(false);

            PieData data = new PieData();
            data.setDataSet(set);
            pieChart.setEntryLabelColor(Color.WHITE);
            pieChart.setData(data);
            pieChart.setAlpha(1);
            pieChart.animateY(500);

            // The check-mark list for the current language appears only with the counts view.
            if (paidChartVisible) {
                if (currentLanguage.equals("ar")) {
                    balanceArabicListView.setAlpha(1);
                } else {
                    balanceEnglishListView.setAlpha(1);
                }
            }
            if (paidChartVisible) {
                // The icon pair switches with the view, so the highlighted icon always marks what
                // is currently drawn.
                chartImageView.setImageResource(R.drawable.balance_icon2);
                dollarSignImageView.setImageResource(R.drawable.bills_icon1);
            } else {
                chartImageView.setImageResource(R.drawable.balance_icon1);
                dollarSignImageView.setImageResource(R.drawable.bills_icon2);
            }
            chartImageView.setAlpha(1f);
            dollarSignImageView.setAlpha(1f);

            // The flip happens only after a successful draw. A JSONException leaves the flag
            // unchanged, so the next toggle tries the same view again.
            paidChartVisible = !paidChartVisible;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //region Refresh handler
    @Override
    public void onRefresh() {
        // Offline, before any page has loaded, the WebView is hidden and NoInternetActivity opens.
        // After a load, a localized toast is shown instead. In both cases the refresh spinner
        // stops at once.
        if (!NetworkUtil.getConnectivityStatus(this)) {
            if (!anyWebPageWasLoaded) {
                webView.setAlpha(0);
                errorWebView = true;
                Intent intent = new Intent(this, NoInternetActivity.class);
                intent.putExtra("lang", currentLanguage);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            } else {
                Locale locale = new Locale(currentLanguage);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", MainActivity.this), MainActivity.this);
            }
            swipeLayout.setRefreshing(false);
        } else {
            // Online, after one second, the current URL is reloaded with "#pagetwo" removed and
            // its finger parameter replaced by the current fingerValue. checkValidity runs first.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(false);

                    String curURL = webView.getUrl().replace("#pagetwo", "");
                    String rndURL = curURL;
                    if (webView.getUrl().contains("finger")) {
                        String currentFINGER = "";
                        String regex = "finger=";
                        // Example: a URL containing finger=1&lang=en, with fingerValue "2",
                        // becomes finger=2&lang=en. When finger is the last parameter, everything
                        // after "finger=" is taken as its value.
                        String[] separator = webView.getUrl().split(regex);
                        if (separator.length > 1) {
                            try {
                                String currentFINGERTemp = separator[1];
                                String[] temp = currentFINGERTemp.split("&");
                                currentFINGER = temp[0];
                            } catch (Exception z) {
                                z.printStackTrace();
                            }
                        }
                        rndURL = curURL.replace("finger=" + currentFINGER, "finger=" + fingerValue);
                    }
                    checkValidity();
                    webView.loadUrl(rndURL);
                }
            }, 1000);
        }
    }

    /**
     * Reloads the bills page from the stored account when the device is online, and shows the
     * announcement once per user. Offline it returns without reloading.
     */
    public void onRefreshPending() {
        if (NetworkUtil.getConnectivityStatus(this)) {
            SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("shouldRefresh", false);
            editor.apply();
            try {
                String userID = settings.getString("userID", "");
                if (userID.length() > 0) {

                    String agentID = settings.getString("agentID", "");
                    String country = settings.getString("country", "");
                    swipeLayout.setEnabled(true);

                    // The key announce plus the user ID records that this user has been offered
                    // the announcement. It is written before the permission prompt, so a denied
                    // prompt is not shown again.
                    boolean isAnounced = settings.getBoolean("announce" + userID, false);
                    setFingerValue();
                    checkValidity();
                    // announce uses whatever announcement an earlier checkValidity reply stored;
                    // the call just above replies asynchronously.
                    if (!isAnounced) {
                        settings.edit().putBoolean("announce" + userID, true).apply();
                        // From API 23, write access to external storage is requested at run time.
                        // The answer arrives in onRequestPermissionsResult, which calls announce
                        // when access is granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            boolean hasPermission = (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                            if (!hasPermission) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                            } else {
                                announce();
                            }
                        } else {
                            announce();
                        }
                    }
                    // This reload builds the same bills URL as onStart but without the y
                    // parameter.
                    webView.loadUrl(System.getProperty("billsPageHost", "https://www.billing.example") + "/goCollect1.5/myBills110.html?ver=1&finger=" + fingerValue + "&lang=" + currentLanguage + "&userID=" + userID + "&agentID="
                            + agentID + "&country=" + country);
                }
            } catch (Exception e) {

            }
        }
    }

    //endregion
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 12346;
    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {

        // Only the storage request code is handled here. An empty grantResults, which is what a
        // cancelled request returns, counts as denied.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    announce(); //granted
                } else {
                    Toast.makeText(MainActivity.this, "", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            default: {
                // Any other request code is passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history only when the current page set canBack. On the bills list
        // or a Login page it sends the user to the home screen without finishing the activity. On
        // other pages it does nothing.
        if (webView.canGoBack() && canBack){
            webView.goBack();
        } else {
            if (webView.getUrl().contains("myBills") || webView.getUrl().contains("Login")) {
                Intent homeIntent = new Intent();
                homeIntent.setAction(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(homeIntent);
            }
        }
    }
    //region Setting Finger Value
    private void setFingerValue(){
        // The result is a string so it can go straight into the finger query parameter.
        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        mFingerprintManager = FingerprintManagerCompat.from(this);
        boolean fingerValueTemp = settings.getBoolean("finger", false);
        // A missing sensor overrides the stored preference: the value is empty even when finger is
        // true.
        if(!mFingerprintManager.isHardwareDetected()){
            fingerValue = "";
        }else if(fingerValueTemp){
            fingerValue = "2";
        }else{
            fingerValue = "1";
        }
    }
    //endregion

    //endregion
    //region Talk to us
    private void showIntercom(){
        // Opens the Intercom messenger for the current user, found in the cached accounts list by
        // matching both user_id and agent_id. If no entry matches, updateUser receives null. A
        // JSON error reading a matching entry skips opening the messenger.
        try {
            SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
            Map<String, String> accountDetails = new HashMap<String, String>();
            String accID = settings.getString("agentID", "");
            accountDetails.put("agent id", accID);
            String oldAccData = settings.getString("accounts", "[]");
            JSONArray jsonArray = new JSONArray(oldAccData);
            UserAttributes userAttributes = null;
            final JSONObject[] users = new JSONObject[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                users[i] = jsonArray.getJSONObject(i);
                if (jsonArray.getJSONObject(i).getString("user_id").equals(settings.getString("userID", "")) &&
                jsonArray.getJSONObject(i).getString("agent_id").equals(settings.getString("agentID", ""))) {

                    // The user attributes come from the cached entry that cacheImage saved, so
                    // they are only as fresh as the last account details reply.
                    userAttributes = new UserAttributes.Builder()
                            .withUserId(jsonArray.getJSONObject(i).getString("user_id"))
                            .withCustomAttribute("busName", jsonArray.getJSONObject(i).getString("profile_name"))
                            .withName(jsonArray.getJSONObject(i).getString("first_name") + " " + jsonArray.getJSONObject(i).getString("last_name"))
                            .withEmail(jsonArray.getJSONObject(i).getString("email_address"))
                            .withPhone(jsonArray.getJSONObject(i).getString("mobile_number"))
                            .withCustomAttribute("sector", jsonArray.getJSONObject(i).getString("sector_id"))
                            .withCustomAttribute("type", jsonArray.getJSONObject(i).getString("account_type"))
                            .withCustomAttribute("agent id", settings.getString("agentID", ""))
                            .build();
                    break;
                }
            }

            Intercom.client().updateUser(userAttributes);
            Intercom.client().displayMessenger();
        } catch (Exception e) {

        }
    }
    //endregion

    //region Bills Options
    //region Global Parameters
    protected String currentBillOptionsID, currentBillOptionsName, currentBillOptionsLink,
            currentBillOptionsStatus, currentBillOptionsMerchantLink, currentBillOptionsText, currentBillOptionsDisc, currentBillOptionsDesc, currentBillOptionsAmount,
            currentBillOptionsSymbol, currentBillOptionsOnHold, currentBillOptionsDepos;
    //endregion

    //region Refund
    private void showRefundBillReason() {
        // Fetches refund reasons, lists them, asks for confirmation and then calls refundBill with
        // the chosen reason's ID. Offline, it only applies the language to the resources and shows
        // a toast.
        if (!NetworkUtil.getConnectivityStatus(this)) {
            Locale locale = new Locale(currentLanguage);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            // Applies the locale to the base context's resources, so that the dialogs and toasts
            // built afterwards use it.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", MainActivity.this), MainActivity.this);
        } else {
            showLoader();
            SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
            JSONObject requestObject = new JSONObject();
            try {
                requestObject.put("user_id", settings.getString("userID", ""));
                requestObject.put("agent_id", settings.getString("agentID", ""));

                // The body is a small JSON object holding the user and agent IDs, which are also
                // repeated in the query string.
                ByteArrayEntity entityBill = new ByteArrayEntity(requestObject.toString().getBytes("UTF-8"));
                entityBill.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json; charset=utf-8"));

                AsyncHttpClient client = new AsyncHttpClient();
                client.setUserAgent("mobile-version");
                client.addHeader("Content-Type", "application/json");
                client.addHeader("LangCode", currentLanguage.toUpperCase());
                client.addHeader("APPVersion", NetworkUtil.appversion);
                client.addHeader("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
                client.post(this,
                        settings.getString("goCollectBaseUrl", "https://billing.example/goCollect/V1.1.4/Collect") + "/Bills/GetRefundReasons?UserID=" + settings.getString("userID", "") +
                                "&AgentID=" + settings.getString("agentID", ""), entityBill, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                                try {
                                    hideLoader();
                                    JSONObject jObj = null;
                                    jObj = new JSONObject(new String(response, StandardCharsets.UTF_8));

                                    String responseStatus = jObj.getJSONObject("Response").getString("Code");
                                    // A Response.Code other than "0" shows the server's Message
                                    // instead of the list.
                                    if (!responseStatus.equals("0")) {
                                        hideLoader();

                                        String msg = jObj.getJSONObject("Response").getString("Message");
                                        NetworkUtil.showToastMessage(msg, MainActivity.this);

                                    } else {
                                        JSONArray array = jObj.getJSONArray("Reasons");
                                        String[] stringArray = new String[array.length()];
                                        for (int i = 0; i < array.length(); i++) {
                                            stringArray[i] = array.getJSONObject(i).getString("Name");
                                        }

                                        // The JSONArray is kept in the same order as stringArray,
                                        // so the index the user picks maps back to that reason's
                                        // ID.
                                        final JSONArray reasons = array;

                                        String title = NetworkUtil.getLocalisedString(currentLanguage, "reportReasonTitle", MainActivity.this);
                                        String cancelText = NetworkUtil.getLocalisedString(currentLanguage, "cancel", MainActivity.this);
                                        NetworkUtil.getBuilder(MainActivity.this).setTitle(title)
                                                .setItems(stringArray, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, final int selectedOption) {

                                                        String confirmationTitle = NetworkUtil.getLocalisedString(currentLanguage, "billOptionConfirmationTitle", MainActivity.this);
                                                        String confirmationMessage = NetworkUtil.getLocalisedString(currentLanguage, "billRefundConfirmationMessage", MainActivity.this);
                                                        String confirmationCancel = NetworkUtil.getLocalisedString(currentLanguage, "cancel", MainActivity.this);
                                                        String confirmationYes = NetworkUtil.getLocalisedString(currentLanguage, "billOptionConfimrationButton", MainActivity.this);
                                                        NetworkUtil.getBuilder(MainActivity.this).setTitle(confirmationTitle).setMessage(confirmationMessage)
                                                                .setPositiveButton(confirmationYes, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int i) {
                                                                        String reasonID = "";
                                                                        try {
                                                                            // If the ID cannot be read, refundBill still runs
                                                                            // with an empty reason ID.
                                                                            reasonID = reasons.getJSONObject(selectedOption).getString("ID");
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }

                                                                        refundBill(reasonID);
                                                                    }
                                                                }).setNegativeButton(confirmationCancel, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int i) {

                                                            }
                                                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                                    }

                                                })
                                                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int i) {

                                                    }
                                                })
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .show();


                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                                // Any transport failure only removes the loader, with no message.
                                hideLoader();
                            }
                        });
            } catch (Exception e) {
                hideLoader();
                e.printStackTrace();
            }
        }
    }

    //endregion
    //region Report
    private void showReportBillReason() {
        // Same flow as the refund reasons, but for reporting, with the current bill's status added
        // to the query. Picking a reason reports it immediately, without a confirmation dialog.
        if (!NetworkUtil.getConnectivityStatus(this)) {
            Locale locale = new Locale(currentLanguage);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", MainActivity.this), MainActivity.this);
        } else {
            showLoader();
            SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
            JSONObject requestObject = new JSONObject();
            try {
                requestObject.put("user_id", settings.getString("userID", ""));
                requestObject.put("agent_id", settings.getString("agentID", ""));

                ByteArrayEntity entityBill = new ByteArrayEntity(requestObject.toString().getBytes("UTF-8"));
                entityBill.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json; charset=utf-8"));

                AsyncHttpClient client = new AsyncHttpClient();
                client.setUserAgent("mobile-version");
                client.addHeader("Content-Type", "application/json");
                client.addHeader("LangCode", currentLanguage.toUpperCase());
                client.addHeader("APPVersion", NetworkUtil.appversion);
                client.addHeader("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
                client.post(this,
                        settings.getString("goCollectBaseUrl", "https://billing.example/goCollect/V1.1.4/Collect") + "/Bills/GetBillReportReasons?UserID=" + settings.getString("userID", "") +
                                "&AgentID=" + settings.getString("agentID", "") + "&BillStatus=" + currentBillOptionsStatus, entityBill, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                                try {
                                    hideLoader();
                                    JSONObject jObj = null;
                                    jObj = new JSONObject(new String(response, StandardCharsets.UTF_8));

                                    String responseStatus = jObj.getJSONObject("Response").getString("Code");
                                    if (!responseStatus.equals("0")) {
                                        hideLoader();

                                        String msg = jObj.getJSONObject("Response").getString("Message");
                                        NetworkUtil.showToastMessage(msg, MainActivity.this);

                                    } else {
                                        JSONArray array = jObj.getJSONArray("Reasons");
                                        String[] stringArray = new String[array.length()];
                                        for (int i = 0; i < array.length(); i++) {
                                            stringArray[i] = array.getJSONObject(i).getString("Name");
                                        }

                                        final JSONArray reasons = array;

                                        String title = NetworkUtil.getLocalisedString(currentLanguage, "reportReasonTitle", MainActivity.this);
                                        String cancelText = NetworkUtil.getLocalisedString(currentLanguage, "cancel", MainActivity.this);
                                        NetworkUtil.getBuilder(MainActivity.this).setTitle(title)
                                                .setItems(stringArray, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int selectedReason) {

                                                        try {
                                                            // The whole reason object is passed on so that
                                                            // reportBill can use both its ID and its Name.
                                                            reportBill(reasons.getJSONObject(selectedReason));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                })
                                                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int i) {

                                                    }
                                                })
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .show();


                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                                hideLoader();
                            }
                        });
            } catch (Exception e) {
                hideLoader();
                e.printStackTrace();
            }
        }
    }

    //endregion
    //region Cancel
    private void showCancelBillReason() {
        // Same pattern with cancellation reasons and a confirmation dialog. The confirmed reason's
        // ID goes to cancelBill.
        if (!NetworkUtil.getConnectivityStatus(this)) {
            Locale locale = new Locale(currentLanguage);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", MainActivity.this), MainActivity.this);
        } else {
            showLoader();
            SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
            JSONObject requestObject = new JSONObject();
            try {
                requestObject.put("user_id", settings.getString("userID", ""));
                requestObject.put("agent_id", settings.getString("agentID", ""));

                ByteArrayEntity entityBill = new ByteArrayEntity(requestObject.toString().getBytes("UTF-8"));
                entityBill.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json; charset=utf-8"));

                AsyncHttpClient client = new AsyncHttpClient();
                client.setUserAgent("mobile-version");
                client.addHeader("Content-Type", "application/json");
                client.addHeader("LangCode", currentLanguage.toUpperCase());
                client.addHeader("APPVersion", NetworkUtil.appversion);
                client.addHeader("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
                client.post(this,
                        settings.getString("goCollectBaseUrl", "https://billing.example/goCollect/V1.1.4/Collect") + "/Bills/GetCancelBillReasons?UserID=" + settings.getString("userID", "") +
                                "&AgentID=" + settings.getString("agentID", ""), entityBill, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                                try {
                                    hideLoader();
                                    JSONObject jObj = null;
                                    jObj = new JSONObject(new String(response, StandardCharsets.UTF_8));

                                    String responseStatus = jObj.getJSONObject("Response").getString("Code");
                                    if (!responseStatus.equals("0")) {
                                        hideLoader();

                                        String msg = jObj.getJSONObject("Response").getString("Message");
                                        NetworkUtil.showToastMessage(msg, MainActivity.this);

                                    } else {
                                        JSONArray array = jObj.getJSONArray("Reasons");
                                        String[] stringArray = new String[array.length()];
                                        for (int i = 0; i < array.length(); i++) {
                                            stringArray[i] = array.getJSONObject(i).getString("Name");
                                        }

                                        final JSONArray reasons = array;

                                        String title = NetworkUtil.getLocalisedString(currentLanguage, "cancelationReasonTitle", MainActivity.this);
                                        String cancelText = NetworkUtil.getLocalisedString(currentLanguage, "cancel", MainActivity.this);
                                        NetworkUtil.getBuilder(MainActivity.this).setTitle(title)
                                                .setItems(stringArray, new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, final int selectedReason) {

                                                        String confirmationTitle = NetworkUtil.getLocalisedString(currentLanguage, "billOptionConfirmationTitle", MainActivity.this);
                                                        String confirmationMessage = NetworkUtil.getLocalisedString(currentLanguage, "billCancelConfirmationMessage", MainActivity.this);
                                                        String confirmationCancel = NetworkUtil.getLocalisedString(currentLanguage, "cancel", MainActivity.this);
                                                        String confirmationYes = NetworkUtil.getLocalisedString(currentLanguage, "billOptionConfimrationButton", MainActivity.this);
                                                        NetworkUtil.getBuilder(MainActivity.this).setTitle(confirmationTitle).setMessage(confirmationMessage)
                                                                .setPositiveButton(confirmationYes, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int i) {

                                                                        try {
                                                                            // Cancellation happens only when the reason ID can
                                                                            // be read; a JSONException stops it.
                                                                            String reasonID = reasons.getJSONObject(selectedReason).getString("ID");
                                                                            cancelBill(reasonID);
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                }).setNegativeButton(confirmationCancel, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int i) {

                                                            }
                                                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                                    }

                                                })
                                                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int i) {

                                                    }
                                                })
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .show();


                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                                hideLoader();
                            }
                        });
            } catch (Exception e) {
                hideLoader();
                e.printStackTrace();
            }
        }
    }

    //endregion
    //region Verify Profile data and get Code
    JSONObject balanceResponse;
    /** Listens for shakes from creation until the screen is destroyed. */
    private ShakeDetector detector;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the sensor listener started in initVariables. The detector is null if creation
        // never reached initVariables.
        if (detector != null) detector.stop();
    }
    /**
     * Last GetBillsSummary reply. updateChartDataSource reads it on each toggle, so redraws need
     * no new request.
     */
    JSONObject billsSummaryResponse;
    /**
     * Posts the user, the agent and the stored intro value to the settings overview, then acts on
     * the reply. It stores any announcement for announce, opens the popup for the first BANK
     * partnership and flags invalid settings sections. Missing sections open MissingInfoActivity
     * at once if the screen is visible, otherwise later. Failures are ignored.
     */
    private void checkValidity() {
        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("user_id", settings.getString("userID", ""));
            requestObject.put("agent_id", settings.getString("agentID", ""));
            requestObject.put("position", settings.getString("intro", ""));
            ByteArrayEntity entityBill = new ByteArrayEntity(requestObject.toString().getBytes("UTF-8"));
            entityBill.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json; charset=utf-8"));
            AsyncHttpClient client = new AsyncHttpClient();
            client.setUserAgent("mobile-version");
            client.addHeader("Content-Type", "application/json");
            client.addHeader("LangCode", currentLanguage.toUpperCase());
            client.addHeader("APPVersion", NetworkUtil.appversion);
            client.addHeader("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
            client.post(this,
                    settings.getString("goCollectBuiregBaseUrl", "https://www.billing.example/buireg/V1.3/api") + "/BusinessSettings/GetBusinessSettingsOverview",
                    entityBill, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers,
                                              byte[] response) {
                            try {
                                JSONObject jObj = new JSONObject(new String(response, StandardCharsets.UTF_8));
                                // An announcement is replaced by a later one but never cleared by
                                // a reply that has none.
                                if (jObj.has("announcement")) {
                                    announcementResponse = jObj.getJSONObject("announcement");
                                }
                                if (jObj.has("partnerships")) {
                                    JSONArray partnershipsArr = jObj.getJSONArray("partnerships");
                                    int count = partnershipsArr.length();
                                    if (count > 0) {
                                        for (int j = 0; j < count; j++) {
                                            JSONObject currentPartnership = partnershipsArr.getJSONObject(j);
                                            // The loop stops at the first partnership whose type
                                            // equals the string form of PartnershipType.BANK, so
                                            // each reply opens at most one popup.
                                            if (currentPartnership.getString("type").equals(PartnershipType.BANK.toString())) {
                                                partnershipResponse = currentPartnership;
                                                showPartnershipPopup();
                                                break;
                                            }
                                        }
                                    }
                                }

                                // A reply without settings or sections throws here. By then the
                                // announcement and partnership steps have already run.
                                JSONObject main = jObj.getJSONObject("settings");
                                JSONArray sections = main.getJSONArray("sections");
                                SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();

                                // The flags are reset on each reply, so a section fixed since the
                                // last check is no longer reported. The stored preference flags
                                // are only ever set to true here.
                                missingBankInfo = false;
                                missingContactInfo = false;
                                missingBusinessInfo = false;
                                missingSectionKey = "";

                                for (int i = 0; i < sections.length(); i++) {
                                    JSONObject currentSectionObject = sections.getJSONObject(i);
                                    String valid = currentSectionObject.getString("valid");
                                    if (valid.equals("0")) {
                                        // Bank writes bankMissing. Contact and business both write
                                        // contactInfoMissing and store their key as
                                        // missingInfoKey. For example, bank then business in the
                                        // reply leaves missingSectionKey as
                                        // businessSettingsSectionKey.
                                        if (currentSectionObject.get("key").equals("bankSettingsSectionKey")) {
                                            missingBankInfo = true;
                                            editor.putBoolean("bankMissing", true);
                                            missingSectionKey = "bankSettingsSectionKey";
                                            editor.apply();
                                        } else if (currentSectionObject.get("key").equals("contactSettingsSectionKey")) {
                                            missingContactInfo = true;
                                            editor.putString("missingInfoKey", "contactSettingsSectionKey");
                                            editor.putBoolean("contactInfoMissing", true);
                                            missingSectionKey = "contactSettingsSectionKey";
                                            editor.apply();
                                        } else if (currentSectionObject.get("key").equals("businessSettingsSectionKey")) {
                                            missingBusinessInfo = true;
                                            editor.putString("missingInfoKey", "businessSettingsSectionKey");
                                            editor.putBoolean("contactInfoMissing", true);
                                            missingSectionKey = "businessSettingsSectionKey";
                                            editor.apply();
                                        }
                                    }
                                }
                                // Any invalid section opens MissingInfoActivity when the screen is
                                // visible. Otherwise the launch waits for ANNOUNCE_FINISHED or for
                                // the end of the rotate hint.
                                if (missingBankInfo || missingBusinessInfo || missingContactInfo) {
                                    if (MainActivity.this.isVisible) {
                                        showProfileValidationError();
                                    } else {
                                        shouldShowValidationMessage = true;
                                    }
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void showPartnershipPopup() {
        // Without a stored BANK partnership there is nothing to show.
        if (partnershipResponse == null) {
            return;
        }
        Intent intent = new Intent(MainActivity.this, PartnershipPopupActivity.class);
        intent.putExtra("JSON_DATA", partnershipResponse.toString());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
    }
    /**
     * Opens MissingInfoActivity with the three flags and the section key. It clears the busInfo
     * and bankInfo shortcuts and the postponed flag, so neither route opens it again for the same
     * trigger.
     */
    private void showProfileValidationError() {
        Intent intent = new Intent(MainActivity.this, MissingInfoActivity.class);
        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);

        settings.edit().putBoolean("busInfo", false).apply();
        settings.edit().putBoolean("bankInfo", false).apply();
        shouldShowValidationMessage = false;

        intent.putExtra("missingBankInfo", missingBankInfo);
        // The contact flag is passed under the extra name missingCivilInfo.
        intent.putExtra("missingCivilInfo", missingContactInfo);
        intent.putExtra("missingBusinessInfo", missingBusinessInfo);
        intent.putExtra("missingSectionKey", missingSectionKey);

        startActivity(intent);
        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
    }
    //endregion
    //region Show Settings
    private void showSettings() {
        // Settings open for a result under ACCOUNTS_RESULT_CODE, so an OK return reloads the
        // account through changeAccountHandler.
        if (!NetworkUtil.getConnectivityStatus(this)) {
            Locale locale = new Locale(currentLanguage);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", MainActivity.this), MainActivity.this);
        } else {
            Intent intent = new Intent(MainActivity.this, MainSettingsActivity.class);
            intent.putExtra("lang", currentLanguage);
            // A deep-link screen name is forwarded once and then cleared, so a later plain visit
            // to settings does not repeat it.
            if (deeplinkExtras != null && deeplinkExtras.length() > 0) {
                intent.putExtra("deeplink_extra", deeplinkExtras);
                deeplinkExtras = null;
            }
            startActivityForResult(intent, ACCOUNTS_RESULT_CODE);
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
        }
    }
    //endregion
    //region Announce
    private JSONObject announcementResponse;
    /**
     * Does nothing until a settings overview reply has stored an announcement. Otherwise it passes
     * the announcement as JSON text and waits for ANNOUNCE_FINISHED.
     */
    private void announce() {
        if (announcementResponse == null) {
            return;
        }
        Intent intent = new Intent(MainActivity.this, AnnounceActivity.class);
        intent.putExtra("announcement_json", announcementResponse.toString());
        MainActivity.this.startActivityForResult(intent, ANNOUNCE_FINISHED);
    }
    //endregion

    //region Add Accounts
    private void manageAccounts(boolean isLogout) {
        // isLogout tells AccountsActivity that it was opened from a logout request while more than
        // one account is cached.
        Intent intent = new Intent(MainActivity.this, AccountsActivity.class);
        intent.putExtra("lang", currentLanguage);
        intent.putExtra("logout", isLogout);
        startActivityForResult(intent, ACCOUNTS_RESULT_CODE);
        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
    }
    //endregion

    //region Chache Image
    private void cacheImage() {
        // Fetches the account details and saves them into the cached accounts list. It then sets
        // the invoice tutorial flags, updates isAdmin and Intercom, acts on at most one stored
        // shortcut flag and finally downloads the logo.
        SharedPreferences preferences = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
        client.get(
                preferences.getString("goCollectBuiregBaseUrl", "https://www.billing.example/buireg/V1.3/api") +
                        "/Account/GetAccountDetails" + "?account_id=" + preferences.getString("userID", "") +
                        "&agent_id=" + preferences.getString("agentID", "") + "&language_code=" + currentLanguage,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        try {
                            JSONObject jObj = new JSONObject(new String(response, Charset.forName("UTF-8")));
                            // The stored IDs and country are added to the reply, so entries in the
                            // accounts list can later be matched by user_id and agent_id.
                            jObj.put("user_id", preferences.getString("userID", ""));
                            jObj.put("agent_id", preferences.getString("agentID", ""));
                            jObj.put("country", preferences.getString("country", ""));

                            String oldAccData = preferences.getString("accounts", "[]");
                            JSONArray jsonArray = new JSONArray(oldAccData);
                            boolean isfound = false;
                            // An entry with the same user_id and agent_id is replaced in place;
                            // otherwise the reply is appended. For example, with two accounts
                            // cached and the second matching, the list stays at two with the
                            // second one updated.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject accountData = jsonArray.getJSONObject(i);
                                if (accountData.getString("user_id").equals(jObj.getString("user_id")) &&
                                        accountData.getString("agent_id").equals(jObj.getString("agent_id"))) {
                                    jsonArray.put(i, jObj);
                                    isfound = true;
                                    break;
                                }
                            }
                            if (!isfound) {
                                jsonArray.put(jObj);
                            }
                            editor.putString("accounts", jsonArray.toString());
                            editor.apply();
                            SharedPreferences sharedPreferences = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
                            // If an invoice was ever sent, according to the server or the local
                            // invoiceSentBefore flag, every invoice tutorial hint is switched off.
                            // Otherwise all of them are switched on again and invoiceSentFromApp
                            // is cleared.
                            if (jObj.getBoolean("sent_invoice_from_app") || sharedPreferences.getBoolean("invoiceSentBefore", false)) {
                                sharedPreferences.edit().putBoolean("billReviewScreenTutorial", false).apply();
                                sharedPreferences.edit().putBoolean("clientInfoNextTutorial", false).apply();
                                sharedPreferences.edit().putBoolean("clientInfoContactsTutorial", false).apply();
                                sharedPreferences.edit().putBoolean("clientInfoDetailsTutorial", false).apply();
                                sharedPreferences.edit().putBoolean("clientInfoMobileTutorial", false).apply();
                                sharedPreferences.edit().putBoolean("invoiceScreenCurrencyTutorial", false).apply();
                                sharedPreferences.edit().putBoolean("invoiceScreenAmountTutorial", false).apply();
                                sharedPreferences.edit().putBoolean("invoiceScreenSendTutorial", false).apply();
                                sharedPreferences.edit().putBoolean("invoiceScreenDescTutorial", false).apply();
                                sharedPreferences.edit().putBoolean("invoiceSentFromApp", true).apply();
                            } else {
                                sharedPreferences.edit().putBoolean("billReviewScreenTutorial", true).apply();
                                sharedPreferences.edit().putBoolean("clientInfoNextTutorial", true).apply();
                                sharedPreferences.edit().putBoolean("clientInfoContactsTutorial", true).apply();
                                sharedPreferences.edit().putBoolean("clientInfoDetailsTutorial", true).apply();
                                sharedPreferences.edit().putBoolean("clientInfoMobileTutorial", true).apply();
                                sharedPreferences.edit().putBoolean("invoiceScreenCurrencyTutorial", true).apply();
                                sharedPreferences.edit().putBoolean("invoiceScreenAmountTutorial", true).apply();
                                sharedPreferences.edit().putBoolean("invoiceScreenSendTutorial", true).apply();
                                sharedPreferences.edit().putBoolean("invoiceScreenDescTutorial", true).apply();
                                sharedPreferences.edit().putBoolean("invoiceSentFromApp", false).apply();
                            }

                            String privilegeType = jObj.getString("privilege_type");
                            // Only the exact, case-sensitive string ADMIN grants admin; any other
                            // value clears it.
                            if (privilegeType.equals("ADMIN")) {
                                isAdmin = true;
                            } else {
                                isAdmin = false;
                            }

                            //INTERCOM


                            try {
                                SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
                                Log.d("SSS", jObj.toString());
                                UserAttributes userAttributes = new UserAttributes.Builder()
                                        .withUserId(settings.getString("userID", ""))
                                        .withName(jObj.getString("first_name") + " " + jObj.getString("last_name"))
                                        .withEmail(jObj.getString("email_address"))
                                        .withCustomAttribute("agent id", settings.getString("agentID", ""))
                                        .withCustomAttribute("busName", jObj.getString("profile_name"))
                                        .withCustomAttribute("appLanguage", currentLanguage)
                                        .withCustomAttribute("accountManager", jObj.getString("account_manager_name"))
                                        .withCustomAttribute("image", jObj.getString("logo_url"))
                                        .build();

                                Intercom.client().updateUser(userAttributes);
                                if (MainActivity.this.isVisible) {
                                    Log.v("popup", "popupmsg");
                                }
                                // The shortcut flags are checked in this fixed order. Only the
                                // first one that is set is acted on and cleared; the rest stay
                                // stored for a later call.
                                if (settings.getBoolean("sendbill", false)) {
                                    settings.edit().putBoolean("sendbill", false).apply();
                                    Intent i = new Intent(MainActivity.this, SendInvoiceNativeActivity.class);
                                    i.putExtra("lang", currentLanguage);
                                    i.putExtra("duplicate", false);
                                    i.putExtra("testInvoice", false);
                                    startActivity(i);
                                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                                } else if (settings.getBoolean("pendingbills", false)) {
                                    settings.edit().putBoolean("pendingbills", false).apply();
                                    onRefreshPending();
                                } else if (settings.getBoolean("talktous", false)) {
                                    settings.edit().putBoolean("talktous", false).apply();
                                    showIntercom();
                                } else if (settings.getBoolean("announce", false)) {
                                    settings.edit().putBoolean("announce", false).apply();
                                    announce();
                                } else if(settings.getBoolean("settingsInfo", false)) {
                                    settings.edit().putBoolean("settingsInfo", false).apply();
                                    showSettings();
                                } else if(settings.getBoolean("busInfo", false)) {
                                    settings.edit().putBoolean("busInfo", false).apply();
                                    // Unlike checkValidity, nothing is postponed here when the
                                    // screen is hidden, because the shortcut flag is already
                                    // cleared.
                                    missingBusinessInfo = true;
                                    missingSectionKey = "businessSettingsSectionKey";
                                    if (MainActivity.this.isVisible) {
                                        showProfileValidationError();
                                    }
                                }else if(settings.getBoolean("bankInfo", false)) {
                                    settings.edit().putBoolean("bankInfo", false).apply();
                                    missingBankInfo = true;
                                    missingSectionKey = "bankSettingsSectionKey";
                                    if (MainActivity.this.isVisible) {
                                        showProfileValidationError();
                                    }
                                }
                            } catch (Exception e) {

                            }
                            // The logo download runs even if the Intercom step failed, since that
                            // step has its own catch. A reply without logo_url skips it through
                            // the outer catch.
                            downloadProfileImage(jObj.getString("logo_url"));





                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                    }
                });
    }
    //endregion

    //region logout
    private void logout(){
        // Order matters here. registerDevice runs while the user ID is still stored, so the server
        // hears that notifications are off. Then the account keys and the cached list are removed,
        // and the activity finishes after starting the account list.
        Intercom.client().reset();
        D.needUpdateAccountList = true;
        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        registerDevice("false");
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("userID");
        editor.remove("finger");
        editor.remove("agentID");
        editor.remove("country");
        editor.remove("profileImageDir");
        editor.remove("accounts");
        editor.apply();
        swipeLayout.setEnabled(false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Intent intent = new Intent(MainActivity.this, AccountListActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(0, R.anim.slide_down_info);
    }
    //endregion

    //region Register
    private void openRegistartion(){
        // Opens the native registration screen.
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
    }
    //endregion

    //region Duplicate

    private void duplicateBill() {
        // Loads the selected bill by invoice number and opens it in SendInvoiceNativeActivity as
        // toBeSentBill. A non-zero ResponseCode shows ResponseMessage instead.
        showLoader();
        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("userID", settings.getString("userID", ""));
            requestObject.put("agentID", settings.getString("agentID", ""));
            requestObject.put("InvoiceNumber", currentBillOptionsID);
            requestObject.put("LangCode", currentLanguage.toUpperCase());

            // JsonObjectRequest sends requestObject as the JSON body of the POST.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(com.android.volley.Request.Method.POST,
                    settings.getString("goCollectBaseUrl", "https://billing.example/goCollect/V1.1.4/Collect") +
                            "/Bills/LoadSingleBill", requestObject,
                    new com.android.volley.Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObject) {
                            // The overlay fade-out is posted before the reply is inspected, so it
                            // runs on both success and server errors.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Animation myFadeOutAnimation = new AlphaAnimation(1f, 0f);
                                    loadingView.setAlpha(1);
                                    myFadeOutAnimation.setDuration(500);
                                    myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            loadingView.setAlpha(0);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                    loadingView.startAnimation(myFadeOutAnimation);
                                }
                            }, 0);
                            try {
                                String msg = jObject.getString("ResponseMessage");
                                int code = jObject.getInt("ResponseCode");
                                if (code == 0) {
                                    hideLoader();
                                    JSONObject billDetailsJsonObject = jObject.getJSONObject("BillDetails");

                                    Intent i = new Intent(MainActivity.this, SendInvoiceNativeActivity.class);
                                    i.putExtra("testInvoice", false);
                                    i.putExtra("toBeSentBill", billDetailsJsonObject.toString());
                                    startActivity(i);
                                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                                } else {
                                    NetworkUtil.showToastMessage(msg, MainActivity.this);
                                }
                            } catch (Throwable t) {

                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Animation myFadeOutAnimation = new AlphaAnimation(1f, 0f);
                            loadingView.setAlpha(1);
                            myFadeOutAnimation.setDuration(500);
                            myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    loadingView.setAlpha(0);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            loadingView.startAnimation(myFadeOutAnimation);
                        }
                    }, 0);
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    headers.put("LangCode", currentLanguage.toUpperCase());
                    headers.put("APPVersion", NetworkUtil.appversion);
                    headers.put("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
                    return headers;
                }
            };
            Volley.newRequestQueue(this).add(jsonObjReq);
        } catch (Exception ex) {

        }
    }
//endregion

    //region Loaders
    private void showLoader() {
        // Fades the overlay in over 500 ms on the next pass of the main loop. The end listener
        // pins alpha at 1, because an AlphaAnimation alone does not change the view's alpha
        // property.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation myFadeInAnimation = new AlphaAnimation(0f, 1f);
                loadingView.setAlpha(0);
                myFadeInAnimation.setDuration(500);
                myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        loadingView.setAlpha(1);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                loadingView.startAnimation(myFadeInAnimation);
            }
        }, 0);
    }

    /**
     * Fades the overlay out over 1000 ms and pins alpha at 0 at the end.
     */
    private void hideLoader() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation myFadeOutAnimation = new AlphaAnimation(1f, 0f);
                loadingView.setAlpha(1);
                myFadeOutAnimation.setDuration(1000);
                myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        loadingView.setAlpha(0);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                loadingView.startAnimation(myFadeOutAnimation);
            }
        }, 0);
    }

    //endregion
    //region Refund Bill
    private void refundBill(final String selectedReasonID) {
        // Shows the loader, posts RefundBill as a form with the bill and the chosen reason, and
        // toasts any non-empty message. On code 0 it calls the page's changeToRefund script with
        // the bill fields and status "9".
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation myFadeInAnimation = new AlphaAnimation(0f, 1f);
                loadingView.setAlpha(0);
                myFadeInAnimation.setDuration(500);
                myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        loadingView.setAlpha(1);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                loadingView.startAnimation(myFadeInAnimation);
            }
        }, 0);

        RequestQueue queue = Volley.newRequestQueue(MainActivity.this);
        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        String url = settings.getString("goCollectBaseUrl", "https://billing.example/goCollect/V1.1.4/Collect") + "/Bills/RefundBill";
        StringRequest sr = new StringRequest(com.android.volley.Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation myFadeOutAnimation = new AlphaAnimation(1f, 0f);
                        loadingView.setAlpha(1);
                        myFadeOutAnimation.setDuration(500);
                        myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                loadingView.setAlpha(0);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        loadingView.startAnimation(myFadeOutAnimation);
                    }
                }, 0);
                try {
                    JSONObject obj = new JSONObject(response);

                    String toastMessage = obj.getJSONObject("Response").getString("Message");
                    int code = obj.getJSONObject("Response").getInt("Code");
                    if (toastMessage != null && toastMessage.length() > 0)
                        NetworkUtil.showToastMessage(toastMessage, MainActivity.this);
                    if (code == 0) {
                        // The page updates the bill's row itself through this script call; no
                        // reload is made.
                        String s = "javascript:changeToRefund" + "('" + currentBillOptionsID + "','" + currentBillOptionsName + "','" + currentBillOptionsLink + "','"
                                + currentBillOptionsText + "','9')";
                        webView.loadUrl(s);
                    }
                } catch (Throwable t) {

                }
            }

        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation myFadeOutAnimation = new AlphaAnimation(1f, 0f);
                        loadingView.setAlpha(1);
                        myFadeOutAnimation.setDuration(500);
                        myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                loadingView.setAlpha(0);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        loadingView.startAnimation(myFadeOutAnimation);
                    }
                }, 0);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("LangCode", currentLanguage.toUpperCase());
                headers.put("APPVersion", NetworkUtil.appversion);
                headers.put("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<String, String>();
                SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);

                params.put("UserID", settings.getString("userID", ""));
                params.put("AgentID", settings.getString("agentID", ""));
                params.put("InvoiceNo", currentBillOptionsID);
                params.put("LangCode", currentLanguage);
                params.put("ReasonID", selectedReasonID);
                return params;
            }

        };

        queue.add(sr);
    }

    //endregion
    //region Report Bill
    private void reportBill(final JSONObject reason) {
        // Posts ReportBill with the chosen reason. On code "0" it shows the success text with
        // every "%@" replaced by the reason's Name; otherwise it shows the server's Message.
        showLoader();
        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("UserID", settings.getString("userID", ""));
            requestObject.put("AgentID", settings.getString("agentID", ""));
            requestObject.put("ReasonID", reason.getString("ID"));
            requestObject.put("LangCode", currentLanguage.toUpperCase());
            requestObject.put("InvoiceNo", currentBillOptionsID);
            ByteArrayEntity entityBill = new ByteArrayEntity(requestObject.toString().getBytes("UTF-8"));
            entityBill.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json; charset=utf-8"));
            AsyncHttpClient client = new AsyncHttpClient();
            client.setUserAgent("mobile-version");
            client.addHeader("Content-Type", "application/json");
            client.addHeader("LangCode", currentLanguage.toUpperCase());
            client.addHeader("APPVersion", NetworkUtil.appversion);
            client.addHeader("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
            client.post(this,
                    settings.getString("goCollectBaseUrl", "https://billing.example/goCollect/V1.1.4/Collect") + "/Bills/ReportBill",
                    entityBill, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers,
                                              byte[] response) {
                            hideLoader();
                            try {
                                JSONObject jObj = new JSONObject(new String(response, StandardCharsets.UTF_8));
                                String status = jObj.getJSONObject("Response").getString("Code");
                                String message = jObj.getJSONObject("Response").getString("Message");

                                NetworkUtil.showToastMessage(status.equalsIgnoreCase("0") ? L.ReportMessage.toString().replace("%@", reason.getString("Name")) : message, MainActivity.this);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                            hideLoader();
                        }
                    });
        } catch (Exception e) {
            hideLoader();
            e.printStackTrace();
        }
    }
    //endregion
    //region Cancel Bill
    private void cancelBill(final String cancelationReasonID) {
        // Same sequence as refundBill, but against DeleteBill. The server message is always
        // toasted, and codes 0 and 203 both update the row through changeToCancel with "8".
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation myFadeInAnimation = new AlphaAnimation(0f, 1f);
                loadingView.setAlpha(0);
                myFadeInAnimation.setDuration(500);
                myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        loadingView.setAlpha(1);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                loadingView.startAnimation(myFadeInAnimation);
            }
        }, 0);

        RequestQueue queue = Volley.newRequestQueue(MainActivity.this);
        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        String url = settings.getString("goCollectBaseUrl", "https://billing.example/goCollect/V1.1.4/Collect") + "/Bills/DeleteBill";
        StringRequest sr = new StringRequest(com.android.volley.Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation myFadeOutAnimation = new AlphaAnimation(1f, 0f);
                        loadingView.setAlpha(1);
                        myFadeOutAnimation.setDuration(500);
                        myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                loadingView.setAlpha(0);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        loadingView.startAnimation(myFadeOutAnimation);
                    }
                }, 0);
                try {
                    JSONObject obj = new JSONObject(response);

                    String toastMessage = obj.getJSONObject("Response").getString("Message");
                    int code = obj.getJSONObject("Response").getInt("Code");
                    NetworkUtil.showToastMessage(toastMessage, MainActivity.this);
                    if (code == 203 || code == 0) {
                        String s = "javascript:changeToCancel" + "('" + currentBillOptionsID + "','" + currentBillOptionsName + "','" + currentBillOptionsLink + "','"
                                + currentBillOptionsText + "','8')";
                        webView.loadUrl(s);
                    }
                } catch (Throwable t) {

                }
            }

        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation myFadeOutAnimation = new AlphaAnimation(1f, 0f);
                        loadingView.setAlpha(1);
                        myFadeOutAnimation.setDuration(500);
                        myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                loadingView.setAlpha(0);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        loadingView.startAnimation(myFadeOutAnimation);
                    }
                }, 0);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("LangCode", currentLanguage.toUpperCase());
                headers.put("APPVersion", NetworkUtil.appversion);
                headers.put("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<String, String>();
                SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);

                params.put("UserID", settings.getString("userID", ""));
                params.put("AgentID", settings.getString("agentID", ""));
                params.put("InvoiceNo", currentBillOptionsID);
                params.put("LangCode", currentLanguage);
                params.put("ReasonID", cancelationReasonID);
                return params;
            }

        };

        queue.add(sr);
    }
    //endregion
    //region Track Bill
    private void trackBill(){
        // Passes the selected bill and the stored account IDs to TrackinBillActivity. The share
        // text is the bill text, a newline and the bill link.
        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);

        String shareText = currentBillOptionsText + "\n" + currentBillOptionsLink;
        Intent intent = new Intent(MainActivity.this, TrackinBillActivity.class);
        intent.putExtra("billID", currentBillOptionsID);
        intent.putExtra("billName", currentBillOptionsName);
        intent.putExtra("billShareText", shareText);
        intent.putExtra("billStatus", currentBillOptionsStatus);
        intent.putExtra("lang", currentLanguage);
        intent.putExtra("userID", settings.getString("userID", ""));
        intent.putExtra("agentID", settings.getString("agentID", ""));
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
    }
    //endregion
    //region Shake It

    private void shakeIt() {
        // Opens ShakingActivity with the language and the stored account IDs.
        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        Intent intent = new Intent(MainActivity.this, ShakingActivity.class);
        intent.putExtra("lang", currentLanguage);
        intent.putExtra("userID", settings.getString("userID", ""));
        intent.putExtra("agentID", settings.getString("agentID", ""));
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
    }
    //endregion
    //region View Bill
    private void viewBill() {
        // Opens the current merchant link with ACTION_VIEW. That link comes from a showBillOptions
        // URL or from the viewbill deep link.
        Intent viewMerchantLInkIntent = new Intent(Intent.ACTION_VIEW);
        viewMerchantLInkIntent.setData(Uri.parse(currentBillOptionsMerchantLink));
        startActivity(viewMerchantLInkIntent);
    }
    //endregion
    //region Share Bill
    private void shareBill(){
        // Shares the bill text and link as plain text through the system chooser.
        String shareText = currentBillOptionsText + "\n" + currentBillOptionsLink;

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(share, "Share via"));
    }
    //endregion
    //region Send Receipt for bill
    private void sendReceiptBill() {
        // Posts SendReceipt for the selected bill with the fixed reason ID "2". On code "0" it
        // shows the local resend message; otherwise it shows the server's Message.
        showLoader();
        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("UserID", settings.getString("userID", ""));
            requestObject.put("AgentID", settings.getString("agentID", ""));
            requestObject.put("InvoiceNo", currentBillOptionsID);
            requestObject.put("LangCode", currentLanguage);
            requestObject.put("ReasonID", "2");

            ByteArrayEntity entityBill = new ByteArrayEntity(requestObject.toString().getBytes("UTF-8"));
            entityBill.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json; charset=utf-8"));

            AsyncHttpClient client = new AsyncHttpClient();
            client.setUserAgent("mobile-version");
            client.addHeader("Content-Type", "application/json");
            client.addHeader("LangCode", currentLanguage.toUpperCase());
            client.addHeader("APPVersion", NetworkUtil.appversion);
            client.addHeader("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
            client.post(this,
                    settings.getString("goCollectBaseUrl", "https://billing.example/goCollect/V1.1.4/Collect") + "/Bills/SendReceipt",
                    entityBill, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers,
                                              byte[] response) {
                            hideLoader();
                            try {
                                JSONObject jObj = new JSONObject(new String(response, StandardCharsets.UTF_8));
                                String status = jObj.getJSONObject("Response").getString("Code");
                                String message = jObj.getJSONObject("Response").getString("Message");

                                NetworkUtil.showToastMessage(status.equalsIgnoreCase("0") ? L.ResendMessage.toString() : message, MainActivity.this);
                            } catch (Throwable t) {

                            }
                        }

                        @Override
                        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                            hideLoader();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion
    //region Send Reminder for bill
    private void sendReminder() {
        // Posts RemindBill for the selected bill and toasts the server's Message whatever the
        // code. The loader fades in before the request and out on any reply.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation myFadeInAnimation = new AlphaAnimation(0f, 1f);
                loadingView.setAlpha(0);
                myFadeInAnimation.setDuration(500);
                myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        loadingView.setAlpha(1);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                loadingView.startAnimation(myFadeInAnimation);
            }
        }, 0);

        RequestQueue queue = Volley.newRequestQueue(MainActivity.this);
        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        String url = settings.getString("goCollectBaseUrl", "https://billing.example/goCollect/V1.1.4/Collect") + "/Bills/RemindBill";
        StringRequest sr = new StringRequest(com.android.volley.Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation myFadeOutAnimation = new AlphaAnimation(1f, 0f);
                        loadingView.setAlpha(1);
                        myFadeOutAnimation.setDuration(500);
                        myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                loadingView.setAlpha(0);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        loadingView.startAnimation(myFadeOutAnimation);
                    }
                }, 0);
                try {
                    JSONObject obj = new JSONObject(response);
                    String toastMessage = obj.getJSONObject("Response").getString("Message");
                    NetworkUtil.showToastMessage(toastMessage, MainActivity.this);
                } catch (Throwable t) {

                }
            }

        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation myFadeOutAnimation = new AlphaAnimation(1f, 0f);
                        loadingView.setAlpha(1);
                        myFadeOutAnimation.setDuration(500);
                        myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                loadingView.setAlpha(0);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        loadingView.startAnimation(myFadeOutAnimation);
                    }
                }, 0);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("LangCode", currentLanguage.toUpperCase());
                headers.put("APPVersion", NetworkUtil.appversion);
                headers.put("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<String, String>();
                SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);

                params.put("UserID", settings.getString("userID", ""));
                params.put("AgentID", settings.getString("agentID", ""));
                params.put("InvoiceNo", currentBillOptionsID);
                params.put("LangCode", currentLanguage);
                return params;
            }

        };
        queue.add(sr);
    }
    //endregion
    //region Heard Shaking
    public void hearShake() {
        // Called by ShakeDetector. A shake opens a blank invoice only while shouldBehaveToShaking
        // is set.
        if (shouldBehaveToShaking) {
            Intent i = new Intent(MainActivity.this, SendInvoiceNativeActivity.class);
            i.putExtra("lang", currentLanguage);
            i.putExtra("duplicate", false);
            i.putExtra("testInvoice", false);
            startActivity(i);
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
        }
    }
    //endregion
    //endregion
    //region Activity Result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is LanguageActivity.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned code is stored and applied to the default locale, the Localization
                // helper, the layout direction and the resources. It is then pushed to the page
                // through changeLanguage and to Intercom.
                String returnValue = data.getStringExtra(LanguageActivity.RESULT_CONTRYCODE);
                SharedPreferences sharedPreferences = getSharedPreferences("collectPreferences", MODE_PRIVATE);
                SharedPreferences.Editor ed = sharedPreferences.edit();
                currentLanguage = returnValue;
                ed.putString("lang", currentLanguage);
                ed.apply();

                Locale locale = new Locale(currentLanguage);
                Locale.setDefault(locale);
                Localization.getInstance().setLocaleFromString(currentLanguage);
                Localization.getInstance().setLayoutDirection( getWindow().getDecorView());
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                //region Call Java script
                String s = "javascript:changeLanguage('" + returnValue + "')";
                webView.loadUrl(s);
                //endregion

                Map<String, String> accountDetails = new HashMap<String, String>();
                accountDetails.put("appLanguage", currentLanguage);

                UserAttributes userAttributes = new UserAttributes.Builder()
                        .withCustomAttribute("appLanguage", currentLanguage)
                        .withUserId(sharedPreferences.getString("userID", ""))
                        .build();

                Intercom.client().updateUser(userAttributes);
            }
        } else if (requestCode == 111 && resultCode != Activity.RESULT_OK) {
            logout();
        } else if (requestCode == ANNOUNCE_FINISHED) {
            if (shouldShowValidationMessage) {
                showProfileValidationError();
            }
        } else if (requestCode == TUTORIAL_ENDED_CODE) {
            // The rotate hint fades in over 250 ms and stays for 3000 ms, set as the start offset
            // of the fade-out. It then fades out over 250 ms, is hidden, and any postponed
            // MissingInfoActivity is shown.
            rotateHintTextView.setTypeface( Typeface.createFromAsset(MainActivity.this.getAssets(), "fonts/neue-helvetica-arabic-55-roman-arabic.ttf"));

            rotateHintTextView.setText(NetworkUtil.getLocalisedString(currentLanguage, "rotateHintMessage", this));
            rotateHintTextView.setAlpha(1);
            rotateHintLayout.setAlpha(0);
            rotateHintLayout.setVisibility(View.VISIBLE);
            AlphaAnimation fadeAlgo = new AlphaAnimation(0f, 1f);
            fadeAlgo.setDuration(250);
            fadeAlgo.setFillAfter(true);
            fadeAlgo.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    rotateHintLayout.setAlpha(1);
                    AlphaAnimation fadeAlgo = new AlphaAnimation(1, 0);
                    fadeAlgo.setDuration(250);
                    fadeAlgo.setStartOffset(3000);
                    fadeAlgo.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            rotateHintLayout.setVisibility(View.GONE);
                            if (shouldShowValidationMessage) {
                                showProfileValidationError();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    rotateHintLayout.startAnimation(fadeAlgo);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            rotateHintLayout.startAnimation(fadeAlgo);
        } else if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            // A passed fingerprint check ends the authentication state, allows shaking again and
            // reloads the page with the current finger value.
            beingAuthenticated = false;
            shouldBehaveToShaking = true;
            onRefresh();
        } else if (requestCode == INSTAGRAM_RESULT_CODE && resultCode == Activity.RESULT_OK) {
            onRefresh();
        } else if (requestCode == ACCOUNTS_RESULT_CODE && resultCode == Activity.RESULT_OK) {
            // An OK return from settings or accounts reloads the possibly switched account.
            changeAccountHandler();
        }

    }
    //endregion

    //region Change Account
    private void changeAccountHandler() {
        // Refreshes the cached details through cacheImage and loads the bills page for the stored
        // account. Any exception signs the user out.
        SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("shouldRefresh", false);
        editor.apply();
        try {
            String userID = settings.getString("userID", "");
            String agentID = settings.getString("agentID", "");
            String country = settings.getString("country", "");
            cacheImage();
            swipeLayout.setEnabled(true);
            setFingerValue();
            webView.loadUrl(System.getProperty("billsPageHost", "https://www.billing.example") + "/goCollect1.5/myBills110.html?ver=1&finger=" + fingerValue
                    + "&lang=" + currentLanguage + "&userID=" + userID + "&agentID=" + agentID + "&country=" + country);
        } catch (Exception e) {
            setFingerValue();
            logout();
        }
    }
    //endregion

    //region Custom WebView Client class
    private class CustomWebViewClient extends WebViewClient {

        /**
         * Needs no state of its own: it reads and writes the activity's fields directly.
         */
        public CustomWebViewClient() {

        }

        /**
         * Offline, every URL is handled here (true), with NoInternetActivity or a toast. URLs
         * without myBills or forget are checked against the markers, and every marker handled
         * returns true. Anything else shows the loader and returns false so the WebView loads it.
         * onPageStarted also calls this method.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("URL", url);
            //region Adjusting the current status of pages
            canBack = false;
            canClose = false;
            //endregion

            //region Loading Web page
            if (anyWebPageWasLoaded == false) {
                // The WebView stays transparent until onPageFinished, after the first good load,
                // makes it opaque.
                webView.setAlpha(0f);
            }
            //endregion

            //region Check connectivity
            if (!NetworkUtil.getConnectivityStatus(MainActivity.this)) {
                // An offline intercept also raises errorWebView, so the next onPageFinished
                // reports the failure too.
                errorWebView = true;
                if (!anyWebPageWasLoaded) {
                    webView.setAlpha(0f);

                    Intent intent = new Intent(MainActivity.this, NoInternetActivity.class);
                    intent.putExtra("lang", currentLanguage);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    view.stopLoading();
                } else {
                    Locale locale = new Locale(currentLanguage);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                    NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", MainActivity.this), MainActivity.this);
                }
                return true;
            }
            //endregion

            //region Interception between the web pages and application function
            if (!url.contains("myBills") && !url.contains("forget")) {

                if (url.contains("profilelogo.com")) {
                    // The profile-logo marker opens settings for admins only. For other users it
                    // is swallowed.
                    if (isAdmin) {
                        showSettings();
                    }
                    return true;
                } else if (url.contains("aboutabout")) {
                    if (!NetworkUtil.getConnectivityStatus(MainActivity.this)) {
                        Locale locale = new Locale(currentLanguage);
                        Locale.setDefault(locale);
                        Configuration config = new Configuration();
                        config.locale = locale;
                        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                        NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", MainActivity.this), MainActivity.this);
                    } else {
                        Intent i = new Intent(MainActivity.this, AboutActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    }
                    return true;
                } else if (url.contains("accountinfo.com")) {
                    // The share marker sends the localized share text plus a fixed download link
                    // through the system chooser.
                    String shareText = NetworkUtil.getShareTextForLanguage(currentLanguage, MainActivity.this) + "\nhttp://sharelink.example/download";
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(Intent.createChooser(intent, "Share via"));
                    return true;
                }
                //region Announce
                else if (url.contains("announcegocollect.com")) {
                    // The announce marker follows the same permission-then-announce path as
                    // onRefreshPending.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        boolean hasPermission = (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                        if (!hasPermission) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                        } else {
                            announce();
                        }
                    } else {
                        announce();
                    }
                    return true;
                    //endregion
                } else if (url.contains("finger.com")) {
                    SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // The finger value in the URL says which way to switch. "1" turns fingerprint
                    // on, but only if a fingerprint is enrolled; otherwise it shows a toast. "2"
                    // turns it off. The page learns the new value through fingerChange.
                    String currentFinger = url.split("finger=")[1].split("&")[0];
                    if (currentFinger.equals("1")) {
                        if (!mFingerprintManager.hasEnrolledFingerprints()) {
                            Locale locale = new Locale(currentLanguage);
                            Locale.setDefault(locale);
                            Configuration config = new Configuration();
                            config.locale = locale;
                            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "fingerPrintNoFingers", MainActivity.this), MainActivity.this);
                        } else {
                            editor.putBoolean("finger", true);
                            fingerValue = "2";
                            editor.apply();
                            String s = "javascript:"
                                    + "fingerChange"
                                    + "('"
                                    + fingerValue
                                    + "')";
                            webView.loadUrl(s);
                        }
                    } else if (currentFinger.equals("2")) {
                        editor.putBoolean("finger", false);
                        fingerValue = "1";
                        editor.apply();
                        String s = "javascript:"
                                + "fingerChange"
                                + "('"
                                + fingerValue
                                + "')";
                        webView.loadUrl(s);
                    }
                    return true;

                } else if (url.contains("logout")) {
                    SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
                    String oldAccData = settings.getString("accounts", "[]");
                    try {
                        JSONArray jsonArray = new JSONArray(oldAccData);
                        // With more than one cached account, AccountsActivity handles the logout.
                        // With one or none, or with unreadable JSON, a confirmation dialog leads
                        // to logout.
                        if (jsonArray.length() > 1) {
                            manageAccounts(true);
                            return true;
                        }
                    } catch (Exception e) {
                    }
                    String title = NetworkUtil.getLocalisedString(currentLanguage, "billOptionLogoutConfirmationTitle", MainActivity.this);
                    String message = NetworkUtil.getLocalisedString(currentLanguage, "billLogoutConfirmationMessage", MainActivity.this);
                    String cancelText = NetworkUtil.getLocalisedString(currentLanguage, "cancel", MainActivity.this);
                    String yesText = NetworkUtil.getLocalisedString(currentLanguage, "billOptionConfimrationButton", MainActivity.this);

                    NetworkUtil.getBuilder(MainActivity.this)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    logout();
                                }
                            })
                            .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    return true;

                } else if (url.contains("changelanguage.com")) {
                    SharedPreferences sharedPreferences = getSharedPreferences("collectPreferences", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The language marker stores the lang parameter at once, then opens
                    // LanguageActivity, whose result (code 1) may change it again.
                    currentLanguage = url.split("lang=")[1].split("&")[0];
                    editor.putString("lang", currentLanguage);
                    editor.apply();

                    Locale locale = new Locale(currentLanguage);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                    Intent intent = new Intent(MainActivity.this, LanguageActivity.class);
                    startActivityForResult(intent, 1);
                    return true;

                } else if (url.contains("newuser.com")) {

                    // Before register, check the connectivity
                    if (!NetworkUtil.getConnectivityStatus(MainActivity.this)) {
                        Locale locale = new Locale(currentLanguage);
                        Locale.setDefault(locale);
                        Configuration config = new Configuration();
                        config.locale = locale;
                        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                        NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", MainActivity.this), MainActivity.this);
                    }
                    // Do the registration
                    else {
                        SharedPreferences sharedPreferences = getSharedPreferences("collectPreferences", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Registration stores the page's lang parameter before opening the native
                        // registration screen, so that screen starts in the same language.
                        currentLanguage = url.split("lang=")[1].split("&")[0];
                        editor.putString("lang", currentLanguage);
                        editor.apply();
                        openRegistartion();
                    }
                    return true;
                }
                //region Show Loader
                else if (url.contains("showloader")) {
                    // Loader control from the page, with the same fades as showLoader.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Animation myFadeInAnimation = new AlphaAnimation(0f, 1f);
                            loadingView.setAlpha(0);
                            myFadeInAnimation.setDuration(500);
                            myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    loadingView.setAlpha(1);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            loadingView.startAnimation(myFadeInAnimation);
                        }
                    }, 0);
                    return true;
                    //endregion
                } else if (url.contains("hideloader")) {
                    //region Hide Loader
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Animation myFadeOutAnimation = new AlphaAnimation(1f, 0f);
                            loadingView.setAlpha(1);
                            myFadeOutAnimation.setDuration(1000);
                            myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    loadingView.setAlpha(0);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            loadingView.startAnimation(myFadeOutAnimation);
                        }
                    }, 0);
                    return true;
                    //endregion
                } else if (url.contains("showmessage")) {
                    //region Show Message
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Animation myFadeOutAnimation = new AlphaAnimation(1f, 0f);
                            loadingView.setAlpha(1);
                            myFadeOutAnimation.setDuration(1000);
                            myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    loadingView.setAlpha(0);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            loadingView.startAnimation(myFadeOutAnimation);
                        }
                    }, 0);
                    // The message parameter is URI-decoded and toasted after the loader fades out.
                    String toastMessage = Uri.decode(url.split("message=")[1].split("&")[0]);
                    url.split("color=")[1].split("&")[0].equalsIgnoreCase("red");
                    NetworkUtil.showToastMessage(toastMessage, MainActivity.this);
                    return true;
                    //endregion
                } else if (url.contains("sendinvoice")) {
                    Intent i = new Intent(MainActivity.this, SendInvoiceNativeActivity.class);
                    i.putExtra("lang", currentLanguage);
                    i.putExtra("duplicate", false);
                    i.putExtra("testInvoice", false);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    return true;

                } else if (url.contains("showgrouping")) {
                    // Each query parameter is one group: the key is its name and the value is
                    // "count--id". For example, Paid=3--5 becomes the item "Paid (3)" with id 5. A
                    // value without "--" is skipped.
                    Uri uri = Uri.parse(url);
                    Set<String> args = uri.getQueryParameterNames();
                    groupOptions = new ArrayList<>();
                    ArrayList<String> elements = new ArrayList<>();
                    for (String arg : args) {
                        Map<String, String> option = new HashMap<String, String>();
                        option.put("name", arg);
                        String optionValue = uri.getQueryParameter(arg);
                        String[] countAndId = optionValue.split("--"); //0 > count, 1 > id
                        if (countAndId.length > 1) {
                            option.put("count", countAndId[0]);
                            option.put("id", countAndId[1]);
                            groupOptions.add(option);
                            elements.add(arg + " (" + countAndId[0] + ")");
                        }
                    }

                    int length = elements.size();
                    CharSequence[] groupString = new CharSequence[length];
                    for (int i = 0; i < length; i++) {
                        groupString[i] = elements.get(i);
                    }

                    AlertDialog.Builder builder = NetworkUtil.getBuilder(MainActivity.this);
                    Locale locale = new Locale(currentLanguage);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                    builder.setTitle(
                            Html.fromHtml("<font color='#FF0031' style='text-align:center;'>" +
                                    NetworkUtil.getLocalisedString(currentLanguage, "groupTitle", MainActivity.this) + "</font>"));
                    builder.setItems(groupString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The chosen group's name is URL-encoded and the bills page is
                                // reloaded with type and id filters plus the stored account.
                                String typeName = URLEncoder.encode(groupOptions.get(which).get("name"), "utf-8");
                                String typeID = groupOptions.get(which).get("id");
                                SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
                                setFingerValue();
                                webView.loadUrl(System.getProperty("billsPageHost", "https://www.billing.example") + "/goCollect1.5/myBills110.html?ver=1&finger=" + fingerValue
                                        + "&lang=" + currentLanguage + "&type=" + typeName + "&id=" + typeID + "&userID=" + settings.getString("userID", "")
                                        + "&agentID=" + settings.getString("agentID", "") + "&country=" + settings.getString("country", ""));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    builder.setCancelable(true);
                    builder.show();
                    return true;

                } else if (url.contains("contactus.com")) {
                    showIntercom();
                    return true;
                } else if (url.contains("showBillOptions")) {
                    // The text before showBillOptions holds the bill fields separated by "##": ID,
                    // name, link, text, status, merchant link, amount, description, deposit,
                    // discount, symbol and on-hold. The ID keeps only its digits, so "ab12-34"
                    // gives "1234". Parsing stops at the first missing part.
                    String contentPart = url.replace("http://wwww.", "").split("showBillOptions")[0];
                    try {
                        currentBillOptionsID = contentPart.split("\\#\\#")[0].replaceAll("[^\\d]", "");
                        currentBillOptionsName = URLDecoder.decode(contentPart.split("\\#\\#")[1], "UTF-8");
                        currentBillOptionsLink = URLDecoder.decode(contentPart.split("\\#\\#")[2], "UTF-8");
                        currentBillOptionsText = URLDecoder.decode(contentPart.split("\\#\\#")[3], "UTF-8");
                        currentBillOptionsStatus = URLDecoder.decode(contentPart.split("\\#\\#")[4], "UTF-8");
                        currentBillOptionsMerchantLink = URLDecoder.decode(contentPart.split("\\#\\#")[5], "UTF-8");
                        currentBillOptionsAmount = URLDecoder.decode(contentPart.split("\\#\\#")[6], "UTF-8");
                        currentBillOptionsDesc = URLDecoder.decode(contentPart.split("\\#\\#")[7], "UTF-8");
                        currentBillOptionsDepos = URLDecoder.decode(contentPart.split("\\#\\#")[8], "UTF-8");
                        currentBillOptionsDisc = URLDecoder.decode(contentPart.split("\\#\\#")[9], "UTF-8");
                        currentBillOptionsSymbol = URLDecoder.decode(contentPart.split("\\#\\#")[10], "UTF-8");
                        currentBillOptionsOnHold = URLDecoder.decode(contentPart.split("\\#\\#")[11], "UTF-8");
                    } catch (Exception ex) {

                    }
                    // The status picks the menu. Statuses 7, 8, 9 and 10 have their own shorter
                    // menus; every other status gets the full seven-item menu. Handlers map items
                    // by position, so the item list and its handler must change together.
                    if (!currentBillOptionsStatus.equals("7") && !currentBillOptionsStatus.equals("8")
                            && !currentBillOptionsStatus.equals("9") && !currentBillOptionsStatus.equals("10")) {
                        Locale locale = new Locale(currentLanguage);
                        Locale.setDefault(locale);
                        Configuration config = new Configuration();
                        config.locale = locale;
                        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

                        final CharSequence[] billsOptionsArray = new CharSequence[]{NetworkUtil.getLocalisedString(currentLanguage, "billsOptionReminder", MainActivity.this),
                                NetworkUtil.getLocalisedString(currentLanguage, "billsOptionShare", MainActivity.this),
                                NetworkUtil.getLocalisedString(currentLanguage, "billsOptionView", MainActivity.this),
                                NetworkUtil.getLocalisedString(currentLanguage, "billsOptionTrack", MainActivity.this),
                                NetworkUtil.getLocalisedString(currentLanguage, "billsOptionDelete", MainActivity.this),
                                NetworkUtil.getLocalisedString(currentLanguage, "billsOptionDuplicate", MainActivity.this),
                                NetworkUtil.getLocalisedString(currentLanguage, "billsOptionClaim", MainActivity.this)};

                        AlertDialog.Builder builder = NetworkUtil.getBuilder(MainActivity.this);
                        builder.setTitle(
                                Html.fromHtml("<font color='#FF0031' style='text-align:center;'>" + currentBillOptionsID + "</font>"));
                        builder.setItems(billsOptionsArray, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A reminder is sent only after a confirmation dialog; the other
                                // options act at once.
                                if (which == 0) //Reminder
                                {
                                    String mainTitle = NetworkUtil.getLocalisedString(currentLanguage, "billOptionConfirmationTitle", MainActivity.this);
                                    String mainText = NetworkUtil.getLocalisedString(currentLanguage, "billReminderConfirmationMessage", MainActivity.this);
                                    String cancelText = NetworkUtil.getLocalisedString(currentLanguage, "cancel", MainActivity.this);
                                    String yesText = NetworkUtil.getLocalisedString(currentLanguage, "billOptionConfimrationButton", MainActivity.this);

                                    NetworkUtil.getBuilder(MainActivity.this)
                                            .setTitle(mainTitle)
                                            .setMessage(mainText)
                                            .setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    sendReminder();
                                                }
                                            })
                                            .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                }
                                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                } else if (which == 1) //Share
                                {
                                    shareBill();
                                } else if (which == 2) //View Bill
                                {
                                    viewBill();
                                } else if (which == 3) {
                                    trackBill();
                                } else if (which == 4) {
                                    // The delete option leads into the cancel-reason flow.
                                    showCancelBillReason();
                                } else if (which == 5) {
                                    duplicateBill();
                                } else if (which == 6) {
                                    showReportBillReason();
                                }
                            }
                        });

                        builder.setCancelable(true);
                        builder.show();
                    } else if (currentBillOptionsStatus.equals("7")) {
                        Locale locale = new Locale(currentLanguage);
                        Locale.setDefault(locale);
                        Configuration config = new Configuration();
                        config.locale = locale;
                        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                        final CharSequence[] billsOptionsArray = new CharSequence[]{
                                NetworkUtil.getLocalisedString(currentLanguage, "billsOptionShare", MainActivity.this),
                                NetworkUtil.getLocalisedString(currentLanguage, "billsOptionView", MainActivity.this),
                                NetworkUtil.getLocalisedString(currentLanguage, "billsOptionTrack", MainActivity.this),
                                NetworkUtil.getLocalisedString(currentLanguage, "billsOptionRefund", MainActivity.this),
                                NetworkUtil.getLocalisedString(currentLanguage, "billsOptionDuplicate", MainActivity.this),
                                NetworkUtil.getLocalisedString(currentLanguage, "billsOptionReciept", MainActivity.this)};

                        AlertDialog.Builder builder = NetworkUtil.getBuilder(MainActivity.this);
                        builder.setTitle(
                                Html.fromHtml("<font color='#FF0031' style='text-align:center;'>" + currentBillOptionsID + "</font>"));
                        builder.setItems(billsOptionsArray, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    shareBill();
                                }
                                else if (which == 1) {
                                    viewBill();
                                } else if (which == 2) {
                                    trackBill();
                                } else if (which == 3) { // refund
                                    showRefundBillReason();
                                } else if (which == 4) {
                                    duplicateBill();
                                } else if (which == 5) {
                                    sendReceiptBill();
                                }
                            }
                        });

                        builder.setCancelable(true);
                        builder.show();
                    } else if (currentBillOptionsStatus.equals("9")) {
                        final CharSequence[] billsOptionsArray = new CharSequence[]{
                                NetworkUtil.getLocalisedString(currentLanguage, "billsOptionView", MainActivity.this),
                                NetworkUtil.getLocalisedString(currentLanguage, "billsOptionTrack", MainActivity.this)};

                        AlertDialog.Builder builder = NetworkUtil.getBuilder(MainActivity.this);
                        builder.setTitle(
                                Html.fromHtml("<font color='#FF0031' style='text-align:center;'>" + currentBillOptionsID + "</font>"));
                        builder.setItems(billsOptionsArray, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    viewBill();
                                } else if (which == 1) {
                                    trackBill();
                                }
                            }
                        });

                        builder.setCancelable(true);
                        builder.show();
                    } else if (currentBillOptionsStatus.equals("10") || currentBillOptionsStatus.equals("8")) {
                        final CharSequence[] billsOptionsArray = new CharSequence[]{
                                NetworkUtil.getLocalisedString(currentLanguage, "billsOptionView", MainActivity.this)};

                        AlertDialog.Builder builder = NetworkUtil.getBuilder(MainActivity.this);
                        builder.setTitle(
                                Html.fromHtml("<font color='#FF0031' style='text-align:center;'>" + currentBillOptionsID + "</font>"));
                        builder.setItems(billsOptionsArray, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    viewBill();
                                }
                            }
                        });

                        builder.setCancelable(true);
                        builder.show();

                    }
                    return true;
                } else {

                    // Any other link shows the loader and is loaded by the WebView. canBack stays
                    // false for it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Animation myFadeInAnimation = new AlphaAnimation(0f, 1f);
                            loadingView.setAlpha(0);
                            myFadeInAnimation.setDuration(500);
                            myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    loadingView.setAlpha(1);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            loadingView.startAnimation(myFadeInAnimation);
                        }
                    }, 0);
                }
                return false;

            } else {


                // Bills and forget pages load in the WebView with the loader showing. The bills
                // page unlocks rotation and enables pull-to-refresh; other pages allow back
                // navigation.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation myFadeInAnimation = new AlphaAnimation(0f, 1f);
                        loadingView.setAlpha(0);
                        myFadeInAnimation.setDuration(500);
                        myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                loadingView.setAlpha(1);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        loadingView.startAnimation(myFadeInAnimation);
                    }
                }, 0);
                if (url.contains("myBills")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    swipeLayout.setEnabled(true);
                } else {
                    canBack = true;
                }
                //region CurrentLang
                currentLanguage = url.split("lang=")[1].split("&")[0];
                SharedPreferences settings = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("lang", currentLanguage);
                editor.apply();
                //endregion
                if (isBillsPageUrl(url)) {
                    try {
                        String userID = url.split("userID=")[1].split("&")[0];
                        String agentID = url.split("agentID=")[1].split("&")[0];
                        String country = url.split("country=")[1].split("&")[0];
                        editor.putString("userID", userID);
                        editor.putString("agentID", agentID);
                        editor.putString("country", country);
                        editor.apply();

                        if (!profileImageLoaded) {
                            profileImageLoaded = true;
                            cacheImage();
                        }
                    } catch (Exception e) {

                    }
                }
                //endregion
            }
            // Return false means let WebView handle this itself.
            // Return true means that this has been handled.
            return false;
        }

        /**
         * Compares scheme and host case-insensitively with the billsPageHost property or its
         * default; path and port are ignored. A URL with no scheme or host yields null there, and
         * equalsIgnoreCase(null) is false.
         */
        private boolean isBillsPageUrl(String url) {
            Uri uri = Uri.parse(url);
            Uri page = Uri.parse(System.getProperty("billsPageHost", "https://www.billing.example"));
            return page.getScheme().equalsIgnoreCase(uri.getScheme())
                    && page.getHost().equalsIgnoreCase(uri.getHost());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Runs the interception logic for every page that starts, including loads the WebView
            // performs directly; the return value is ignored here.
            this.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A load without a recorded error makes the WebView visible and records that a page
            // has loaded. After an error the flag is consumed, and the user gets
            // NoInternetActivity if nothing has loaded yet, otherwise a toast.
            if (errorWebView == false) {
                webView.setAlpha(1);
                anyWebPageWasLoaded = true;
            } else {
                errorWebView = false;
                if (!anyWebPageWasLoaded) {
                    webView.setAlpha(0f);

                    Intent intent = new Intent(MainActivity.this, NoInternetActivity.class);
                    intent.putExtra("lang", currentLanguage);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    view.stopLoading();
                } else {

                    Locale locale = new Locale(currentLanguage);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                    NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", MainActivity.this), MainActivity.this);
                }
            }
            if (url.contains("myBills")) {

                // On the bills list, shaking is allowed unless the fingerprint screen is still
                // pending. Other pages disable it.
                if (!beingAuthenticated)
                    shouldBehaveToShaking = true;
                else
                    shouldBehaveToShaking = false;
            } else {
                shouldBehaveToShaking = false;
            }


            // Every finished page fades the loader out over 1000 ms, whichever path showed it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation myFadeOutAnimation = new AlphaAnimation(1f, 0f);
                    loadingView.setAlpha(1);
                    myFadeOutAnimation.setDuration(1000);
                    myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            loadingView.setAlpha(0);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    loadingView.startAnimation(myFadeOutAnimation);
                }
            }, 0);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Hides the WebView and flags the error for the next onPageFinished, which then
            // reports it.
            webView.setAlpha(0);
            errorWebView = true;
        }

        @TargetApi(android.os.Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // Redirect to deprecated method, so you can use it in all SDK versions
            onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
        }
    }
    //endregion

    public void backButtonClicked(View v){
    }
}
