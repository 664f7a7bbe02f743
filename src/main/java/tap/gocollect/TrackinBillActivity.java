/*
 * Shows the action history of one bill and lets the user send a reminder for it or share its text.
 * onCreate reads the bill and user details from the launching Intent, wires the views in
 * defineUIElements, then calls trackIt. trackIt posts a JSON request and, on success, stores the
 * returned BillActions array and hands it to refreshTable, which fills the list through
 * TrackingCustomAdapter. Pulling down re-runs trackIt after a connectivity check, and the reminder
 * button asks for confirmation in a dialog before sendReminder posts a form request. loadingView
 * is the shared overlay whose alpha the request callbacks fade in and out; it starts hidden.
 */
package tap.gocollect;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tap.gocollect.Helpers.SharedPreferences;

public class TrackinBillActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    //************ Member variables ************//
    private String billID;
    /**
     * Shown as the header title by defineUIElements.
     */
    private String billName;
    /**
     * Plain text passed unchanged to the share chooser in shareClicked.
     */
    private String billShareText;
    private String userID;
    private String agentID;
    /**
     * Numeric status code kept as a string; defineUIElements parses it to decide whether the share
     * layout stays visible.
     */
    private String billStatus;
    /**
     * Language code from the Intent. "ar" selects the Arabic alignment, fonts and padding, and the
     * code is sent upper-cased in trackIt's body and headers.
     */
    protected String currentLanguage;
    /**
     * Latest BillActions array from GetBillHistory. It is assigned only when the response Code is
     * 0, and refreshTable reads it.
     */
    private JSONArray trackingStatusesArray;

    //************ UI components ************//
    protected ListView trackListView;
    protected TextView headerTextView;
    protected TextView billIDTextView;
    protected ProgressBar loadingBar;
    protected RelativeLayout loadingView;
    protected SwipeRefreshLayout swipeLayout;
    private Button sendButton;
    private ImageButton arabicShareButton;

    //************ Activity functions ************//

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //************ Create the activity ************//
        super.onCreate(savedInstanceState);

        //************ Show this activity full screen ************//
        makeTheAppFullScreen();

        //************ Load the layout from xml ************//
        setContentView(R.layout.tracking_activity);

        //************ Read the bill details from the intent extras ************//
        billID = getIntent().getExtras().getString("billID");
        // getExtras() must be non-null, and lang and billStatus must be present, because
        // defineUIElements dereferences currentLanguage and parses billStatus without a guard.
        // Other missing keys simply arrive as null.
        billName = getIntent().getExtras().getString("billName");
        billShareText = getIntent().getExtras().getString("billShareText");
        userID = getIntent().getExtras().getString("userID");
        agentID = getIntent().getExtras().getString("agentID");
        billStatus = getIntent().getExtras().getString("billStatus");
        currentLanguage = getIntent().getExtras().getString("lang");

        //************ Define UI elements ************//
        defineUIElements();

        //************ Track the bill ************//
        trackIt();
    }

    //************ Tracking functions ************//

    private void trackIt() {
        // JSON building, request setup and queueing all sit inside one try. An exception, for
        // example from a null currentLanguage, ends the call with no request sent and no message
        // shown.
        try {
            //************ Build the request body ************//
            JSONObject params = new JSONObject();
            params.put("UserID", userID);
            params.put("AgentID", agentID);
            // Upper-cased, so "ar" is sent as "AR". The same value is repeated in the request
            // headers below.
            params.put("LangCode", currentLanguage.toUpperCase());
            params.put("APPVersion", NetworkUtil.appversion);
            params.put("AppLicenseCode", SharedPreferences.getInstance().getApplicationLicenseCode());
            params.put("InvoiceNo", billID);

            //************ Set the URL ************//
            String url = SharedPreferences.getInstance().getBaseURL() + "/Bills/GetBillHistory";

            //************ Prepare and send a JSONObject Request************//
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    //************ Hide the loading screen ************//
                    new Handler().postDelayed(new Runnable() {
                        // Posted through a Handler with zero delay, so the fade runs on this
                        // thread's looper just after the response callback returns.
                        public void run() {
                            Animation fadeOut = new AlphaAnimation(1, 0);  // AlphaAnimation object
                            // Alpha is forced to 1 first, so the fade always starts from a fully
                            // shown overlay even if it was already hidden.
                            loadingView.setAlpha(1.0f);
                            fadeOut.setDuration(500);
                            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationEnd(Animation animation) {
                                    // An AlphaAnimation only changes how the view is drawn, not
                                    // its alpha property. Setting alpha to 0 here keeps the
                                    // overlay hidden once the animation ends; otherwise it would
                                    // reappear.
                                    loadingView.setAlpha(0.0f);
                                }

                                public void onAnimationRepeat(Animation animation) {
                                }

                                public void onAnimationStart(Animation animation) {
                                }
                            });
                            loadingView.startAnimation(fadeOut);
                        }
                    }, 0);

                    //************ Obtain fields from the response JSONObject************//
                    String message = null;
                    int code = -1;
                    try {
                        // Expected shape: a "Response" object with "Message" and "Code", plus a
                        // "BillActions" array. Code 0 loads the list. Any other code shows Message
                        // as a toast and leaves the list as it was.
                        message = response.getJSONObject("Response").getString("Message");
                        code = response.getJSONObject("Response").getInt("Code");
                        if (code == 0) {
                            trackingStatusesArray = response.getJSONArray("BillActions");
                            refreshTable();
                        } else {
                            //************ Alert the user about the error************//
                            NetworkUtil.showToastMessage(message, TrackinBillActivity.this);
                        }
                    } catch (Throwable t) {
                        // A missing key or wrong type ends up here. The overlay has already been
                        // queued to hide, and the list keeps its previous content.
                        t.getMessage();
                    }
                }
            }, new Response.ErrorListener() {
                // Network and HTTP errors only fade out the overlay; no message is shown to the
                // user.
                @Override
                public void onErrorResponse(VolleyError error) {
                    //************ Hide the loading screen ************//
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Animation fadeOut = new AlphaAnimation(1, 0);  // AlphaAnimation object
                            loadingView.setAlpha(1.0f);
                            fadeOut.setDuration(500);
                            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationEnd(Animation animation) {
                                    loadingView.setAlpha(0.0f);
                                }

                                public void onAnimationRepeat(Animation animation) {
                                }

                                public void onAnimationStart(Animation animation) {
                                }
                            });
                            loadingView.startAnimation(fadeOut);
                        }
                    }, 0);
                }
            }) {
                // Headers repeat the language, app version and license code that are also in the
                // JSON body. Content-Type declares the body as UTF-8 JSON.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    headers.put("LangCode", currentLanguage.toUpperCase());
                    headers.put("APPVersion", NetworkUtil.appversion);
                    headers.put("AppLicenseCode", SharedPreferences.getInstance().getApplicationLicenseCode());
                    return headers;
                }
            };
            //************ Send the request************//
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            // Volley.newRequestQueue creates and starts a new queue on every call. Volley delivers
            // the listeners on the main thread, so they can touch the views directly.
            requestQueue.add(jsonObjectRequest);
        } catch (Exception e) {

        }
    }

    /**
     * Copies trackingStatusesArray into a plain array because TrackingCustomAdapter is backed by
     * JSONObject[]; a three-item BillActions array gives three rows. The method is only called
     * after the array has been assigned, and each refresh replaces the old adapter with a new one.
     */
    private void refreshTable() {
        try {
            JSONObject[] trackingJSONObjects = new JSONObject[trackingStatusesArray.length()];
            for (int i = 0; i < trackingStatusesArray.length(); i++) {
                // If an element is not a JSON object, getJSONObject throws. The catch below
                // absorbs it, so the list keeps its old adapter.
                trackingJSONObjects[i] = trackingStatusesArray.getJSONObject(i);
            }

            //************ Set the default locale to the current language ************//
            Locale locale = new Locale(this.currentLanguage);
            // Locale.setDefault changes the default locale for the whole process, not just this
            // screen.
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;

            // The language is passed along so the adapter can pick the Arabic or English row
            // layout.
            TrackingCustomAdapter trackingCustomAdapter = new TrackingCustomAdapter(this, trackingJSONObjects, this.currentLanguage);
            trackListView.setAdapter(trackingCustomAdapter);
        } catch (Exception e) {

        }
    }

    //************ UI Sync functions ************//

    private void makeTheAppFullScreen() {
        //************ Hide title bar ************//
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //************ Hide action bar ************//
        getSupportActionBar().hide();
    }

    //************ Main UI elements definer ************//

    protected void defineUIElements() {

        //************ Find UI components and configure them ************//

        trackListView = findViewById(R.id.trackingList);
        headerTextView = findViewById(R.id.headerButton);
        billIDTextView = findViewById(R.id.billIDTextView);

        // The header shows billName as given, and billID gets a fixed "Bill " prefix.
        headerTextView.setText(billName);
        Typeface headerTypeface = Typeface.createFromAsset(this.getAssets(),
                "fonts/neue-helvetica-arabic-55-roman-arabic.ttf");
        headerTextView.setTypeface(headerTypeface);
        billIDTextView.setText("Bill " + billID);
        Typeface typeFace = Typeface.createFromAsset(this.getAssets(),
                "fonts/neue-helvetica-arabic-55-roman-arabic.ttf");
        billIDTextView.setTypeface(typeFace);

        //************ Switch bill ID text alignment according to language************//
        if (this.currentLanguage.equalsIgnoreCase("ar")) {
            // This check ignores case, but the button setup below uses equals. So "AR" aligns the
            // ID to the end yet takes the non-Arabic font and padding branch.
            billIDTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }

        //************ Set the color of the progress bar ************//
        loadingBar = findViewById(R.id.loadingBar);
        // MULTIPLY tints the indeterminate spinner drawable with the given color.
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff0031"), PorterDuff.Mode.MULTIPLY);

        //************ Declare and hide a view with a loading animation ************//
        loadingView = findViewById(R.id.loadingView);
        // The overlay starts transparent. trackIt's callbacks fade it from 1 to 0, and
        // sendReminder fades it from 0 to 1.
        loadingView.setAlpha(0.0f);

        //************ Find and set on refresh listener for the swipe layout component ************//
        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setEnabled(true);
        // This activity is the refresh listener, so a pull-down gesture calls onRefresh.
        swipeLayout.setOnRefreshListener(this);


        //************ Find the send reminder button and configure it************//
        sendButton = findViewById(R.id.nextButton);
        arabicShareButton = findViewById(R.id.arabicShareButton);

        Typeface typeface;
        if (this.currentLanguage.equals("ar")) {
            typeface = Typeface.createFromAsset(this.getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
            // Converts dp to px with rounding. At density 2.0, -10 dp gives -20 + 0.5 = -19.5, and
            // the int cast truncates toward zero to -19. A negative top padding moves the label
            // upward.
            int padding_in_px = (int) (-10 * getResources().getDisplayMetrics().density + 0.5f);
            sendButton.setPadding(0, padding_in_px, 0, 0);
            // The share button is hidden in both language branches.
            arabicShareButton.setVisibility(View.GONE);
        } else {
            // Same conversion with -5 dp: at density 3.0 this gives -15 + 0.5 = -14.5, which
            // truncates to -14.
            int padding_in_px = (int) (-5 * getResources().getDisplayMetrics().density + 0.5f);
            typeface = Typeface.createFromAsset(this.getAssets(), "fonts/HelveticaNeue-Light.otf");
            sendButton.setPadding(0, padding_in_px, 0, 0);
            arabicShareButton.setVisibility(View.GONE);
        }

        // Looks up the button title by key for the current language; the dialog texts below are
        // looked up the same way.
        String buttonTitle = NetworkUtil.getLocalisedString(currentLanguage, "billsOptionReminder", this);
        //************ Set send reminder button properties ************//
        sendButton.setText(buttonTitle);
        sendButton.setTypeface(typeface);
        // Each click first resets the button padding, then asks for confirmation. In Arabic the
        // padding is 40 dp left and -10 dp top; otherwise it is -40 dp left and -5 dp top.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String alertTitle = NetworkUtil.getLocalisedString(currentLanguage, "billOptionConfirmationTitle", TrackinBillActivity.this);
                String message = NetworkUtil.getLocalisedString(currentLanguage, "billReminderConfirmationMessage", TrackinBillActivity.this);
                String cancelButton = NetworkUtil.getLocalisedString(currentLanguage, "cancel", TrackinBillActivity.this);
                String confirmButton = NetworkUtil.getLocalisedString(currentLanguage, "billOptionConfimrationButton", TrackinBillActivity.this);

                //************ Alter buttons paddings according to the language************//
                if (currentLanguage.equals("ar")) {
                    // At density 2.0, 40 dp gives 80 + 0.5 = 80.5, stored as 80 px of left
                    // padding.
                    int padding_in_px = (int) (40 * getResources().getDisplayMetrics().density + 0.5f);
                    int padding_in_px1 = (int) (-10 * getResources().getDisplayMetrics().density + 0.5f);
                    sendButton.setPadding(padding_in_px, padding_in_px1, 0, 0);
                    arabicShareButton.setVisibility(View.GONE);
                } else {
                    int padding_in_px = (int) (-40 * getResources().getDisplayMetrics().density + 0.5f);
                    int padding_in_px1 = (int) (-5 * getResources().getDisplayMetrics().density + 0.5f);
                    sendButton.setPadding(padding_in_px, padding_in_px1, 0, 0);
                    arabicShareButton.setVisibility(View.GONE);
                }

                //************ Send reminder ************//
                new AlertDialog.Builder(TrackinBillActivity.this)
                        .setTitle(alertTitle)
                        .setMessage(message)
                        .setPositiveButton(confirmButton, new DialogInterface.OnClickListener() {
                            // Only the positive button calls sendReminder.
                            public void onClick(DialogInterface dialog, int which) {
                                sendReminder();
                            }
                        })
                        .setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                            // The negative button does nothing beyond letting the dialog close.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });

        // billStatus must be a decimal integer string, or parseInt throws and onCreate fails. A
        // status above 6, such as 7, removes the share layout; 6 or below keeps it.
        if (Integer.parseInt(billStatus) > 6) {
            findViewById(R.id.shareLayout).setVisibility(View.GONE);
        }
    }

    //************ Pull to refresh listener ************//

    @Override
    public void onRefresh() {

        //************ Check internet access ************//
        if (!NetworkUtil.getConnectivityStatus(this)) {

            //************ Set the default locale to the current language ************//
            Locale locale = new Locale(this.currentLanguage);
            // Sets the process-wide default locale before the toast text is looked up.
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;

            // Offline: shows the localized no-internet toast and stops the spinner at once; no
            // request is made.
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", this), this);
            swipeLayout.setRefreshing(false);
        } else {

            // Online: after 500 ms the spinner stops and trackIt reloads. The list changes later,
            // when the response arrives.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    swipeLayout.setRefreshing(false);
                    trackIt();
                }
            }, 500);
        }
    }

    //************ Reminder sending functions ************//

    private void sendReminder() {

        //************ Reveal the loading screen ************//
        new Handler().postDelayed(new Runnable() {
            // The reverse of the fade-outs: alpha is forced to 0, animated to 1 over 500 ms, then
            // set to 1 at the end. The overlay then stays shown until a response callback fades it
            // out.
            public void run() {
                Animation fadeIn = new AlphaAnimation(0, 1);  // AlphaAnimation object
                loadingView.setAlpha(0.0f);
                fadeIn.setDuration(500);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        loadingView.setAlpha(1.0f);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });
                loadingView.startAnimation(fadeIn);
            }
        }, 0);

        //************ Start send reminder process ************//
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = SharedPreferences.getInstance().getBaseURL() + "/Bills/RemindBill";
        // Sent as a form POST through StringRequest. getParams supplies the fields, and the reply
        // string is parsed by hand below.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        //************ Hide the loading screen ************//
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Animation fadeOut = new AlphaAnimation(1, 0);  // AlphaAnimation object
                                loadingView.setAlpha(1.0f);
                                fadeOut.setDuration(500);
                                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                    public void onAnimationEnd(Animation animation) {
                                        loadingView.setAlpha(0.0f);
                                    }

                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    public void onAnimationStart(Animation animation) {
                                    }
                                });
                                loadingView.startAnimation(fadeOut);
                            }
                        }, 0);

                        //************ Process the response ************//

                        String message = null;
                        try {
                            // Shows Response.Message whatever the Code is, so both success and
                            // refusal appear as a toast. A body that is not JSON, or that lacks
                            // these keys, shows nothing.
                            JSONObject responseJSONObject = new JSONObject(response);
                            message = responseJSONObject.getJSONObject("Response").getString("Message");
                            NetworkUtil.showToastMessage(message, TrackinBillActivity.this);
                        } catch (Throwable t) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    // On a network or HTTP error the overlay hides and no message is shown.
                    @Override
                    public void onErrorResponse(final VolleyError error) {

                        //************ Hide the loading screen ************//
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Animation fadeOut = new AlphaAnimation(1, 0);  // AlphaAnimation object
                                loadingView.setAlpha(1.0f);
                                fadeOut.setDuration(500);
                                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                    public void onAnimationEnd(Animation animation) {
                                        loadingView.setAlpha(0.0f);
                                    }

                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    public void onAnimationStart(Animation animation) {
                                    }
                                });
                                loadingView.startAnimation(fadeOut);
                            }
                        }, 0);
                    }
                }
        ) {
            // No Content-Type is set here, so StringRequest's default form-urlencoded body type
            // applies to the getParams fields.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("LangCode", currentLanguage.toUpperCase());
                headers.put("APPVersion", NetworkUtil.appversion);
                headers.put("AppLicenseCode", SharedPreferences.getInstance().getApplicationLicenseCode());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("UserID", userID);
                params.put("AgentID", agentID);
                params.put("InvoiceNo", billID);
                // LangCode is sent here exactly as given, while the header carries it upper-cased.
                params.put("LangCode", currentLanguage);
                params.put("APPVersion", NetworkUtil.appversion);
                params.put("AppLicenseCode", SharedPreferences.getInstance().getApplicationLicenseCode());
                return params;
            }
        };

        //************ Add the send request to the send requests queue for processing ************//
        queue.add(postRequest);
    }

    /**
     * The View parameter is not read. The method sends billShareText as plain text through a
     * system chooser titled "Share via".
     */
    public void shareClicked(View v){
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, this.billShareText);
        startActivity(Intent.createChooser(share, "Share via"));
    }
}
