/*
 * Shows the confirmation after an invoice is sent. It reads the "singleInvoice", "sentBill" and
 * "testInvoice" extras, resets several tutorial flags, picks a font by the stored language and
 * shows the register button only for test invoices. The header and image differ between single and
 * group invoices, and in both cases the system share sheet opens one second later with the bill's
 * share text and link, while a sound plays. Copy and share both build their message from sentBill.
 * Back finishes with a slide-down animation, returning RESULT_OK for test invoices. showTutorial
 * builds a two-step showcase over the link and the share button.
 */
package tap.gocollect;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.sql.Timestamp;

import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.shape.Shape;
import uk.co.deanwild.materialshowcaseview.target.Target;

public class SuccessActivity extends AppCompatActivity {

    /**
     * Parsed from the "sentBill" extra. It stays null if parsing fails, and copy and share then do
     * nothing because the exception is swallowed.
     */
    protected JSONObject sentBill;
    protected Boolean testInvoice;
    protected Boolean singleInvoice;
    protected String currentLanguage;
    protected Button compeleteRegistrationButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because requestWindowFeature is rejected once content
        // has been added.
        makeTheAppFullScreen();

        SharedPreferences sharedPref = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        currentLanguage = sharedPref.getString("lang", "en");

        // getExtras must be non-null here; a missing key reads as false.
        singleInvoice = getIntent().getExtras().getBoolean("singleInvoice");

        SharedPreferences collectPreferences = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        // The tutorial flags are cleared and invoiceSentBefore is set, each with its own editor
        // and apply.
        collectPreferences.edit().putBoolean("billReviewScreenTutorial", false).apply();
        collectPreferences.edit().putBoolean("clientInfoNextTutorial", false).apply();
        collectPreferences.edit().putBoolean("clientInfoContactsTutorial", false).apply();
        collectPreferences.edit().putBoolean("clientInfoDetailsTutorial", false).apply();
        collectPreferences.edit().putBoolean("clientInfoMobileTutorial", false).apply();
        collectPreferences.edit().putBoolean("invoiceScreenCurrencyTutorial", false).apply();
        collectPreferences.edit().putBoolean("invoiceScreenAmountTutorial", false).apply();
        collectPreferences.edit().putBoolean("invoiceScreenSendTutorial", false).apply();
        collectPreferences.edit().putBoolean("invoiceScreenDescTutorial", false).apply();
        collectPreferences.edit().putBoolean("invoiceSentBefore", true).apply();

        setContentView(R.layout.send_success_activity);

        // sentBill is assigned before the "Link" lookup, so a bill without "Link" is still kept;
        // the text view then keeps its layout text.
        try {
            sentBill = new JSONObject(getIntent().getExtras().getString("sentBill"));
            ((TextView) findViewById(R.id.successLinkTextView)).setText(sentBill.getString("Link"));
        }
        catch (Exception ex) {}

        testInvoice = getIntent().getExtras().getBoolean("testInvoice", false);

