/*
 * Lets the user type an Instagram profile name, finds that profile's picture, shows it, and then
 * closes the screen with a result. nextButtonClicked checks connectivity and empty input, shows
 * the loading overlay and calls callNewImage, which starts a URLRequest and passes this activity
 * to it. The success callback parses the reply with Gson and hands the first user's picture URL to
 * logicFordecodingImage. That method rebuilds the image URL into the static imageString, loads it
 * with Glide and, five seconds later, finishes with RESULT_OK. callProfileImageAPI is a second
 * route: it validates the name with a profile service, loads the profile page in a WebView, and
 * feeds the page HTML to the same parser through MyJavaScriptInterface.
 */
package tap.gocollect;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import info.hoang8f.widget.FButton;

import io.intercom.okhttp3.Call;
import io.intercom.okhttp3.Callback;
import io.intercom.okhttp3.OkHttpClient;
import io.intercom.okhttp3.Request;
import io.intercom.okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import tap.gocollect.FrameWork.URLRequest.URLRequest;
import tap.gocollect.Helpers.InstagramDeserializer;
import tap.gocollect.Helpers.SharedPreferences;
import tap.gocollect.Helpers.User;

public class InstagramProfileActivity extends AppCompatActivity implements URLRequest.URLRequestDelegate {
    private EditText profileEditText;
    private FButton sendButton;
    private WebView instgaramWebview;
    private RelativeLayout instagramLayout;
    private ImageView profileImageView;
    private String userID;
    private String agentID;
    protected String currentLanguage;
    protected ProgressBar loadingBar, loadingBar2;
    protected RelativeLayout loadingView;
    /**
     * Base profile URL; the typed name is appended to it unencoded to build the page loaded in the
     * WebView.
     */
    String instgramUrl = "https://www.instagram.com/";
    String instagramProfile;
    String imageLink;
    /**
     * Static, so the last parsed picture URL outlives this activity instance; it is set to the
     * empty string whenever parsing finds no usable URL.
     */
    public static String imageString, imageStringNew;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        makeTheAppFullScreen();

        android.content.SharedPreferences prefs = getSharedPreferences("collectPreferences", MODE_PRIVATE);
        // The language code falls back to "nill" when none is stored; it selects fonts and
        // localized strings and is also sent as language_code.
        currentLanguage = prefs.getString("lang", "nill");
        // getExtras() must be non-null, so the launching intent has to carry the userID and
        // agentID extras or this line throws.
        userID = getIntent().getExtras().getString("userID");
        agentID = getIntent().getExtras().getString("agentID");

        setContentView(R.layout.instagram_profile_activity);

        // Applies the stored language as the default locale and as the resource configuration, so
        // localized resources follow the app setting rather than the device setting.
        Locale myLocale = new Locale(currentLanguage);
        Locale.setDefault(myLocale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        profileImageView = findViewById(R.id.profileImageView);

        profileEditText = findViewById(R.id.amountEditText);

        sendButton = findViewById(R.id.nextButton);
        int pixelPadding;
        Typeface font;
        if (currentLanguage.equals("ar")) {
            font = Typeface.createFromAsset(getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
            // Converts a negative top padding from dp to px with rounding: at density 2.0, -10 dp
            // gives (int)(-20 + 0.5) = -19 px, because the cast truncates toward zero.
            pixelPadding = (int) ((-10 * getResources().getDisplayMetrics().density) + 0.5f);

            sendButton.setFButtonPadding(0, pixelPadding, 0, 0);
        } else {
            font = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Light.otf");
            // At density 2.0, -5 dp gives (int)(-10 + 0.5) = (int)(-9.5) = -9 px.
            pixelPadding = (int) ((-5 * getResources().getDisplayMetrics().density) + 0.5f);

            sendButton.setFButtonPadding(0, pixelPadding, 0, 0);

        }

        String buttonText = NetworkUtil.getLocalisedString(currentLanguage, "instagramParserNextButton", this);

        sendButton.setText(buttonText);

        sendButton.setTypeface(font);

        loadingBar = findViewById(R.id.loadingBar);
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff0031"), android.graphics.PorterDuff.Mode.MULTIPLY);

        loadingView = findViewById(R.id.loadingView);
        // The loading overlay stays in the layout but is hidden by alpha 0; alpha 1 shows it while
        // a lookup runs.
        loadingView.setAlpha(0.0f);

        loadingBar2 = findViewById(R.id.loadingBarTwo);
        loadingBar2.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff0031"), android.graphics.PorterDuff.Mode.MULTIPLY);

        loadingBar2.setAlpha(0.0f);

    }

    /**
     * requestWindowFeature is only accepted before content is added, so this must run before
     * setContentView in onCreate.
     */
    private void makeTheAppFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
    }

