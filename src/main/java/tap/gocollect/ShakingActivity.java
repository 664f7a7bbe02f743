package tap.gocollect;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

public class ShakingActivity extends AppCompatActivity {

    private String userID;
    protected WebView webView;
    protected ProgressBar loadingBar;
    protected RelativeLayout loadingView;
    protected String currentLanguage;
    protected MediaPlayer mpintro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        makeTheAppFullScreen();
        mpintro = MediaPlayer.create(this, R.raw.water);
        mpintro.setLooping(false);
        setContentView(R.layout.shake_layout);
        defineUIElements();
        userID = getIntent().getExtras().getString("userID");
        currentLanguage = getIntent().getExtras().getString("lang");
        double random = Math.random();
        webView.loadUrl(System.getProperty("shakePageHost", "https://www.sample-host.example") + "/goCollect1.3/shake.html?x=" + random);
    }

    private void makeTheAppFullScreen() {
        // Hide the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Hide the action bar.
        getSupportActionBar().hide();
    }

    protected void defineUIElements() {

        webView = findViewById(R.id.mainWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(0xff0031);
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new CustomWebViewClient());
        webView.getSettings().setUserAgentString("mobile-version-an");
        loadingBar = findViewById(R.id.loadingBar);
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff0031"), PorterDuff.Mode.MULTIPLY);
        loadingView = findViewById(R.id.loadingView);
        loadingView.setAlpha(0);
    }
    private class CustomWebViewClient extends WebViewClient {
        /**
         * Give the host application a chance to take over the control when a new url is about to be loaded in the current WebView.
         *
         * @param view WebView that is initiating the callback.
         * @param url  The url to be loaded.
         * @return True if the host application wants to leave the current View and handle the url itself, otherwise return false.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.toLowerCase().contains("playsound")) {
                mpintro.start();
                return true;
            }
            return false;
        }
        public CustomWebViewClient() {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

}
