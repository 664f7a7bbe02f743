/*
 * Shows a server-rendered preview of a bill before it is sent, and lets the user change the bill's
 * language. onCreate reads the bill JSON and optional test-business fields from the launching
 * intent, picks the invoice language, builds the UI, and then calls sendBillReviewRequest. That
 * method POSTs the bill to the review endpoint and loads the returned HTML into the WebView.
 * Choosing a language goes through LanguageActivity and onActivityResult, which asks whether to
 * save the choice as the default and then repeats the request. nextButtonClicked stamps the final
 * language on the bill and returns it to the caller as the activity result.
 */
package tap.gocollect;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tap.gocollect.AuthFlow.LanguageActivity;
import tap.gocollect.Helpers.SharedPreferences;

public class BillReviewActivity extends AppCompatActivity {

    /**
     * Full-screen overlay and spinner shown while a review request or page load is in progress;
     * the show and hide methods fade only the overlay's alpha.
     */
    protected RelativeLayout loadingView;
    protected ProgressBar loadingBar;

    private Button sendButton;
    private WebView reviewBillWebView;

    /**
     * Raw bill JSON from the intent, kept so each review request can re-parse it from scratch.
     */
    private String toBeSentBillString;
    /**
     * Parsed bill from the latest review request; nextButtonClicked serialises this object back to
     * the caller.
     */
    private JSONObject toBeSentBill;

    /**
     * Language code stamped on the bill as BillLangCode and sent as the LangCode header; it
     * changes when the user picks another bill language.
     */
    private String invoiceLanguage;

    /**
     * Business details from the intent, used only when testInvoice is true; each defaults to an
     * empty string when its extra is absent.
     */
    private String testBusName;
    private String testInstagram;
    private String testSectorId;
    private String testInstagramURL;
    private boolean testInvoice;


    private ImageButton englishBillLangButton;
    private ImageButton arabicBillLangButton;



    /**
     * App UI language, used for fonts, localised strings and the locale set before dialogs and
     * toasts.
     */
    protected String currentLanguage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features can only be requested before
        // content is added.
        makeTheAppFullScreen();
        setContentView(R.layout.bill_review_activity);

        // Assumes the activity was started with extras; getExtras() returning null would throw
        // here.
        toBeSentBillString = getIntent().getExtras().getString("toBeSentBill");


        testInvoice=getIntent().getExtras().getBoolean("testInvoice",false);
        testBusName=getIntent().getExtras().getString("busName","");
        testInstagram=getIntent().getExtras().getString("busInstagram","");
        testSectorId=getIntent().getExtras().getString("busSector","");
        testInstagramURL=getIntent().getExtras().getString("busLogo","");


        // The field is still null on a fresh instance, so this always reads the UI language from
        // preferences.
        if (currentLanguage == null) {
            currentLanguage = getCurrentLanguage();
        }




        // Falls back to the UI language if the stored bill language cannot be read.
        try {
            invoiceLanguage = SharedPreferences.getInstance().getBillLanguage();
        } catch (Exception ex) {
            invoiceLanguage = currentLanguage;
        }