    /**
     * Click handler bound from the layout, which is why it takes a View. When offline it shows a
     * localized toast; empty input shows another toast; otherwise it shows the overlay and starts
     * the search request.
     */
    public void nextButtonClicked(View view) throws UnsupportedEncodingException {
        loadingBar2.setAlpha(0.0f);

        System.out.println("call here");
        System.out.println("profileEditText" + profileEditText.getText().toString());

        instagramProfile = profileEditText.getText().toString();

        if (!NetworkUtil.getConnectivityStatus(InstagramProfileActivity.this)) {
            Locale myLocale = new Locale(currentLanguage);
            Locale.setDefault(myLocale);
            android.content.res.Configuration config = new android.content.res.Configuration();
            config.locale = myLocale;
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", InstagramProfileActivity.this), InstagramProfileActivity.this);


        } else {
            // Only the exact empty string is rejected; input made only of spaces still goes to the
            // search.
            if (profileEditText.getText().toString().equals("")) {
                NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "newUserEmptyFieldsMessage", this), this);
            } else {
                loadingView.setAlpha(1.0f);

                callNewImage(profileEditText.getText().toString());
            }
        }
    }

    /**
     * The typed name is URL-encoded as UTF-8 and sent together with the language and the app
     * license code. A non-empty response_message is shown as the error. An empty one loads the
     * Instagram profile page in the WebView. Timeouts are 60 s for connect and read and 120 s for
     * write.
     */
    private void callProfileImageAPI() throws UnsupportedEncodingException {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url("https://www.collect-service.example/buireg/V1.3/api/Profile/ValdateProfile?profile_name=" + URLEncoder.encode(profileEditText.getText().toString(), "utf-8") + "&language_code=" + currentLanguage)
                .method("GET", null)
                .header("Content-Type", "application/json")
                .header("AppLicenseCode", SharedPreferences.getInstance().getApplicationLicenseCode())
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                System.out.println("response on failure" + e);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                // OkHttp callbacks run on a background thread: the body is buffered here, and all
                // parsing that touches views is moved to the UI thread.
                response.body().source().request(Long.MAX_VALUE);
                InstagramProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Starts as an empty object, so a body that fails to parse leaves length
                        // 0. That skips the error toast below, and getString then throws
                        // JSONException, which lands in the catch that shows the timeout toast.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject = new JSONObject(response.body().string());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // A non-2xx reply with a parsed body shows the raw JSON as a toast, then
                        // still falls through to the response_message check.
                        if (!response.isSuccessful() && jsonObject.length() > 0) {
                            Toast.makeText(InstagramProfileActivity.this, jsonObject.toString(), Toast.LENGTH_SHORT).show();
                        }
                        try {
                            System.out.println("jsonObject on instagramactv" + jsonObject);
                            // A missing response_message key throws JSONException instead of
                            // taking either branch.
                            if (jsonObject.getString("response_message").length() > 0) {
                                NetworkUtil.showToastMessage(jsonObject.getString("response_message"), InstagramProfileActivity.this);
                            } else {


                                instgaramWebview = findViewById(R.id.instagramWebview);
                                instgaramWebview.getSettings().setJavaScriptEnabled(true);
                                instgaramWebview.clearCache(true);
                                // Exposes MyJavaScriptInterface to page scripts as window.HTMLOUT;
                                // JavaScript must be enabled for the injected call below to run.
                                instgaramWebview.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
                                // Each finished page load injects a script that wraps the
                                // document's html innerHTML in head tags and passes it to
                                // processHTML. Methods marked @JavascriptInterface run on a
                                // WebView background thread rather than the UI thread.
                                instgaramWebview.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        System.out.println("page finish call" + url);

                                        // Hand the page's HTML to MyJavaScriptInterface.processHTML
                                        instgaramWebview.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                                    }
                                });


                                instgaramWebview.loadUrl(instgramUrl + profileEditText.getText().toString());

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Shown for any JSONException in this block, including a missing
                            // response_message key.
                            Toast.makeText(InstagramProfileActivity.this, "Your connection timedout, Try with other account", Toast.LENGTH_LONG).show();
                        }
                    }
                });

            }
        });
    }


    /**
     * The reply must be JSON that matches InstagramDeserializer, and only the first entry of
     * getUsers() is used. An empty list, a null field or malformed JSON throws into the catch. The
     * catch only prints the trace, so the loading overlay stays shown.
     */
    @Override
    public void URLRequestSuccessForUrlandResponseData(String url, String responseData) {
        try {
            Gson gson = new Gson();
            InstagramDeserializer instagramDeserializer = gson.fromJson(responseData, InstagramDeserializer.class);
            User user = instagramDeserializer.getUsers().get(0);
            System.out.println("data is needed" + responseData);
            System.out.println("user is needed" + user.getUser().getProfilePicUrl());

            logicFordecodingImage(user.getUser().getProfilePicUrl());
            System.out.println("outputList is " + instagramDeserializer);
        } catch (Exception exception) {
            exception.printStackTrace();

        }


    }


    /**
     * Hides the overlay and shows the request's error text as a toast, so the user can edit the
     * name and try again.
     */
    @Override
    public void URLRequestFailForUrlwithError(String url, String APIError) {
        System.out.println("APIError is needed" + APIError);
        loadingView.setAlpha(0.0f);
        NetworkUtil.showToastMessage(APIError, this);
    }

    @Override
    public void URLRequestProgressForUrlwithError(String url, int value) {
        System.out.println("value is needed" + value);
    }

    /**
     * Accepts either a single picture URL or a whole page's HTML and rebuilds the first URL that
     * contains the /s150x150/ size segment. The text before the segment is cut at every occurrence
     * of the host's scheme, and its last piece is kept. The text after the segment is cut at the
     * first double quote.
     */
    private void logicFordecodingImage(String urlString) {
        String[] spiltInitial = new String[0];
        System.out.println("urlString inside insta== " + urlString);
        if (urlString.contains("/s150x150/")) {
            spiltInitial = urlString.split("/s150x150/");

        }
        System.out.println("spiltInitial insta ==" + spiltInitial);
        // With no size segment there is no image: imageString becomes empty, nothing is loaded,
        // and the screen does not close.
        if (spiltInitial.length > 1) {

            // Keeping only the last piece after the scheme of the Instagram host ("https:")
            // discards earlier URLs and markup that precede the image URL in page HTML.
            String scheme = System.getProperty("instagramHost", "https://www.instagram.com").split("//")[0];
            String[] stringOne = spiltInitial[0].split(scheme);
            String[] StringTwo = spiltInitial[1].split("\"");
            System.out.println("stringOne insta ==" + stringOne);
            System.out.println("StringTwo ==" + StringTwo);
            // split can return an empty array when the text is made only of separators, for
            // example a first piece that is exactly "https:"; then imageString is set empty.
            if (stringOne.length > 0 && StringTwo.length > 0) {
                String firstPart = stringOne[stringOne.length - 1];
                String secondPart = StringTwo[0];
                System.out.println("firstPart insta ==" + firstPart + "secondPart==" + secondPart);
                String imageShortUrl = "/s150x150/";
                imageLink = scheme + firstPart + imageShortUrl + secondPart;
                // Page source escapes "&" as "&amp;" inside attributes; the raw form is needed for
                // the request.
                imageString = imageLink.replace("&amp;", "&");
                System.out.println("imageString insta profle" + imageString);
                // Glide and the view must be touched on the UI thread, and this method can be
                // called from processHTML on the WebView's JavaScript thread.
                InstagramProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.with(InstagramProfileActivity.this).load(imageString).into(profileImageView);
                        // After the picture has shown for five seconds, returns RESULT_OK with
                        // extra "res" = "logout" to the caller and slides out. The Handler is
                        // created inside run on the UI thread, so it posts back there.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                setResult(RESULT_OK, getIntent().putExtra("res", "logout"));
                                finish();
                                overridePendingTransition(0, R.anim.slide_down_info);
                            }
                        }, 5000);
                    }
                });


            } else {
                imageString = "";
            }


        } else {
            imageString = "";
        }

    }


    /**
     * Shows a non-cancelable, OK-only dialog. One second after OK, it finishes with the same
     * result and transition as a successful lookup.
     */
    private void showDialogAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                setResult(RESULT_OK, getIntent().putExtra("res", "logout"));
                                finish();
                                overridePendingTransition(0, R.anim.slide_down_info);
                            }
                        }, 1000);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The name is concatenated into the query without URL encoding. The host comes from the
     * instagramHost system property and falls back to the public Instagram address when that
     * property is unset.
     */
    private void callNewImage(String userNameString) {

        System.out.println("userNameString value is:" + userNameString);
        new URLRequest(System.getProperty("instagramHost", "https://www.instagram.com") + "/web/search/topsearch/?query=" + userNameString, "", InstagramProfileActivity.this, "GET", false);
    }

    class MyJavaScriptInterface {

        @JavascriptInterface
        public void processHTML(String html) {
            System.out.println("html in interface= " + html);
            logicFordecodingImage(html);
        }

    }
}
