/*
 * Fetches the business-settings overview from the server, rebuilds a scrollable list with one row
 * per returned section plus fixed footer rows for sharing, announcements and account management,
 * and routes taps to other screens. The shared fields settings, sections, invalidSections and
 * announcementResponse are filled only by the overview request's success handler, and
 * updateSections and loadProfileImage read them, so they run from that handler after parsing.
 * onActivityResult reloads the overview when a child screen reports a change. It also takes a
 * picked image, saves a local copy and uploads it. A deeplink extra can open a section or the
 * announcement screen right after launch.
 */
package tap.gocollect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.artjimlop.altex.AltexImageDownloader;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mvc.imagepicker.ImagePicker;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainSettingsActivity extends AppCompatActivity {


    /**
     * Full-screen loading overlay faded in and out by updateLoader; initUI starts it fully
     * transparent.
     */
    protected RelativeLayout loadingView;
    /**
     * loadingBar2 is the small spinner over the profile image; it is made opaque when a download
     * starts, and only the downloader's onComplete makes it transparent again.
     */
    protected ProgressBar loadingBar, loadingBar2;
    private LinearLayout holderLayout;
    /**
     * The "settings" object of the overview response, holding businessName, logoUrl and sections;
     * it stays null until the first successful response.
     */
    private JSONObject settings;
    /**
     * Set only when a response contains "announcement". A later response without that key leaves
     * the earlier value in place, and announce() does nothing while this is null.
     */
    private JSONObject announcementResponse;
    /**
     * Each sections entry is read for title, valid and key; each invalidSections entry is matched
     * to a row by section_key and supplies the error_message shown when its warning icon is
     * tapped.
     */
    private JSONArray sections, invalidSections;
    /**
     * Read from the "lang" preference, defaulting to "en". The value "ar" selects the Arabic cell
     * layout and font, and the upper-cased value is sent as the LangCode header.
     */
    private String currentLanguage;
    private ImageView profileImageView;
    /**
     * Section to open once after the first render; updateSections resets it to "" so later reloads
     * do not reopen it.
     */
    private String autoOpenSectionKey;
    /**
     * Holds the first partnership whose type equals PartnershipType.BANK.toString(), passed on to
     * the popup screen.
     */
    private JSONObject partnershipResponse;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int INSTAGRAM_RESULT_CODE = 2;
    private static final int INNER_SECTION_RESULT_CODE = 3;
    /**
     * onActivityResult compares this one with resultCode, not requestCode, so any child returning
     * 999 takes the missing-info branch.
     */
    private static final int BUSINESS_RESULT_CODE = 999;
    private static final int ACCOUNTS_RESULT_CODE = 124;

    /**
     * Request code for the runtime storage-permission request made by startAnnounce and matched in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 12346;

    /**
     * Result sent back by onBackPressed.
     */
    private int  resultBack = RESULT_CANCELED;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);


        // requestWindowFeature must be called before setContentView, which is why this runs first.
        makeTheAppFullScreen();
        setContentView(R.layout.main_settings_layout);
        // Pans the window rather than resizing it when the soft keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        SharedPreferences pref = getSharedPreferences("collectPreferences", MODE_PRIVATE);
        currentLanguage =pref.getString("lang","en");

        // getExtras() is null when the activity is launched without extras, hence the guard; both
        // paths fall back to "".
        autoOpenSectionKey = getIntent().getExtras() != null ? getIntent().getExtras().getString("missingSectionKey","") : "";

        // initUI must run before loadSectionsOverview, because updateLoader animates loadingView,
        // which initUI looks up.
        initUI();
        loadSectionsOverview();

        Bundle extras = getIntent().getExtras();

        /*Handle deeplink*/
        if(extras != null) {
            // The deeplink targets are handled right away, while the overview request is still in
            // flight; section screens open on top of this one.
            String deeplinkExtra = extras.getString("deeplink_extra");

            if (deeplinkExtra != null){
                if (deeplinkExtra.equalsIgnoreCase("bankInfo")){
                    openSectionByKey("bankSettingsSectionKey");
                }
                else if (deeplinkExtra.equalsIgnoreCase("busInfo")){
                    openSectionByKey("businessSettingsSectionKey");
                }else if (deeplinkExtra.equalsIgnoreCase("announce")){
                    // After 1000 ms the overview response may have filled announcementResponse. If
                    // it has not, announce() returns without opening anything.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startAnnounce();
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Looks up the views, tints both spinners and makes the overlays transparent. It runs again
     * after the accounts screen returns RESULT_OK, resetting this state before the reload.
     */
    private void initUI(){
        loadingBar = findViewById(R.id.loadingBar);
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff0031"), PorterDuff.Mode.MULTIPLY);
        loadingBar2 = findViewById(R.id.loadingBarTwo);
        loadingBar2.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff0031"), PorterDuff.Mode.MULTIPLY);
        // Both loaders start invisible; updateLoader and loadProfileImage change only their alpha.
        loadingBar2.setAlpha(0.0f);
        loadingView = findViewById(R.id.loadingView);
        loadingView.setAlpha(0.0f);

        holderLayout = findViewById(R.id.settingsLayout);
        profileImageView = findViewById(R.id.profileImageView);

        RelativeLayout announceLayoutView = findViewById(R.id.announceLayoutView);
        // The announcement layout stays hidden; loadProfileImage still fills its image view so the
        // picture is ready when it is used.
        announceLayoutView.setVisibility(View.INVISIBLE);
    }

    private void makeTheAppFullScreen(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
    }

    /**
     * Posts {user_id, agent_id, position}, taken from the "userID", "agentID" and "setting"
     * preferences, as JSON to the overview endpoint. On success it stores the response in the
     * shared fields and rebuilds the screen. Every outcome hides the loader again.
     */
    private void loadSectionsOverview(){

        System.out.println("loadSectionsOverview is being called");
        // Fades the overlay in; each exit path below calls updateLoader(false) to fade it out.
        updateLoader(true);
        SharedPreferences pref = getSharedPreferences("collectPreferences", MODE_PRIVATE);

        JSONObject json = new JSONObject();
        try{
            json.put("user_id", pref.getString("userID",""));
            json.put("agent_id", pref.getString("agentID",""));
            json.put("position",pref.getString("setting", ""));

            // getBytes with a charset name can throw UnsupportedEncodingException; the outer catch
            // then hides the loader without sending anything.
            ByteArrayEntity entity = new ByteArrayEntity(json.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
            AsyncHttpClient client = new AsyncHttpClient();
            client.setUserAgent("mobile-version");
            client.addHeader("Content-Type","application/json");
            // The server receives the language upper-cased, for example "ar" becomes "AR".
            client.addHeader("LangCode", currentLanguage.toUpperCase());
            client.addHeader("APPVersion", NetworkUtil.appversion);
            client.addHeader("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());

            // The base URL can be overridden by the goCollectBuiregBaseUrl preference; the
            // endpoint path is appended to it.
            client.post(this,
                    pref.getString("goCollectBuiregBaseUrl","https://www.service-host.example/buireg/V1.3/api") + "/BusinessSettings/GetBusinessSettingsOverview",
                    entity,
                    "application/json; charset=utf-8",
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                // The body is decoded as UTF-8 before parsing, so Arabic text in
                                // titles survives.
                                JSONObject response = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));

                                System.out.println("response ismainsett"+response);

                                if(response.has("announcement")){
                                    announcementResponse = response.getJSONObject("announcement");
                                }

                                // Partnerships are scanned in order, and the break stops at the
                                // first BANK entry, so at most one popup opens per load. Each
                                // reload that returns one opens it again.
                                if(response.has("partnerships")){
                                    JSONArray partnerships = response.getJSONArray("partnerships");

                                    int partnershipsCount = partnerships.length();

                                    if(partnershipsCount > 0){

                                        for (int i=0; i< partnershipsCount; i++){
                                            JSONObject partnership = partnerships.getJSONObject(i);

                                            if(partnership.getString("type").equals(PartnershipType.BANK.toString())){
                                                partnershipResponse = partnership;
                                                showPartnershipPopup();
                                                break;
                                            }
                                        }
                                    }
                                }

                                // These three keys are required. If any is missing, the
                                // JSONException handler hides the loader and the existing rows
                                // stay as they were. The announcement and popup handled above have
                                // already taken effect by then.
                                settings = response.getJSONObject("settings");
                                sections = settings.getJSONArray("sections");
                                invalidSections = response.getJSONArray("invalid_sections");

                                // The loader fades out first, then the logo download starts, then
                                // the rows are rebuilt from the fields just set.
                                updateLoader(false);
                                loadProfileImage();
                                updateSections();


                            } catch (org.json.JSONException e) {
                                updateLoader(false);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable error) {
                            // On failure only the loader is hidden; the fields and rows from any
                            // earlier load remain.
                            updateLoader(false);
                        }
                    });
        }
        catch (Exception e) {
            updateLoader(false);
            e.printStackTrace();
        }
    }

    /**
     * Opens the popup only when a BANK partnership was found, passing it on as a JSON string
     * extra.
     */
    private void showPartnershipPopup(){
        if(partnershipResponse == null) return;

        Intent intent = new Intent(this, PartnershipPopupActivity.class);
        intent.putExtra("JSON_DATA", partnershipResponse.toString());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
    }

    /**
     * Rebuilds the whole list from the shared fields. It clears every child, adds one row per
     * section, then adds a header spacer with share and announce rows, and a second spacer with a
     * manage-accounts row. With three sections the layout ends up with 3 + 3 + 2 = 8 children.
     */
    private void updateSections(){

        holderLayout.removeAllViews();

        try {

            TextView sectionHeaderTextView = findViewById(R.id.businessNameTextView);
            // The business name fills the header above the list.
            sectionHeaderTextView.setText(settings.getString("businessName"));




            RelativeLayout mainSettingsSectionHeader = null;
            for(int i = 0 ; i < sections.length(); i++){
                // Each section gets its own inflated cell, Arabic or English by currentLanguage,
                // with the matching font asset.
                LayoutInflater inflater = LayoutInflater.from(this);
                final RelativeLayout mainSettingsSection;
                JSONObject section = sections.getJSONObject(i);

                Typeface myTypeface;
                if(currentLanguage.equals("ar")){
                    mainSettingsSection = (RelativeLayout)  inflater.inflate(R.layout.main_settings_ar_cell,null,false);
                    myTypeface = Typeface.createFromAsset(getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
                }else{
                    mainSettingsSection = (RelativeLayout) inflater.inflate(R.layout.main_settings_en_cell,null,false);
                    myTypeface = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Light.otf");
                }
                sectionHeaderTextView.setTypeface(myTypeface);

                ((TextView)mainSettingsSection.findViewById(R.id.inputField)).setText(section.getString("title"));
                ((TextView)mainSettingsSection.findViewById(R.id.inputField)).setTypeface(myTypeface);
                ((TextView)mainSettingsSection.findViewById(R.id.inputField)).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                // This first sets the warning icon from the section's "valid" flag.
                if(section.getString("valid").equals("0")){
                    mainSettingsSection.findViewById(R.id.warningImageView).setVisibility(View.VISIBLE);
                }
                else{
                    mainSettingsSection.findViewById(R.id.warningImageView).setVisibility(View.GONE);
                }

                // The section key is stored as the row's content description; openSectionClicked
                // reads it back from the tapped view to choose which section to open.
                mainSettingsSection.findViewById(R.id.inputField).setContentDescription(section.getString("key"));

                if(mainSettingsSectionHeader == null){

                    mainSettingsSectionHeader = (RelativeLayout)inflater.inflate(R.layout.section_header_cell,null,false);

                    ((TextView)mainSettingsSectionHeader.findViewById(R.id.sectionHeaderTextView)).setText(settings.getString("businessName"));

                    ((TextView)mainSettingsSectionHeader.findViewById(R.id.sectionHeaderTextView)).setTypeface(myTypeface);
                    mainSettingsSectionHeader.findViewById(R.id.sectionHeaderTextView).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);


                }

                // Rows are added in the server's section order.
                holderLayout.addView(mainSettingsSection);

                // This resets the icon to hidden and transparent whatever "valid" set above, so
                // its final state depends only on a match in invalidSections below.
                mainSettingsSection.findViewById(R.id.warningImageView).setAlpha(0.0f);
                mainSettingsSection.findViewById(R.id.warningImageView).setVisibility(View.INVISIBLE);

                // Linear scan of invalidSections for this section's key. The first match shows the
                // icon and breaks, so a duplicate entry never replaces the first entry's message.
                for (int j =0; j< invalidSections.length(); j++){
                    // Declared final so the click listener can capture the matched entry and read
                    // its error_message when tapped.
                    final JSONObject invalidInput = invalidSections.getJSONObject(j);
                    if(section.getString("key").equals(invalidInput.getString("section_key"))){
                        mainSettingsSection.findViewById(R.id.warningImageView).setAlpha(1.0f);
                        mainSettingsSection.findViewById(R.id.warningImageView).setVisibility(View.VISIBLE);
                        mainSettingsSection.findViewById(R.id.warningImageView).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    NetworkUtil.showToastMessage(invalidInput.getString("error_message"),MainSettingsActivity.this);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                        break;
                    }
                }
            }


            // Footer rows do not come from the server; they use localised strings and the same
            // language-dependent layout and font.
            LayoutInflater inflater = LayoutInflater.from(this);
            RelativeLayout announce;
            final RelativeLayout shareRow;
            RelativeLayout footerSectionHeader;

            Typeface myTypeface;
            if(currentLanguage.equals("ar")){
                announce = (RelativeLayout)  inflater.inflate(R.layout.main_settings_ar_cell,null,false);
                shareRow = (RelativeLayout)  inflater.inflate(R.layout.main_settings_ar_cell,null,false);
                myTypeface = Typeface.createFromAsset(getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
            }else{
                announce = (RelativeLayout) inflater.inflate(R.layout.main_settings_en_cell,null,false);
                shareRow= (RelativeLayout) inflater.inflate(R.layout.main_settings_en_cell,null,false);
                myTypeface = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Light.otf");
            }
            // A header cell with empty text acts only as a spacer between groups.
            footerSectionHeader = (RelativeLayout)inflater.inflate(R.layout.section_header_cell,null,false);
            ((TextView)footerSectionHeader.findViewById(R.id.sectionHeaderTextView)).setText("");

            ((TextView)footerSectionHeader.findViewById(R.id.sectionHeaderTextView)).setTypeface(myTypeface);
            footerSectionHeader.findViewById(R.id.sectionHeaderTextView).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);



            ((TextView)announce.findViewById(R.id.inputField)).setText(NetworkUtil.getLocalisedString(currentLanguage, "myBillsMenuAnnounceTitle",this));
            ((TextView)announce.findViewById(R.id.inputField)).setTypeface(myTypeface);

            // Footer rows never show a warning icon.
            announce.findViewById(R.id.warningImageView).setVisibility(View.GONE);

            announce.findViewById(R.id.inputField).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            announce.findViewById(R.id.inputField).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startAnnounce();
                }
            });


            ((TextView)shareRow.findViewById(R.id.inputField)).setText(NetworkUtil.getLocalisedString(currentLanguage, "myBillsMenuSettingsTitle",this));

            ((TextView)shareRow.findViewById(R.id.inputField)).setTypeface(myTypeface);

            shareRow.findViewById(R.id.warningImageView).setVisibility(View.GONE);

            shareRow.findViewById(R.id.inputField).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            shareRow.findViewById(R.id.inputField).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareTheApp();
                }
            });



            // The first footer group is added as spacer, share row, then announce row.
            holderLayout.addView(footerSectionHeader);
            holderLayout.addView(shareRow);
            holderLayout.addView(announce);



            // The announce variable is reused for the manage-accounts row. The row it held is
            // already attached to holderLayout, so reassigning the variable does not remove it.
            Typeface myTypeface2;
            if(currentLanguage.equals("ar")){
                announce = (RelativeLayout)  inflater.inflate(R.layout.main_settings_ar_cell,null,false);
                myTypeface2 = Typeface.createFromAsset(getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
            }else{
                announce = (RelativeLayout) inflater.inflate(R.layout.main_settings_en_cell,null,false);
                myTypeface2 = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Light.otf");
            }
            footerSectionHeader = (RelativeLayout)inflater.inflate(R.layout.section_header_cell,null,false);
            ((TextView)footerSectionHeader.findViewById(R.id.sectionHeaderTextView)).setText("");

            ((TextView)footerSectionHeader.findViewById(R.id.sectionHeaderTextView)).setTypeface(myTypeface2);
            footerSectionHeader.findViewById(R.id.sectionHeaderTextView).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);



            ((TextView)announce.findViewById(R.id.inputField)).setText(NetworkUtil.getLocalisedString(currentLanguage, "accountOptionsManage",this));
            ((TextView)announce.findViewById(R.id.inputField)).setTypeface(myTypeface2);

            announce.findViewById(R.id.warningImageView).setVisibility(View.GONE);

            announce.findViewById(R.id.inputField).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            announce.findViewById(R.id.inputField).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // false is passed as the "logout" extra to AccountsActivity.
                    manageAccounts(false);
                }
            });





            holderLayout.addView(footerSectionHeader);
            holderLayout.addView(announce);


            // The pending section from the launch intent opens only after the rows exist, and
            // clearing the key makes this happen once.
            if(!autoOpenSectionKey.equals("")){
                openSectionByKey(autoOpenSectionKey);
                autoOpenSectionKey = "";
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 23 and above WRITE_EXTERNAL_STORAGE must be granted at runtime. When it is missing,
     * the request goes out and announce() runs later from onRequestPermissionsResult. Below API 23
     * the permission is granted at install, so announce() runs at once.
     */
    private void startAnnounce() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPermission = (ContextCompat.checkSelfPermission(MainSettingsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED);
            if (!hasPermission) {
                ActivityCompat.requestPermissions(MainSettingsActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }else{
                announce();
            }
        }else {
            announce();
        }
    }


    /**
     * Sends the localised share text and the download link, separated by a newline, as plain text
     * through the system chooser.
     */
    private void shareTheApp(){

        String shareTxt = NetworkUtil.getShareTextForLanguage(currentLanguage,this);

        String link_str ="http://app-download.example/download";
        String text = shareTxt+"\n"+link_str;

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    /**
     * Downloads the profile picture asynchronously and places the result in both the profile image
     * view and the announcement image view, then reveals the pencil icon.
     */
    private void loadProfileImage(){

        try{
            loadingBar2.setAlpha(1.0f);

            AltexImageDownloader imageDownloader = new AltexImageDownloader(new AltexImageDownloader.OnImageLoaderListener() {
                @Override
                public void onError(AltexImageDownloader.ImageError error) {
                }
                @Override
                public void onProgressChange(int percent) {
                }
                @Override
                public void onComplete(Bitmap result) {
                    loadingBar2.setAlpha(0.0f);
                    profileImageView.setImageBitmap(result);
                    findViewById(R.id.pencilImgeView).setAlpha(1.0f);

                    ImageView announceImage =  findViewById(R.id.announceProfileImageView);
                    announceImage.setImageBitmap(result);

                }
            });

            // The static InstagramProfileActivity.imageString takes priority over the logoUrl from
            // settings whenever it is non-null.
            if(InstagramProfileActivity.imageString != null){
                imageDownloader.download(InstagramProfileActivity.imageString, false);
            }
            else{
                // A missing logoUrl throws JSONException here, which is caught, and no download
                // starts.
                imageDownloader.download(settings.getString("logoUrl"), false);
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Posting with a delay of 0 runs the animation on the next pass of the message loop rather
     * than inline. Fade-in takes 500 ms and fade-out 1000 ms. The alpha is set before and after
     * each animation because a view AlphaAnimation changes only how the view is drawn, not its
     * alpha property.
     */
    private void updateLoader(boolean isLoading) {
        if(isLoading){
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    final Animation animation = new AlphaAnimation(0.0f, 1.0f); // Change alpha from invisible to fully visible
                    loadingView.setAlpha(0.0f);
                    animation.setDuration(500); // duration - half a second
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            loadingView.setAlpha(1.0f);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    loadingView.startAnimation(animation);
                }
            }, 0);
        }else{
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    final Animation animation = new AlphaAnimation(1.0f, 0.0f); // Change alpha from fully visible to invisible
                    loadingView.setAlpha(1.0f);
                    animation.setDuration(1000); // duration - one second
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            loadingView.setAlpha(0.0f);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    loadingView.startAnimation(animation);
                }
            }, 0);
        }
    }

    /**
     * A public method taking a View, the form used for an onClick attribute in a layout. The row's
     * content description, set to the section key in updateSections, becomes the sectionKey extra.
     */
    public void openSectionClicked(View V){
        Intent myIntent = new Intent(this, InnerSettingsActivity.class);
        myIntent.putExtra("sectionKey",V.getContentDescription());
        MainSettingsActivity.this.startActivityForResult(myIntent, INNER_SECTION_RESULT_CODE);
        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);

    }

    /**
     * Same as openSectionClicked but with a known key, used for deeplinks and the auto-open key. A
     * RESULT_OK result triggers a reload.
     */
    public void openSectionByKey(String sectionKey){
        Intent myIntent = new Intent(this, InnerSettingsActivity.class);
        myIntent.putExtra("sectionKey",sectionKey);
        MainSettingsActivity.this.startActivityForResult(myIntent, INNER_SECTION_RESULT_CODE);
        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
    }

    /**
     * Changes the default Locale and the base context's resource configuration to currentLanguage
     * before building the dialog. The dialog offers two choices: index 0 opens the Instagram
     * picker and index 1 opens the device image picker.
     */
    public void changeLogoClicked(View V){

        AlertDialog.Builder builder = new AlertDialog.Builder(MainSettingsActivity.this);

        final CharSequence[] items = new CharSequence[2];
        Locale myLocale = new Locale(currentLanguage);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        items[0] = NetworkUtil.getLocalisedString(currentLanguage, "logoInstagramOption",this);
        items[1] = NetworkUtil.getLocalisedString(currentLanguage, "logoLibraryOption",this);

        builder.setTitle(Html.fromHtml("<font color='#FF0031' style='text-align:center;'>"+NetworkUtil.getLocalisedString(currentLanguage, "logoUploadTitle",this)+"</font>")
        );

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if(item == 0){
                    showInstagramProfile();
                }
                else if(item == 1){
                    showImagePicker();
                }
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Passes the stored user and agent ids; a RESULT_OK result reloads the overview, which also
     * picks up any new InstagramProfileActivity.imageString.
     */
    private void showInstagramProfile(){
        SharedPreferences pref = getSharedPreferences("collectPreferences", MODE_PRIVATE);
        Intent intent = new Intent(this, InstagramProfileActivity.class);
        intent.putExtra("userID",pref.getString("userID",""));
        intent.putExtra("agentID",pref.getString("agentID",""));
        this.startActivityForResult(intent, INSTAGRAM_RESULT_CODE);
        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
    }

    /**
     * The picked image comes back through onActivityResult's final branch.
     */
    private void showImagePicker() {
        com.mvc.imagepicker.ImagePicker.pickImage(this,"Select your image:");
    }

    /**
     * Branch order matters. Instagram and inner-section results reload only on RESULT_OK. Any
     * resultCode of 999 opens the missing-info screen. Accounts RESULT_OK re-inits and reloads.
     * Everything else, including those requests when they return another result code, is handed to
     * ImagePicker.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == INSTAGRAM_RESULT_CODE) && (resultCode == RESULT_OK)) {
            loadSectionsOverview();
        }
        else if((requestCode == INNER_SECTION_RESULT_CODE) && (resultCode == RESULT_OK)){
            loadSectionsOverview();
        }
        else if (resultCode == BUSINESS_RESULT_CODE) {
            SharedPreferences pref = getSharedPreferences("collectPreferences", MODE_PRIVATE);


            // An empty missingInfoKey preference marks civil info as missing; a non-empty one
            // marks business info and is forwarded as missingSectionKey.
            Intent intent = new Intent(this, MissingInfoActivity.class);
            intent.putExtra("missingBankInfo",false);
            String missingInfoSectionKey = pref.getString("missingInfoKey","");

            if(missingInfoSectionKey.equalsIgnoreCase(""))
                intent.putExtra("missingCivilInfo",true);
            else
                intent.putExtra("missingBusinessInfo",true);

            intent.putExtra("fromSettings",true);
            intent.putExtra("missingSectionKey",missingInfoSectionKey);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);

        }
        else if ((requestCode == ACCOUNTS_RESULT_CODE) && (resultCode == RESULT_OK)) {

            // initUI re-finds the views and resets both overlays before the reload.
            initUI();

            loadSectionsOverview();

        }
        else {
            try {
                // A null bitmap means the result carried no picked image, and the method ends
                // without uploading.
                Bitmap bitmap = ImagePicker.getImageFromResult(this, requestCode, resultCode, data);

                if(bitmap == null)
                    return;

                updateLoader(true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();


                    // The upload copy is compressed to JPEG quality 10; the local file below is
                    // written separately at quality 20.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 10, stream);


                ContextWrapper cw = new ContextWrapper(getApplicationContext());
                // getDir returns an app-private directory, created if needed, so the file needs no
                // storage permission.
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

                // Keep a local copy of the picked profile picture


                File file = new File(directory, "profile.jpg");

                SharedPreferences pref = getSharedPreferences("collectPreferences", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                FileOutputStream fos = null;

                try {
                    fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos);

                    // Only the directory path is stored; the file name profile.jpg is fixed, and
                    // each pick overwrites the previous one.
                    editor.putString("profileImageDir", directory.getAbsolutePath());
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Base64.DEFAULT wraps the output with line breaks, and those breaks become part
                // of the JSON string value.
                String base64String = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);


                try {

                    // Language, app version and license code go in the body as well as in the
                    // request headers.
                    JSONObject json = new JSONObject();
                    json.put("user_id", pref.getString("userID",""));
                    json.put("agent_id", pref.getString("agentID",""));
                    json.put("LangCode", currentLanguage.toUpperCase());
                    json.put("APPVersion", NetworkUtil.appversion);
                    json.put("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
                    json.put("image_byte_array", base64String);

                    StringEntity entity = new StringEntity(json.toString(), "UTF-8");
                    entity.setContentType(new BasicHeader("Content-Type", "application/json; charset=utf-8"));

                    AsyncHttpClient client = new AsyncHttpClient();
                    client.addHeader("LangCode", currentLanguage.toUpperCase());
                    client.addHeader("APPVersion", NetworkUtil.appversion);
                    client.addHeader("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());

                    // Unlike the overview request, this one is posted with a null Context.
                    client.post(null,
                            pref.getString("goCollectBuiregBaseUrl","https://www.service-host.example/buireg/V1.3/api") + "/ProfilePicture/UploadProfilePicture",
                            entity,
                            "application/json; charset=utf-8",
                            new AsyncHttpResponseHandler() {


                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    try {
                                        // The new bitmap is shown immediately. The overview reload
                                        // that follows then runs loadProfileImage, which may
                                        // replace it with the server's downloaded image.
                                        updateLoader(false);
                                        profileImageView.setImageBitmap(bitmap);
                                        JSONObject response = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));

                                        Log.d("dd", response.toString());

                                        loadSectionsOverview();

                                    } catch (org.json.JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable error) {
                                    // On failure the loader is hidden and the previous picture
                                    // stays on screen.
                                    updateLoader(false);
                                    // The body is missing when the request never reached the server
                                    if (res != null) {
                                        new String(res, StandardCharsets.UTF_8);
                                    }
                                    error.getMessage();
                                }
                            });


                } catch (Exception e) {
                    updateLoader(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                updateLoader(false);
            }
        }

    }

    /**
     * Writes the "res" extra into the intent that started this activity and returns it with
     * resultBack, then finishes with a slide-down transition.
     */
    @Override
    public void onBackPressed(){
        // resultBack is RESULT_CANCELED unless manageAccounts has run, in which
        // case it is RESULT_OK. The res extra is always "logout".
        setResult(resultBack, getIntent().putExtra("res", "logout"));

        finish();

        overridePendingTransition(0, R.anim.slide_down_info);
    }

    private void manageAccounts(boolean noUserId) {

        // Set before launching, so a later back press returns RESULT_OK even if the accounts
        // screen was cancelled.
        resultBack = RESULT_OK;

        Intent myIntent = new Intent(this, AccountsActivity.class);
        myIntent.putExtra("lang",currentLanguage);
        myIntent.putExtra("logout",noUserId);
        // A RESULT_OK from the accounts screen re-inits the UI and reloads the overview in
        // onActivityResult.
        MainSettingsActivity.this.startActivityForResult(myIntent, ACCOUNTS_RESULT_CODE);
        overridePendingTransition(R.anim.slide_up_info,  R.anim.no_change);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // An empty grantResults array, which happens when the request is interrupted, is
                // treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    announce();

                } else {
                    Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
                }
                // The return keeps this case from reaching the default branch.
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Opens the announcement screen with the stored JSON; before the overview has supplied an
     * announcement it does nothing.
     */
    private void announce(){
        if(announcementResponse == null) return;

        Intent myIntent = new Intent(this, AnnounceActivity.class);
        myIntent.putExtra("announcement_json",announcementResponse.toString());
        startActivity(myIntent);
        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);

    }

    /**
     * Builds a path under external storage at Android/data/<package name>/Files and creates the
     * directories if needed, returning null if mkdirs fails.
     */
    private File getOutputMediaFile(){
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                + "/Android/data/"
                + getApplicationContext().getPackageName()
                + "/Files");

        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                return null;
            }
        }

        // The name is "MI_" plus the two-digit day, two-digit month, four-digit year, an
        // underscore, then hour and minute. Two calls within the same minute therefore produce the
        // same file name.
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date());
        File mediaFile;
        String mImageName="MI_"+ timeStamp +".jpg";
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);
        return mediaFile;
    }
}