        // The UI must be built first, because the request's callbacks use loadingView and
        // reviewBillWebView.
        initUI();
        sendBillReviewRequest(invoiceLanguage);
    }


    /**
     * Builds the review payload for the given language and POSTs it; on success the HTML preview
     * replaces the WebView content, and on either success or error the loader fades out.
     */
    private void sendBillReviewRequest(final String selectedBillLanguage){

        try {
            // Re-parsing the original string means fields added by an earlier call, such as the
            // test-invoice ones, are rebuilt rather than carried over.
            toBeSentBill = new JSONObject(toBeSentBillString);

            System.out.println("toBeSentBill in bill review" + toBeSentBill);

            // For example, "en" is sent as "EN".
            toBeSentBill.put("BillLangCode", selectedBillLanguage.toUpperCase());
        } catch (Exception e) {
            // A parse failure ends the call silently: no loader is shown and no request is made.
            return;
        }

        String base = SharedPreferences.getInstance().getBaseURL();

        String url =base +"/Bills/BillReview";
        System.out.println(" this bill review url : "+url);
        // A test invoice copies the user's own name, phone and email into the merchant fields and
        // attaches the business details from the intent. If any source key is missing, get throws,
        // and the puts after it are skipped.
        if(testInvoice) {
            try {
                toBeSentBill.put("InvoiceNumber","");
                toBeSentBill.put("MerchantFName", toBeSentBill.get("FirstName"));
                toBeSentBill.put("MerchantLName", toBeSentBill.get("LastName"));

                toBeSentBill.put("MerchantMobNumber", toBeSentBill.get("PhoneNumber"));
                toBeSentBill.put("MerchantEmail", toBeSentBill.get("Email"));

                toBeSentBill.put("BusinessName", testBusName);
                toBeSentBill.put("BusinessSectorID", testSectorId);
                toBeSentBill.put("BusinessLogoURL", testInstagramURL);
                toBeSentBill.put("BusinessInstagramProfile", testInstagram);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.d("SDSD", toBeSentBill.toString());

        // Fades the overlay in; both response listeners below fade it out again.
        showLoader();
        // Initialize a new JsonObjectRequest instance
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                toBeSentBill,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Same fade-out as hideLoader, written inline; a zero-delay post runs it
                        // on the next pass of the main thread's queue.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {


                                Animation a = new AlphaAnimation(1.00f, 0.00f); // 0.00 is completely transparent


                                // The overlay is forced fully opaque before fading, and it is set
                                // to transparent when the animation ends so it stays hidden
                                // afterwards.
                                loadingView.setAlpha(1.00f);
                                a.setDuration(500);

                                // Set a listener to the animation and configure onAnimationEnd
                                a.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        loadingView.setAlpha(0.00f);
                                    }

                                    @Override
                                    public void onAnimationStart(Animation animation) {}

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {}
                                });

                                loadingView.startAnimation(a);

                            }
                        }, 0);



                        try {
                            // The response is expected to carry the rendered bill under the key
                            // "html"; if it is missing, getString throws and the WebView keeps its
                            // previous page.
                            String htmlBILLString = response.getString("html");
                            // A null base URL loads the HTML inline with no origin for relative
                            // links.
                            reviewBillWebView.loadDataWithBaseURL(null, htmlBILLString, "text/html; charset=utf-8", "UTF-8", null);

                        } catch (Throwable tx) {
                            Log.d("error: ", tx.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On error the overlay only fades out; the WebView keeps whatever it
                        // showed before.
                        Log.d("ERROR", "Error: " + error.getMessage());

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {


                                Animation a = new AlphaAnimation(1.00f, 0.00f); // 0.00 is completely transparent




                                loadingView.setAlpha(1.00f);
                                a.setDuration(500);

                                // Set a listener to the animation and configure onAnimationEnd
                                a.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        loadingView.setAlpha(0.00f);
                                    }

                                    @Override
                                    public void onAnimationStart(Animation animation) {}

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {}
                                });

                                loadingView.startAnimation(a);

                            }
                        }, 0);
                    }
                }
        ) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are built when Volley sends the request, so the license code is read
                // from preferences at that moment.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                // The header carries the same upper-cased language as the BillLangCode field in
                // the body.
                headers.put("LangCode", selectedBillLanguage.toUpperCase());
                headers.put("APPVersion", NetworkUtil.appversion);
                String licCode = SharedPreferences.getInstance().getApplicationLicenseCode();
                headers.put("AppLicenseCode", licCode);

                return headers;
            }
        };