        Typeface font;
        // Only a stored "ar" selects the Arabic font; every other value gets the Latin one.
        if (currentLanguage.equals("ar")) {
            font = Typeface.createFromAsset(getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
        } else {
            font = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Light.otf");
        }

        ((TextView) findViewById(R.id.successHeaderTextView)).setTypeface(font);
        ((TextView) findViewById(R.id.successCopyTitle)).setTypeface(font);

        compeleteRegistrationButton = findViewById(R.id.completeRegistationButton);
        compeleteRegistrationButton.setTypeface(font);
        compeleteRegistrationButton.setText(NetworkUtil.getLocalisedString(currentLanguage, "SingleInvoiceTestRegisterButton", SuccessActivity.this));

        // Height 0 plus INVISIBLE makes the button take no space; INVISIBLE alone would still
        // reserve its area.
        if (! testInvoice) {
            ViewGroup.LayoutParams compeleteRegistrationButtonLayoutParams = compeleteRegistrationButton.getLayoutParams();
            compeleteRegistrationButtonLayoutParams.height = 0;
            compeleteRegistrationButton.setLayoutParams(compeleteRegistrationButtonLayoutParams);

            compeleteRegistrationButton.setVisibility(View.INVISIBLE);
        }

        // Unboxes the Boolean, which is always set above from getBoolean.
        if (singleInvoice == true) {
            final float scale = getResources().getDisplayMetrics().density;
            ImageView imageView = findViewById(R.id.successImageView);
            Glide.with(this).load(R.drawable.bill_sent).into(imageView);
            ((TextView) findViewById(R.id.successHeaderTextView)).setText(NetworkUtil.getLocalisedString(currentLanguage, "SingleInvoiceHeaderLabel", SuccessActivity.this));

            // shouldRefresh is set only for single invoices; the group branch sets
            // hideGroupTutorial instead.
            SharedPreferences.Editor collectPreferencesEditor = sharedPref.edit();
            collectPreferencesEditor.putBoolean("shouldRefresh", true);
            collectPreferencesEditor.apply();

            findViewById(R.id.successGroupImageView).setVisibility(View.GONE);

            // The share sheet opens one second after creation; the group branch schedules the same
            // call.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    shareInvoiceClicked(null);
                }
            }, 1000);
        }
        else {
            SharedPreferences.Editor collectPreferencesEditor = sharedPref.edit();
            collectPreferencesEditor.putBoolean("hideGroupTutorial", true);
            collectPreferencesEditor.apply();

            ((TextView) findViewById(R.id.successHeaderTextView)).setText(NetworkUtil.getLocalisedString(currentLanguage, "GroupInvoiceHeaderLabel", SuccessActivity.this));
            // Group invoices hide the single-invoice image and keep the group image.
            findViewById(R.id.successImageView).setVisibility(View.GONE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    shareInvoiceClicked(null);
                }
            }, 1000);
        }


        ((TextView) findViewById(R.id.successCopyTitle)).setText(NetworkUtil.getLocalisedString(currentLanguage, "SingleInvoiceCopyLabel", SuccessActivity.this));

        // The sound plays once and the player releases itself when playback completes.
        MediaPlayer mp = MediaPlayer.create(SuccessActivity.this, R.raw.file);
        mp.setLooping(false);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }


    /**
     * After a one-second delay, builds a showcase sequence: first the link text view with a custom
     * band shape, then the share button as a circle. Dismissing the second step opens the share
     * sheet one second later. The sequence ID is the current time in milliseconds, so each call
     * gets a new ID and the library does not treat it as already shown.
     */
    private void showTutorial(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Timestamp ts = new Timestamp(System.currentTimeMillis());

                // Color.parseColor reads "#AARRGGBB", so the mask colour carries its own alpha.
                int colorValue = Color.parseColor("#BB000000");

                ShowcaseConfig config = new ShowcaseConfig();
                config.setDelay(500); // half second between each showcase view
                MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(SuccessActivity.this, "" + ts.getTime());


                sequence.addSequenceItem(
                        new MaterialShowcaseView.Builder(SuccessActivity.this)
                                .setTarget((findViewById(R.id.successLinkTextView)))
                                .setDismissText("")
                                .setDismissOnTouch(true)
                                .setMaskColour(colorValue)
                                .setContentText(NetworkUtil.getLocalisedString(currentLanguage, "singleInvoiceSuccessTutorialLinkLabel", SuccessActivity.this))
                                .setShape(new Shape() {
                                    @Override
                                    public void updateTarget(Target target) {

                                    }

                                    @Override
                                    public void draw(Canvas canvas, Paint paint, int radius, int alpha) {
                                        final int[] location = new int[2];

                                        findViewById(R.id.successLinkTextView).getLocationOnScreen(location);
                                        int x = location[0];
                                        int y = location[1];
                                        int width = findViewById(R.id.successLinkTextView).getWidth();
                                        int height= findViewById(R.id.successLinkTextView).getHeight();

                                        Display display = getWindowManager().getDefaultDisplay();

                                        Point size = new Point();
                                        display.getSize(size);
                                        int showcaseWidth = size.x;

                                        RectF r = new RectF(  0, y
                                                            ,showcaseWidth, y + height);
                                        canvas.drawRect(r, paint);
                                    }

                                    // Fixed size values reported to the showcase library,
                                    // independent of the target view.
                                    @Override
                                    public int getWidth() {
                                        return 300;
                                    }

                                    @Override
                                    public int getHeight() {
                                        return 40;
                                    }

                                    @Override
                                    public int getTotalRadius() {
                                        return 0;
                                    }

                                    @Override
                                    public void setPadding(int padding) {

                                    }
                                }).build()

                );

                sequence.addSequenceItem(new MaterialShowcaseView.Builder(SuccessActivity.this)
                        .setTarget((findViewById(R.id.groupShareButton)))
                        .setDismissText("")
                        .setDismissOnTouch(true)
                        .setMaskColour(colorValue)
                        .setListener(new IShowcaseListener() {
                            @Override
                            public void onShowcaseDisplayed(MaterialShowcaseView materialShowcaseView) {
                            }

                            @Override
                            public void onShowcaseDismissed(MaterialShowcaseView materialShowcaseView) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        shareInvoiceClicked(null);
                                    }
                                }, 1000);
                            }
                        })
                        .setContentText(NetworkUtil.getLocalisedString(currentLanguage, "singleInvoiceSuccessTutorialShareButton", SuccessActivity.this))
                        .withCircleShape()
                        .build());

                sequence.start();
            }
        }, 1000);
    }

    /**
     * Copies "ShareText" and "Link" joined by a newline, e.g. "Pay here" and "L" give "Pay
     * here\nL", then shows a localised toast. Any failure skips both the copy and the toast.
     */
    public void copyLinkClicked(View view) {
        try {
            String msg = sentBill.getString("ShareText") + "\n" + sentBill.getString("Link");

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text", msg);
            clipboard.setPrimaryClip(clip);
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "billCopiedMessage", SuccessActivity.this), SuccessActivity.this);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Sends the same message as copyLinkClicked through an ACTION_SEND chooser. The view argument
     * is not read, so the delayed calls above pass null.
     */
    public void shareInvoiceClicked(View view) {
        try {
            String msg = sentBill.getString("ShareText") + "\n" + sentBill.getString("Link");

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(Intent.createChooser(sendIntent, "Share via"));
        }
        catch (Exception ex) {
        }
    }

    private void makeTheAppFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hides the support action bar along with the title feature requested above.
        getSupportActionBar().hide();
    }

    @Override
    public void onBackPressed()
    {
        // Test invoices report RESULT_OK to the caller; otherwise no result is set, so the caller
        // receives the default RESULT_CANCELED.
        if (testInvoice) {
            setResult(Activity.RESULT_OK);
            finish();
            // Called after finish so the exit uses the slide-down animation with no enter
            // animation.
            overridePendingTransition(0, R.anim.slide_down_info);
        }
        else {
            finish();
            overridePendingTransition(0, R.anim.slide_down_info);
        }
    }

    /**
     * Delegates to onBackPressed, so it returns the same result and uses the same animation.
     */
    public void startOnBoardingClicked(View view) {
        onBackPressed();
    }
}
