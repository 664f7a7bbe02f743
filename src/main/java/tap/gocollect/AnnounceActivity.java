/*
 * Shows a promotional announcement that combines the merchant's stored profile logo, a partner
 * logo and tint color, a language-specific description image, and payment-method icons, then lets
 * the user share it. onCreate fades in a loading view, and when that animation ends it localises
 * the texts and calls getDataFromIntent. That method parses the intent JSON and reads the logo
 * from disk, then hands the URLs to downloadImages. When the download callback has filled the
 * bitmap fields, tryToHideLoader fills the AnnouncementView and cross-fades from the loader to it.
 * Any missing required piece (JSON, merchant logo, partner object, payment icons, or a failed
 * download) ends the activity with finish().
 */
package tap.gocollect;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tap.gocollect.Helpers.ImageDownloader;
import tap.gocollect.Views.AnnouncementView;

/**
 * The activity expects its intent to carry a JSON string under announcementJSONDataIntentKey,
 * holding a "partner" object with "icon" and "color" and a non-empty "payment_icons" array of
 * image URLs.
 */
public class AnnounceActivity extends AppCompatActivity {
    // Keys
    public static final String announcementJSONDataIntentKey = "announcement_json";

    // Layout objects
    private RelativeLayout loadingView;
    private TextView headerTextView;
    private TextView hintTextView;
    private AnnouncementView announcementView;

    // Current loaded resources
    private Bitmap merchantLogo;
    /**
     * Stays null when the partner has no icon URL, and is then passed as null to the announcement
     * view.
     */
    private Bitmap partnershipLogo;
    private String partnershipLogoURL;
    /**
     * Taken from the partner's "color" field and passed unchanged to AnnouncementView; it is null
     * when "icon" or "color" is missing.
     */
    private String backgroundTintColor;
    /**
     * Stays null until the download callback sets it; canHideLoader uses that null as its "not
     * ready yet" signal.
     */
    private ArrayList<Bitmap> paymentOptionsIcons;
    private ArrayList<String> paymentOptionsURLs;
    // Current description resource
    private int descriptionResource;

    // Current language
    protected  String currentLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView below, because requestWindowFeature is rejected once
        // content has been added.
        makeTheAppFullScreen();

        // Get shared preferences
        SharedPreferences prefs = getSharedPreferences("collectPreferences", MODE_PRIVATE);
        // Falls back to "en" when no language has been saved; any value other than "ar" gets the
        // Latin font and the English description image.
        currentLanguage = prefs.getString("lang", "en");

        setContentView(R.layout.announce_activity);

        // Keep track of used views
        headerTextView = findViewById(R.id.announceHeaderTextView);
        hintTextView = findViewById(R.id.announceHintTextView);
        announcementView = findViewById(R.id.announcementView);
        loadingView = findViewById(R.id.loadingView);

        // Hide announcement view
        announcementView.setAlpha(0.0f);

        final AnnounceActivity self = this;
        // The setup work runs only after the 500 ms fade-in of the loader ends, so the intent is
        // parsed while the loader is fully visible.
        showLoader(new Callback() {
            public void run() {
                Typeface font;
                if (currentLanguage.equals("ar")) {
                    font = Typeface.createFromAsset(getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
                } else {
                    font = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Light.otf");
                }

                // Configure header text view
                headerTextView.setTypeface(font);
                headerTextView.setText(
                        NetworkUtil.getLocalisedString(currentLanguage, "announceHeaderTitle", self)
                );

                // Configure hint text view
                hintTextView.setTypeface(font);
                hintTextView.setText(
                        NetworkUtil.getLocalisedString(currentLanguage, "announceHint", self)
                );

                // Read announcement data from the intent
                getDataFromIntent();
            }
        });
    }