// Add JsonObjectRequest to the RequestQueue
        Volley.newRequestQueue(BillReviewActivity.this).add(jsonObjectRequest);

    }

    /**
     * Reads the UI language stored in the app's preferences wrapper.
     */
    private String getCurrentLanguage() {
        return SharedPreferences.getInstance().getLanguage();
    }

    private void initUI() {
        // Configures the preview WebView, the send button, the language buttons and the loader
        // overlay; onCreate calls it before the first review request.
        reviewBillWebView=findViewById(R.id.reviewBillWebView);
        // Setting webview properties
        reviewBillWebView.getSettings().setJavaScriptEnabled(true);
        reviewBillWebView.getSettings().setLoadWithOverviewMode(true);
        reviewBillWebView.getSettings().setUseWideViewPort(true);
        reviewBillWebView.getSettings().setBuiltInZoomControls(true);
        reviewBillWebView.getSettings().setDisplayZoomControls(false);


        // Skipping the cache makes each load fetch fresh content.
        reviewBillWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        reviewBillWebView.setWebChromeClient(new WebChromeClient());

        // Stop local links and redirects from opening in browser instead of WebView
        reviewBillWebView.setWebViewClient(new CustomWebViewClient());

        // Fixed user-agent string sent with WebView requests.
        reviewBillWebView.getSettings().setUserAgentString("mobile-version-an");
        // With overview mode and wide viewport, a scale of 1 lets the page fit the screen width.
        reviewBillWebView.setInitialScale(1);


        //Send button
        sendButton=findViewById(R.id.nextButton);

        //language buttons
        arabicBillLangButton = findViewById(R.id.arabicBillLangButton);
        englishBillLangButton = findViewById(R.id.englishBillLangButton);

        final Typeface sendButtonTypeFace;
        // Arabic gets an Arabic font and a larger upward offset for the button text. In both
        // branches the Arabic-id button is hidden and the English-id button remains as the single
        // language control.
        if (currentLanguage.equals("ar")) {
            sendButtonTypeFace = Typeface.createFromAsset(getAssets(),"fonts/neue-helvetica-arabic-45-light-arabic.ttf");
            // Converts dp to px with rounding before the int cast; at density 2.0, -10 gives
            // -19.5, which truncates to -19.
            int pad = (int) (-10 * getResources().getDisplayMetrics().density + 0.5f);
            sendButton.setPadding(0,pad,0,0);

            arabicBillLangButton.setVisibility(View.GONE);

        }else{
            sendButtonTypeFace = Typeface.createFromAsset(getAssets(),"fonts/HelveticaNeue-Light.otf");
            int pad = (int) (-5 * getResources().getDisplayMetrics().density + 0.5f);
            sendButton.setPadding(0,pad,0,0);


            arabicBillLangButton.setVisibility(View.GONE);

        }

        // Button title comes from the localised string table for the current UI language.
        String nextButtonTitle = NetworkUtil.getLocalisedString(currentLanguage, "confirmationNextButtonTitle", this);
        sendButton.setText(nextButtonTitle);
        sendButton.setTypeface(sendButtonTypeFace);


        loadingBar = findViewById(R.id.loadingBar);


        loadingBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff0031"), PorterDuff.Mode.MULTIPLY);

        loadingView = findViewById(R.id.loadingView);

        // The overlay starts invisible until showLoader fades it in.
        loadingView.setAlpha(0.00f);


        // The flag drawable stored with the bill-language preference; onActivityResult replaces it
        // when the user picks another language.
        int billLanguageFlag = SharedPreferences.getInstance().getBillLanguageFlagResource();

        arabicBillLangButton.setBackgroundResource(billLanguageFlag);
        englishBillLangButton.setBackgroundResource(billLanguageFlag);

    }


    /**
     * Hides both the window title and the AppCompat action bar.
     */
    private void makeTheAppFullScreen() {
        // Configuring the Full Screen Display and requesting no title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getSupportActionBar().hide();
    }




    /**
     * Shows a one-time hint pointing at the language button; it is posted to the UI thread because
     * onPageFinished calls it from the WebView client.
     */
    private void showTutorial() {



        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                currentLanguage.equals("ar");

                // Anchors the hint to the English-id button, the one left visible by initUI.
                Tutorial.create(BillReviewActivity.this, findViewById(R.id.englishBillLangButton), NetworkUtil.getLocalisedString(currentLanguage, "showReviewTutorial", BillReviewActivity.this), "", true, true, new Tutorial.TutorialListener() {
                    @Override
                    public void done() {
                        // Finishing the tutorial opens the language picker directly.
                        billLangClicked(null);
                    }

                    @Override
                    public void cancel() {

                    }
                });
            }
        });
    }



    /**
     * Fades the overlay from opaque to transparent over 500 ms; the zero-delay post defers it to
     * the next pass of the main thread's queue.
     */
    private void hideLoader() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {


                Animation a = new AlphaAnimation(1.00f, 0.00f); // 0.00 is completely transparent




                loadingView.setAlpha(1.00f);
                a.setDuration(500);

                // Set a listener to the animation and configure onAnimationEnd
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Sets the end state on the view itself, because the animation does not
                        // keep its final value after it ends.
                        loadingView.setAlpha(0.00f);
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });

                loadingView.startAnimation(a);


            }
        }, 0);
    }


    /**
     * Mirror of hideLoader: fades the overlay from transparent to opaque over 500 ms.
     */
    private void showLoader() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {


                Animation a = new AlphaAnimation(0.00f, 1.00f); // 0.00 is completely transparent




                loadingView.setAlpha(0.00f);
                a.setDuration(500);

                // Set a listener to the animation and configure onAnimationEnd
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Keeps the overlay opaque after the fade-in, until hideLoader runs.
                        loadingView.setAlpha(1.00f);
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });

                loadingView.startAnimation(a);


            }
        }, 0);
    }



    /**
     * Opens LanguageActivity in bill-language mode, with request code 1, which onActivityResult
     * matches; the view argument is unused, so the tutorial passes null.
     */
    public void billLangClicked(View view) {


        // Configuring app language
        Locale locale = new Locale(currentLanguage);
        // Applies the UI language to the default locale and the base resources before leaving the
        // screen.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());



        // The billLang extra tells LanguageActivity it is choosing a bill language.
        Intent i = new Intent(BillReviewActivity.this, LanguageActivity.class);
        i.putExtra("billLang", true);
        startActivityForResult(i, 1);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1, from billLangClicked, is handled; cancelled results are ignored.
        switch(requestCode) {
            case (1) : {
                if (resultCode == Activity.RESULT_OK) {

                    // Defaults to 1 when the picker returns no flag.
                    final int countryFlag = data.getIntExtra(LanguageActivity.RESULT_CONTRYFLAG, 1);
                    final String selectedBillLanguage = data.getStringExtra(LanguageActivity.RESULT_CONTRYCODE);

                    // Picking the language already in use, case-insensitive, changes nothing and
                    // shows no dialog.
                    if(invoiceLanguage.equalsIgnoreCase(selectedBillLanguage))
                        return;

                    // Updated before the dialog, so the dialog's handler and nextButtonClicked
                    // both see the new code.
                    invoiceLanguage = selectedBillLanguage;

                    String billLangAlertTitle = NetworkUtil.getLocalisedString(currentLanguage, "billLanguageDefault", BillReviewActivity.this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(BillReviewActivity.this);
                    CharSequence items[] = new CharSequence[2];


                    Locale locale = new Locale(currentLanguage);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config,
                            getBaseContext().getResources().getDisplayMetrics());

                    items[0] = NetworkUtil.getLocalisedString(currentLanguage, "billLanguageSingleButton", BillReviewActivity.this);
                    items[1] = NetworkUtil.getLocalisedString(currentLanguage, "billLanguageDefaultButton", BillReviewActivity.this);

                    // Title text is wrapped in an HTML font tag so it shows in colour.
                    builder.setTitle(Html.fromHtml("<font color='#FF0031' style='text-align:center;'>" + billLangAlertTitle + "</font>"));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            // Item 1 saves the language and its flag as the default for later
                            // bills; item 0 applies the language only to this bill.
                            if (item == 1) {
                                SharedPreferences.getInstance().setBillLanguage(invoiceLanguage);
                                SharedPreferences.getInstance().setBillLanguageFlagResource(countryFlag);
                            }

                            // Either choice reloads the preview in the new language.
                            sendBillReviewRequest(invoiceLanguage);
                        }
                    });
                    builder.setCancelable(true);
                    builder.show();


                    // Both buttons show the new flag, even before a dialog item is chosen.
                    arabicBillLangButton.setBackgroundResource(countryFlag);
                    englishBillLangButton.setBackgroundResource(countryFlag);



                }
                break;
            }
        }
    }

    /**
     * Without connectivity, only shows a localised toast. Otherwise it sets the final language on
     * the bill, returns the bill JSON in the original intent and closes with a slide-down
     * transition.
     */
    public void nextButtonClicked(View view){


        // Resets the locale to the UI language before looking up the toast text.
        if(!NetworkUtil.getConnectivityStatus(this)){
            Locale locale = new Locale(currentLanguage);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
            String noInternet = NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", this);
            NetworkUtil.showToastMessage(noInternet, this);
            return;
        }


        try {

            // Uses invoiceLanguage, so the bill returned carries the language last picked.
            toBeSentBill.put("BillLangCode", invoiceLanguage.toUpperCase());

            // Reuses the launching intent, so its other extras come back along with the updated
            // bill.
            setResult(Activity.RESULT_OK, getIntent().putExtra("toBeSentBill",toBeSentBill.toString()));
            finish();
            // Zero for the enter animation means the screen below appears without animation.
            overridePendingTransition(0, R.anim.slide_down_info);
        } catch (Exception ex) {

        }

    }

    /**
     * Restricts in-page navigation and runs the loader and first-visit tutorial when a page
     * finishes.
     */
    private class CustomWebViewClient extends WebViewClient {
        public CustomWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only this one review URL may load inside the WebView, with the loader shown first.
            if (url.equalsIgnoreCase("https://billing.example/goCollect/V1.1.4/Collect/Bills/BillReview")) {
                showLoader();
                return false;
            } else {
                // Returning true cancels every other navigation, so links on the preview do
                // nothing.
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Also runs for the HTML loaded by loadDataWithBaseURL, so each preview hides the
            // loader when it finishes.
            hideLoader();
            android.content.SharedPreferences defPrefs = SharedPreferences.getInstance().getDefault();
            // The flag defaults to true and is cleared right after showing, so the tutorial
            // appears only on the first finished page across app runs.
            boolean showTutorial = defPrefs.getBoolean("billReviewScreenTutorial", true);

            if(showTutorial){
                showTutorial();
                defPrefs.edit().putBoolean("billReviewScreenTutorial", false).apply();
            }


        }
    }
}
