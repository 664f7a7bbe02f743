/*
 * Shows a partnership popup. It fades in a loading view, parses the partner JSON passed in the
 * intent, downloads the partner logo, then fades the loader out and reveals the localized text and
 * buttons. Control runs onCreate → showLoader → getDataFromIntent → downloadImages →
 * tryToHideLoader → hideLoader, and each step is started by the previous step's callback. The
 * fields partnershipID, partnershipLogoURL and partnershipLogo carry state between these steps.
 * The send button opens a localized URL in a browser and sets browserFlag so the popup closes on
 * return; a parse or download failure finishes the activity.
 */
package tap.gocollect;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tap.gocollect.Helpers.ImageDownloader;

public class PartnershipPopupActivity extends AppCompatActivity {


    /**
     * Intent extra name under which the caller passes the partnership as a JSON string that needs
     * "id" and "popup" fields.
     */
    public static final String jsonDataIntentKey = "JSON_DATA";
    protected String currentLanguage;

    private ImageView partnerIcon;

    private RelativeLayout loadingView;

    /**
     * Logo bitmap; it stays null until the download callback delivers it, which canHideLoader
     * checks.
     */
    private Bitmap partnershipLogo;

    private String partnershipLogoURL;

    private String partnershipID;

    private LinearLayout textContainer;

    private LinearLayout buttonsContainer;