    /**
     * Hides the title bar and the support action bar; getSupportActionBar() returns null if the
     * theme has no action bar.
     */
    private void makeTheAppFullScreen() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
    }

    /**
     * Validates the intent data in order and stops at the first failure with finish(), so
     * downloadImages runs only with a merchant logo and at least one payment URL present.
     */
    private void getDataFromIntent() {
        Intent intent = getIntent();

        // Get Stringify JSON
        String jsonString = intent.getStringExtra(announcementJSONDataIntentKey);
        JSONObject json = null;

        // Parse JSON
        try {
            // A missing extra gives a null string, and the JSONObject constructor throws on it, so
            // a missing extra takes the same finish() path as malformed JSON.
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Make sure that we have JSON object
        if (json == null) {
            // Finish activity
            finish();
            // Return
            return;
        }

        // Load merchant logo from the stored profile image
        merchantLogo = null;
        SharedPreferences prefs = getSharedPreferences("collectPreferences", MODE_PRIVATE);
        // The logo file is always named profile.jpg inside the saved directory;
        // BitmapFactory.decodeStream returns null for an unreadable image, and that also leads to
        // finish() below.
        if (prefs.contains("profileImageDir") && prefs.getString("profileImageDir", null) != null) {
            try {
                String imagePath = prefs.getString("profileImageDir", "");
                File f=new File(imagePath, "profile.jpg");
                FileInputStream in = new FileInputStream(f);
                merchantLogo = BitmapFactory.decodeStream(in);
                in.close();
            } catch (java.io.IOException e) {
                e.printStackTrace();
                merchantLogo = null;
            }
        }

        if (merchantLogo == null) {
            // Finish activity
            finish();
            // Return
            return;
        }

        // Prepare partner object
        JSONObject partnerObject = null;

        // Parse JSON
        try {
            partnerObject = json.getJSONObject("partner");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Make sure that we have partner JSON object
        if (partnerObject == null) {
            // Finish activity
            finish();
            // Return
            return;
        }

        // Parse partner object
        try {
            // Prepare partner logo URL
            partnershipLogoURL = partnerObject.getString("icon");
            // Prepare tint color
            backgroundTintColor = partnerObject.getString("color");
        } catch (JSONException e) {
            // Partner branding is optional: if either field is missing, both are cleared together,
            // the partner logo is not downloaded, and the view gets a null tint.
            partnershipLogoURL = null;
            backgroundTintColor = null;
        }

        // Parse payment options
        try {
            // Get all payment options array
            JSONArray paymentOptionsJSONArray = json.getJSONArray("payment_icons");
            // Get length
            int paymentOptionsCount = paymentOptionsJSONArray.length();
            // Make sure we have more then zero results
            if (paymentOptionsCount > 0) {
                // Prepare URLs objects
                paymentOptionsURLs = new ArrayList<String>();
                // Start
                int i = 0;
                // Copies each array entry as a string; a non-string entry is converted to its
                // string form rather than rejected.
                for (;i < paymentOptionsCount; i++) {
                    // Get string object
                    String paymentOptionStr = paymentOptionsJSONArray.getString(i);
                    // Add option
                    paymentOptionsURLs.add(paymentOptionStr);
                }
            } else {
                // Explicit null value
                paymentOptionsURLs = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // We don't mind, we just don't have payment options
            paymentOptionsURLs = null;
        }

        // Make sure that we have payment options URLs
        if (paymentOptionsURLs == null || paymentOptionsURLs.size() == 0) {
            // Finish activity
            finish();
            // Return
            return;
        }

        // Only the exact code "ar" selects the Arabic description drawable; every other language
        // uses the English one.
        if (currentLanguage.equals("ar")) {
            descriptionResource = R.drawable.description_ar;
        } else {
            descriptionResource = R.drawable.description_en;
        }

        // Download payment options icons
        downloadImages();
    }

    /**
     * Builds one ordered URL list so a single ImageDownloader call fetches everything. The partner
     * logo goes first when present. Example: an icon URL plus three payment URLs gives four URLs,
     * so images.get(0) is the partner logo and subList(1, 4) holds the three icons.
     */
    private void downloadImages() {
        ArrayList<String> urls = new ArrayList<String>();
        // Check for partner object
        boolean needToLoadPartnership = partnershipLogoURL != null && partnershipLogoURL.length() > 0;
        // Check for need to load partnershipLogo
        if (needToLoadPartnership) {
            urls.add(partnershipLogoURL);
        }
        // Add icons
        urls.addAll(paymentOptionsURLs);

        // Start download
        new ImageDownloader(urls, new ImageDownloader.Callback() {
            @Override
            public void imagesLoaded(ArrayList<Bitmap> images) {
                // Relies on the downloader returning the bitmaps in the same order as the URLs it
                // was given.
                if (needToLoadPartnership) {
                    // First image is partnership logo
                    partnershipLogo = images.get(0);
                    // Others are payment options
                    paymentOptionsIcons = new ArrayList<Bitmap>(images.subList(1, images.size()));
                } else {
                    partnershipLogo = null;
                    // All images are payment options icons
                    paymentOptionsIcons = images;
                }

                tryToHideLoader();
            }

            @Override
            public void downloadFailed() {
                // Finish activity
                finish();
            }
        }).startDownload();
    }

    /**
     * The view is filled and the loader is hidden only once every expected bitmap is present;
     * otherwise nothing happens.
     */
    private void tryToHideLoader() {
        if (canHideLoader()) {
            // Fill announce view
            fillAnnouncementView();
            // Present results
            hideLoader();
        }
    }

    private void fillAnnouncementView() {
        // Tint color
        announcementView.setBackgroundTintColor(backgroundTintColor);
        // Description image
        announcementView.setDescriptionImage(descriptionResource);
        // Partnership logo image
        announcementView.setPartnershipLogo(partnershipLogo);
        // Merchant logo image
        announcementView.setMerchantLogo(merchantLogo);
        // Payment options icons
        announcementView.setPaymentOptionsImages(paymentOptionsIcons);
    }

    /**
     * Returns false while a partner logo URL exists but its bitmap is still null. Otherwise it is
     * ready once the payment icons list has been assigned, even if that list is empty.
     */
    private boolean canHideLoader() {
        // Check for partnership logo download
        if (partnershipLogoURL!= null && partnershipLogoURL.length() > 0 && partnershipLogo == null) {
            return false;
        }
        // Check for payment options icons
        return paymentOptionsIcons != null;
    }

    /**
     * With a zero delay, the work is posted to the looper of the thread that created the Handler
     * (the main thread here). It runs after the current call, such as onCreate, returns. The
     * loader fades from transparent to opaque over 500 ms, its alpha is pinned to 1 at the end,
     * and only then is the callback run.
     */
    private void showLoader(final Callback callback) {
        // Present content in UI thread
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                loadingView.setAlpha(0.0f);
                anim.setDuration(500);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        loadingView.setAlpha(1.0f);
                        // Animation end, callback
                        callback.run();
                    }
                });
                // Start animating the image...
                loadingView.startAnimation(anim);
            }
        }, 0);
    }

    /**
     * Fades the loader out over 1000 ms while the announcement stays transparent. The final alphas
     * are set only when the animation ends, so the announcement appears at the moment the loader
     * disappears.
     */
    private void hideLoader() {
        // Present content in UI thread
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                loadingView.setAlpha(1.0f);
                announcementView.setAlpha(0.0f);
                anim.setDuration(1000);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        loadingView.setAlpha(0.0f);
                        announcementView.setAlpha(1.0f);
                    }
                });
                // Start animating the image...
                loadingView.startAnimation(anim);
            }
        }, 0);
    }

    /**
     * Starts sharing image
     */
    public void shareClicked(View view) {
        //create new Intent
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("image/png");

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "title");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        try {
            OutputStream outstream;
            outstream = getContentResolver().openOutputStream(uri);
            Bitmap screenshot = announcementView.createScreenshot();
            // The quality value of 100 has no effect for PNG, which is lossless.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, outstream);
            outstream.close();
        } catch (Exception e) {
            System.err.println(e.toString());
        }

        intent.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(Intent.createChooser(intent, "Share Image"));

        // Copy text

        try {
            // Prepare text
            String text = NetworkUtil.getLocalisedString(currentLanguage, "announceCaptionText", this);
            // Get clipboard manager
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Copy string to clipboard
            ClipData clip = ClipData.newPlainText("text", text);
            clipboard.setPrimaryClip(clip);
            // Show success message
            NetworkUtil.showToastMessage(
                    NetworkUtil.getLocalisedString(currentLanguage, "announcePastAlert", this),
                    this
            );
        } catch (Exception e) {
            // Ignore and don't copy text
        }
    }

    /**
     * A minimal callback used by showLoader to run code after its fade-in animation finishes.
     */
    private interface Callback {
        void run();
    }
}
