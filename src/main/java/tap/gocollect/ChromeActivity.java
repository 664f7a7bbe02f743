/*
 * Shows a single web page full-screen, with a fading loader overlay for navigation. onCreate reads
 * a URL from the intent, configures the WebView in initUI and loads the URL; the custom client
 * lets every link load in place, fading the overlay in when a link is followed and out when a page
 * finishes.
 */
package tap.gocollect;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

public class ChromeActivity extends AppCompatActivity {

    /**
     * Overlay and spinner animated by showLoader and hideLoader.
     */
    protected RelativeLayout loadingView;
    protected ProgressBar loadingBar;
    private WebView myWebView;



    protected String currentLanguage;
    /**
     * Page to show, taken from the intent extra "urlToLoad", with a fixed fallback address.
     */
    protected String urlToLoad;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Must come before setContentView so the window feature request is accepted.
        makeTheAppFullScreen();
        setContentView(R.layout.chrome_activity);

        // Reads the UI language directly from the "collectPreferences" file, defaulting to "en".
        currentLanguage = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE).getString("lang", "en");
        // Assumes extras exist; a null bundle would throw here.
        urlToLoad=getIntent().getExtras().getString("urlToLoad","http://company.example");
        initUI();


        // loadUrl does not pass through shouldOverrideUrlLoading, so the overlay is not faded in
        // for this first page.
        myWebView.loadUrl(urlToLoad);

    }
    /**
     * Configures the WebView the same way as the bill preview screen, and sets up the loader
     * overlay hidden.
     */
    private void initUI() {
        myWebView=findViewById(R.id.myWebView);
        // Setting webview properties
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setDisplayZoomControls(false);


        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        myWebView.setWebChromeClient(new WebChromeClient());

        // Stop local links and redirects from opening in browser instead of WebView
        myWebView.setWebViewClient(new CustomWebViewClient());

        // Fixed user-agent string sent with every WebView request.
        myWebView.getSettings().setUserAgentString("mobile-version-an");
        myWebView.setInitialScale(1);




        loadingBar = findViewById(R.id.loadingBar);


        loadingBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff0031"), PorterDuff.Mode.MULTIPLY);

        loadingView = findViewById(R.id.loadingView);

        // The overlay starts transparent.
        loadingView.setAlpha(0.00f);





    }


    /**
     * Hides the title bar and the AppCompat action bar.
     */
    private void makeTheAppFullScreen() {
        // Configuring the Full Screen Display and requesting no title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getSupportActionBar().hide();
    }





    /**
     * Fades the overlay from opaque to transparent over 500 ms, then sets alpha 0 so it stays
     * hidden.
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
     * Fades the overlay from transparent to opaque over 500 ms, then sets alpha 1 so it stays
     * shown.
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
     * Keeps navigation inside the WebView and drives the loader.
     */
    private class CustomWebViewClient extends WebViewClient {
        public CustomWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every URL itself instead of handing it to
            // another app.
            showLoader();
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every finished page, including the first one loaded from onCreate.
            hideLoader();

        }
    }
}