    /**
     * Set once the browser has been launched; onResume reads it to close the popup when the user
     * comes back.
     */
    private boolean browserFlag;


    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume the flag is still false, so only a resume after nextButtonClicked
        // closes the popup, 400 ms later.
        if (browserFlag) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 400);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("isInPopup", "isInPopup");

        // The no-title window feature must be requested before setContentView, so this call comes
        // first.
        makeTheAppFullScreen();

        // language
        SharedPreferences sharedPreferences = getSharedPreferences("collectPreferences", MODE_PRIVATE);
        currentLanguage = sharedPreferences.getString("lang", "en");

        setContentView(R.layout.partnership_popup_activity);


        loadingView = findViewById(R.id.loadingView);
        textContainer = findViewById(R.id.textContainer);
        buttonsContainer = findViewById(R.id.btnsContainerLayout);
        partnerIcon = findViewById(R.id.partnershipPopupImageView);

        // Applies the stored language to the default locale and to the base context's resources,
        // so later resource lookups use it.
        Locale locale = new Locale(currentLanguage);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        // Fonts
        Typeface font;
        // Arabic gets an Arabic-capable font; every other language uses the Latin one.
        if (this.currentLanguage.equals("ar")) {
            font = Typeface.createFromAsset(getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
        } else {
            font = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Light.otf");
        }

        TextView titleTV = findViewById(R.id.partnershipPopupHeaderTextView);
        titleTV.setTypeface(font);

        Button nextButton = findViewById(R.id.nextButton);
        nextButton.setTypeface(font);
        Button dismissButton = findViewById(R.id.dismissButton);
        dismissButton.setTypeface(font);

        // Text and buttons start invisible and only appear when hideLoader finishes its fade.
        textContainer.setAlpha(0.0f);
        buttonsContainer.setAlpha(0.0f);

        // Loading starts only after the loader has faded in, so the loading view is visible during
        // parsing and download. Header, dismiss and send texts are looked up by language and
        // partner ID; for example, id 7 uses the key partnerPopupDescription_7.
        showLoader(new Callback() {
            @Override
            public void run() {
                getDataFromIntent();
                String descriptionString = NetworkUtil.getLocalisedString(currentLanguage, "partnerPopupDescription_" + partnershipID, PartnershipPopupActivity.this);
                String dismiss = NetworkUtil.getLocalisedString(currentLanguage, "partnerPopupDismiss", PartnershipPopupActivity.this);
                String send = NetworkUtil.getLocalisedString(currentLanguage, "partnerPopupSend", PartnershipPopupActivity.this);
                ((TextView) PartnershipPopupActivity.this.findViewById(R.id.partnershipPopupHeaderTextView)).setText(descriptionString);
                ((Button) PartnershipPopupActivity.this.findViewById(R.id.dismissButton)).setText(dismiss);
                ((Button) PartnershipPopupActivity.this.findViewById(R.id.nextButton)).setText(send);
            }
        });
    }

    private void makeTheAppFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Parses the intent JSON, stores the partner ID and logo URL, and starts the logo download. A
     * malformed string or a missing field finishes the activity instead of downloading.
     */
    private void getDataFromIntent() {
        String partnershipString = getIntent().getStringExtra(jsonDataIntentKey);
        JSONObject partnershipNode = null;
        try {
            partnershipNode = new JSONObject(partnershipString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (partnershipNode == null) {
            finish();
            return;
        }

        // IMAGE URL & PARTNERSHIP ID
        try {
            partnershipID = partnershipNode.getString("id");
            partnershipLogoURL = partnershipNode.getString("popup");
        } catch (JSONException e) {
            partnershipID = null;
            partnershipLogoURL = null;
            finish();
            return;
        }
        downloadImages();
    }

    /**
     * Wraps the single logo URL in a list for ImageDownloader. On success the first bitmap becomes
     * the logo and the loader may hide; on failure the popup closes.
     */
    private void downloadImages() {
        ArrayList<String> partnershipLogos = new ArrayList<>();
        partnershipLogos.add(partnershipLogoURL);

        ImageDownloader imageDownloader = new ImageDownloader(partnershipLogos, new ImageDownloader.Callback() {
            @Override
            public void imagesLoaded(ArrayList<Bitmap> bitmaps) {
                PartnershipPopupActivity.this.partnershipLogo = bitmaps.get(0);
                tryToHideLoader();
            }

            @Override
            public void downloadFailed() {
                finish();
            }
        });
        imageDownloader.startDownload();
    }

    private void tryToHideLoader() {
        if (canHideLoader()) {
            fillPartnerIcon();
            hideLoader();
        }
    }

    private void fillPartnerIcon() {
        partnerIcon.setImageBitmap(partnershipLogo);
    }

    /**
     * True unless a non-empty logo URL exists whose bitmap has not arrived. For example, a URL of
     * "" returns true at once, while a set URL with a null logo returns false.
     */
    private boolean canHideLoader() {
        return !(partnershipLogoURL != null && partnershipLogoURL.length() > 0 && partnershipLogo == null);
    }

    private interface Callback {
        void run();
    }

    /**
     * Posts to the current thread's queue, fades the loading view from alpha 0 to 1 over 500 ms,
     * and runs the callback when the fade ends.
     */
    private void showLoader(final Callback callback) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                loadingView.setAlpha(0.0f);
                anim.setDuration(500);
                anim.setAnimationListener(new Animation.AnimationListener() {
                               @Override
                               public void onAnimationStart(Animation animation) {

                               }

                               @Override
                               public void onAnimationEnd(Animation animation) {
                                   loadingView.setAlpha(1.0f);
                                   callback.run();
                               }

                               @Override
                               public void onAnimationRepeat(Animation animation) {

                               }
                });

                loadingView.startAnimation(anim);

            }
        }, 0);
    }

    /**
     * Fades the loading view from alpha 1 to 0 over 1000 ms. Text and buttons are held at alpha 0
     * during the fade and switched to 1 when it ends.
     */
    private void hideLoader() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                loadingView.setAlpha(1.0f);
                textContainer.setAlpha(0.0f);
                buttonsContainer.setAlpha(0.0f);
                anim.setDuration(1000);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        loadingView.setAlpha(0.0f);
                        textContainer.setAlpha(1.0f);
                        buttonsContainer.setAlpha(1.0f);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                loadingView.startAnimation(anim);

            }
        }, 0);
    }

    /**
     * Sets browserFlag before launching so that onResume closes the popup afterwards. The URL is
     * the localized string for partnerPopupDestination_ plus the partner ID.
     */
    public void nextButtonClicked(View view) {
        browserFlag = true;
        String destinationURLString = NetworkUtil.getLocalisedString(currentLanguage, "partnerPopupDestination_" + partnershipID, this);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(destinationURLString));
        startActivity(browserIntent);
    }

    /**
     * Closes the popup without opening anything.
     */
    public void dismissButtonClicked(View view) {
        finish();
    }
}
