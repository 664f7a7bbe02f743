/*
 * Runs a multi-step business sign-up screen. It has a header strip with a language flag and a
 * cancel button. Step one takes the business type, sector, name and an optional Instagram handle,
 * step two takes name and email, step three takes a password, and a success panel ends the flow.
 * onCreate fetches sectors and countries from the registration API, whose base address is read
 * from the goCollectBuiregBaseUrl preference. Each Next button validates its fields, calls an API
 * and fades to the next layout, with showLoader and hideLoader wrapped around each request. The
 * steps share the fields selectedSectorIndex, selectedCountryIndex, businessType, the parsed JSON
 * arrays and the ids returned by account creation. The back button and the dismiss button read
 * those ids to hand the new business to LoginManager.
 */
package tap.gocollect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.jaredrummler.android.device.DeviceName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rengwuxian.materialedittext.MaterialEditText;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import info.hoang8f.widget.FButton;

import io.intercom.okhttp3.Call;
import io.intercom.okhttp3.Callback;
import io.intercom.okhttp3.OkHttpClient;
import io.intercom.okhttp3.Request;
import io.intercom.okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tap.gocollect.AuthFlow.NewLoginActivity;
import tap.gocollect.AuthFlow.LanguageActivity;
import tap.gocollect.AuthFlow.WelcomeActivity;
import tap.gocollect.FrameWork.Localization.Localization;
import tap.gocollect.FrameWork.URLRequest.JSON;
import tap.gocollect.Helpers.D;
import tap.gocollect.Helpers.FontHelper;
import tap.gocollect.Helpers.TapApplication;
import tap.gocollect.Network.CountryManager;
import tap.gocollect.Network.LoginManager;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for the test-invoice screen that showStepTwo opens. onActivityResult matches
     * it, copies the returned contact details into the step-two fields and then calls showStepTwo
     * again.
     */
    private static final int TEST_INVOICE_RESULT = 12;
    /**
     * Request code for the PopUPSelection country picker. The result carries the chosen object and
     * its key, and these are matched against supporyedRegistrationCountries.
     */
    private static final int REGISTERATION_COUNTRY_INTENT = 123;

    /**
     * Holds "", "ind" or "corp" and is sent as business_type. individualClicked and corpClicked
     * compare against it, so clicking the type that is already selected replays no animation.
     */
    private String businessType = "";
    /**
     * Labels for the sector dialog, in the current language. Entry i is the label of sectors[i],
     * so the dialog's index can be used directly on the JSON array.
     */
    private CharSequence[] sectorsDataSource;
    private CharSequence[] countryCodesDataSource;
    /**
     * Index into sectors. loadSectors sets it to -1, and -1 means no sector is picked. The Next
     * checks of step one and step two reject -1 before CreateAccount reads sectors at this index.
     */
    private int selectedSectorIndex;
    /**
     * Row of the country arrays whose flag and businessTypeAllowed value are used. Both
     * updateRegisterationCountry and the step-two country dialog write it.
     */
    private int selectedCountryIndex;
    private JSONArray sectors;
    private JSONArray countryCodes;
    /**
     * Second parse of the countries response. It stays null until loadCountries succeeds, and
     * individualClicked and corpClicked skip their country check while it is null.
     */
    private JSONArray supporyedRegistrationCountries;

    protected ProgressBar loadingBar;

    private LinearLayout stepOneTypeLayout;
    private LinearLayout stepOneInfoLayout;
    private RelativeLayout stepOneLayout;
    private RelativeLayout stepTwoLayout;
    private RelativeLayout stepThreeLayout;
    private RelativeLayout stepSuccessLayout;
    /**
     * Business-name field. Its text is sent as profile_name and profile validation checks it.
     * textWatcher clears it when Arabic-script text is typed.
     */
    private MaterialEditText stepOneBussinesNameEditText;
    private RelativeLayout stepOneInfoIndividualLayout;
    private RelativeLayout stepOneInfoCorpLayout;
    private RelativeLayout mainLayout;

    private TextView stepOneHeaderTextView;
    private MaterialEditText stepOneSectorEditText;
    /**
     * Set in setupLocalization. logicFordecodingImage uses it as the Context for its toast.
     */
    private RegisterActivity self;
    /**
     * Index of the business country in the country arrays. It is the row whose country_code
     * matches the chosen_country_code preference, or the KW row when none matches. It stays -1
     * when neither is found.
     */
    private int selectedBussinessCountry;
    /**
     * Universal Image Loader singleton. onCreate initialises it after initUI, and
     * updateStepTwoCountryFlag uses it to fetch flag bitmaps.
     */
    private ImageLoader imageLoader;
    private ImageView stepOneHandlerArImageView;
    protected RelativeLayout loadingView;
    /**
     * Read from the launching intent. While it is true, showStepTwo opens the test-invoice screen
     * instead of fading to step two, and then clears the flag so the next call animates normally.
     */
    private boolean testInvoice;
    private ImageView registerationCountryButton;
    private RelativeLayout stepZeroLayout;
    /**
     * Sent as busLogo to the test-invoice screen. It starts as an empty string.
     */
    private String instagramLogoUrl = "";
    private RelativeLayout instagramLayout;
    private WebView instgaramWebview;
    /**
     * Profile page prefix. The handle typed in step one is appended to it to build the address the
     * WebView loads.
     */
    String instgramUrl = "https://www.instagram.com/";
    /**
     * Profile picture address pulled from the Instagram page by logicFordecodingImage, with
     * "&amp;" turned back into "&". CreateAccount sends it as profile_pic_url_hd.
     */
    private String imageString;
    String imageLink;
    /**
     * Instagram handle captured when profile validation succeeds. It is used for the page address
     * and for the step-one analytics.
     */
    String instagramProfile;
    /**
     * accountId, agentId, businessName and userLogo come from a successful CreateAccount response.
     * onBackPressed and dismissButtonClicked copy them into the business JSON given to
     * LoginManager.
     */
    String accountId;
    String agentId;
    String businessName;
    String userLogo;
    /**
     * Language code read from the "lang" preference. After setupLocalization it is always "en",
     * "ar" or "fr". It picks fonts, label keys and text alignment, and "ar" selects the Arabic
     * variants.
     */
    protected String currentLanguage;
    private String selectedCountryCodeNew;
    ImageView countryFlag;
    /**
     * Drawable resource id of the flag returned by LanguageActivity. A missing extra gives 1.
     */
    int countryFlagImg;
    ImageView cancelButton;
    private boolean alertShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so the full-screen setup has to
        // run first.
        makeTheAppFullScreen();
        setContentView(R.layout.register_layout);

        // Pan mode moves the window up rather than resizing it, so the step layouts keep their
        // size when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        SharedPreferences sp = getSharedPreferences("collectPreferences", MODE_PRIVATE);
        currentLanguage = sp.getString("lang", "en");

        // The flag is reset so that a success from an earlier run does not make onBackPressed take
        // the finished-registration path.
        D.registrationFinished = false;
        if (getIntent().getExtras() != null)
            testInvoice = getIntent().getExtras().getBoolean("testInvoice", false);

        // initUI has to run first: it assigns mainLayout and may rewrite currentLanguage through
        // setupLocalization, and iterateThroughViews reads both.
        this.initUI();
        this.iterateThroughViews(mainLayout);

        this.imageLoader = ImageLoader.getInstance();
        this.imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        // Both requests start at once, and each pairs its own showLoader and hideLoader. Step one
        // becomes visible only when the sectors arrive.
        this.loadSectors();
        this.loadCountries();

    }

    /**
     * Binds the views, sets the starting state of each step layout, attaches the keyboard Done
     * handlers and the name watcher, and then applies the stored language.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initUI()
    {

        loadingBar = findViewById(R.id.loadingBar);
        // MULTIPLY tints the indeterminate spinner drawable with the app's red.
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff0031"), PorterDuff.Mode.MULTIPLY);

        loadingView = findViewById(R.id.loadingView);
        // The loading overlay starts fully transparent. showLoader and hideLoader fade it with
        // AlphaAnimations and set the final alpha when each animation ends.
        loadingView.setAlpha(0);

        mainLayout = findViewById(R.id.mainLayout);
        stepOneLayout = findViewById(R.id.stepOneLayout);
        registerationCountryButton = findViewById(R.id.registerationCountryButton);

        stepOneTypeLayout = findViewById(R.id.stepOneBusinessTypeLayout);
        stepOneInfoLayout = findViewById(R.id.stepOneBusinessInfoLayout);
        stepOneInfoIndividualLayout = findViewById(R.id.stepOneInfoIndividualLayout);
        stepOneInfoCorpLayout = findViewById(R.id.stepOneInfoCorpLayout);
        stepOneHeaderTextView = findViewById(R.id.stepOneHeaderTextView);
        stepOneSectorEditText = findViewById(R.id.stepOneSectorEditText);

        stepOneBussinesNameEditText = findViewById(R.id.stepOneBussinesNameEditTex);

        // Step one starts at alpha 0, and showStepOne fades it in after the sectors load. The info
        // block stays GONE until a business type is picked.
        stepOneLayout.setAlpha(0);
        stepOneHeaderTextView.setAlpha(1);
        stepOneTypeLayout.setAlpha(1);
        stepOneInfoLayout.setAlpha(0);
        stepOneInfoLayout.setVisibility(View.GONE);


        stepZeroLayout = findViewById(R.id.stepZeroLayout);
        // The flag and cancel views live inside the step-zero header. The cancel click reaches
        // onClick, which calls onBackPressed.
        countryFlag = stepZeroLayout.findViewById(R.id.ivCountryFlagc);
        cancelButton = stepZeroLayout.findViewById(R.id.ivCancel);
        cancelButton.setOnClickListener(this);

        stepTwoLayout = findViewById(R.id.stepTwoLayout);
        // Every later step starts GONE and transparent. The transition methods test VISIBLE to
        // decide which layout to fade out, so this starting state has to hold.
        stepTwoLayout.setAlpha(0);
        stepTwoLayout.setVisibility(View.GONE);

        stepThreeLayout = findViewById(R.id.stepThreeLayout);
        stepThreeLayout.setAlpha(0);
        stepThreeLayout.setVisibility(View.GONE);

        stepSuccessLayout = findViewById(R.id.stepSuccessLayout);
        stepSuccessLayout.setAlpha(0);
        stepSuccessLayout.setVisibility(View.GONE);
        instagramLayout = findViewById(R.id.instagramLayout);
        instgaramWebview = findViewById(R.id.instagramWebview);


        // When the saved country code is EG, JO or LB, the individual option is removed from the
        // layout.
        selectedCountryCodeNew = getSharedPreferences("collectPreferences", MODE_PRIVATE).getString("chosen_country_code", "");
        if (this.selectedCountryCodeNew!= null && (this.selectedCountryCodeNew.equals("EG") || this.selectedCountryCodeNew.equals("JO") || this.selectedCountryCodeNew.equals("LB"))) {
                stepOneInfoIndividualLayout.setVisibility(View.GONE);
            }


        MaterialEditText phoneEditText = findViewById(R.id.stepTwoPhoneEditTex);
        // Pressing Done on the phone field runs the step-two Next logic, as if the button had been
        // tapped.
        phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    stepTwoNextClicked(null);
                }

                // Returning false leaves the editor's own handling of the action in place.
                return false;
            }
        });

        MaterialEditText confirmPasswordEditText = findViewById(R.id.stepThreeConfirmPasswordEditTex);
        // Done on the confirm-password field submits step three.
        confirmPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    stepThreeNextClicked(null);
                }

                return false;
            }
        });

        // The watcher rejects Arabic-script characters in the business name.
        stepOneBussinesNameEditText.addTextChangedListener(textWatcher);

        // The locale is set before setupLocalization, which reads the current locale string to
        // pick the flag bitmap.
        if (Localization.getInstance() != null)
            Localization.getInstance().setLocaleFromString(currentLanguage);
        System.out.println("current language is "+currentLanguage);
        setupLocalization();
    }

    /**
     * Walks a view tree recursively. On each view it installs a keyboard-hiding touch listener. It
     * applies the language's font and alignment, uses the content description as a localisation
     * key for the text or hint, and hides views by tag depending on the language.
     */
    private void iterateThroughViews(ViewGroup parent) {
        int children_count = parent.getChildCount();
        Typeface typeface;
        if (currentLanguage.equals("ar")) {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
        } else {
            typeface = Typeface.createFromAsset(getAssets(),
                    "fonts/HelveticaNeue-Light.otf");
        }
        for (int i = 0; i < children_count; i++) {
            View child = parent.getChildAt(i);

            // Every view except the material edit texts hides the keyboard on touch
            if (!(child instanceof EditText && child instanceof MaterialEditText)) {
                child.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        RegisterActivity.hideSoftKeyboard(RegisterActivity.this);
                        // Returning false lets the touch go on to the view's normal handling after
                        // the keyboard is hidden.
                        return false;
                    }
                });
            }


            String localisedID;
            // The content description is treated as a localisation key, and an empty key keeps the
            // text from the layout. Example: a description such as "newUserEmptyFieldsMessage"
            // would be swapped for NetworkUtil's string for that key.
            CharSequence contentDescription = child.getContentDescription();
            if (contentDescription == null) {
                localisedID = "";
            }
            else{
                localisedID = contentDescription.toString();
            }

            // Groups are only recursed into and are not styled themselves. Because of the else-if
            // order, MaterialEditText is handled before EditText and Button before TextView, so
            // each subclass gets its own branch instead of the TextView one.
            if (child instanceof ViewGroup) {
                this.iterateThroughViews((ViewGroup)child);
            } else if (child instanceof Button) {
                ((Button)child).setTypeface(typeface);
                if (!localisedID.equals("")) {
                    ((Button)child).setText(NetworkUtil.getLocalisedString(this.currentLanguage, localisedID, this));
                }
            } else if (child instanceof MaterialEditText) {
                ((MaterialEditText)child).setTypeface(typeface);
                if (currentLanguage.equals("ar")) {
                    ((MaterialEditText)child).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                }
                Log.d("ss", localisedID);
                if (!localisedID.equals("")) {
                    Log.d("ss",NetworkUtil.getLocalisedString(this.currentLanguage, localisedID, this));
                    ((MaterialEditText)child).setHint(NetworkUtil.getLocalisedString(this.currentLanguage, localisedID, this));
                }
            }else if (child instanceof EditText) {
                ((EditText)child).setTypeface(typeface);
                if (currentLanguage.equals("ar")) {
                    ((EditText)child).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                }
                Log.d("ss", localisedID);
                if (!localisedID.equals("")) {
                    Log.d("ss",NetworkUtil.getLocalisedString(this.currentLanguage, localisedID, this));
                     ((EditText)child).setHint(NetworkUtil.getLocalisedString(this.currentLanguage, localisedID, this));
                }
            } else if (child instanceof FButton) {
                ((FButton)child).setTypeface(typeface);
                if (!localisedID.equals("")) {
                    ((FButton)child).setText(NetworkUtil.getLocalisedString(this.currentLanguage, localisedID, this));
                }
            } else if (child instanceof TextView) {
                ((TextView)child).setTypeface(typeface);
                // The two success-panel labels get the roman Arabic face in every language,
                // replacing the light face set just above.
                if (child.getId() == R.id.successHeaderTextView || child.getId() == R.id.successEmailTextView) {
                    ((TextView)child).setTypeface(Typeface.createFromAsset(getAssets(),
                            "fonts/neue-helvetica-arabic-55-roman-arabic.ttf"));
                }
                Log.d("ss", localisedID);
                if (!localisedID.equals("")) {
                    Log.d("ss",NetworkUtil.getLocalisedString(this.currentLanguage, localisedID, this));
                    ((TextView)child).setText(NetworkUtil.getLocalisedString(this.currentLanguage, localisedID, this));
                }
            }
            // Views tagged "111" are hidden in Arabic, views tagged "222" in the other languages
            if (!this.currentLanguage.equals("ar")) {
                if (child.getTag() != null && child.getTag().equals("222")) {
                    child.setVisibility(View.GONE);
                }
            } else if (child.getTag() != null && child.getTag().equals("111")) {
                child.setVisibility(View.GONE);
            }
        }
    }

    /**
     * GETs /Sector/GetSectors with the AppLicenseCode header. On success it stores the array,
     * builds the labels for the current language, clears the sector selection and fades in step
     * one. On failure it only hides the loader, so step one stays at alpha 0.
     */
    private void loadSectors() {
        this.showLoader();

        try {
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            asyncHttpClient.setUserAgent("mobile-version-an");

            StringEntity jsonParams = null;
            Context context = null;

            String url = null;
            SharedPreferences sp = getSharedPreferences("collectPreferences", MODE_PRIVATE);
            // The address after the key is used when the goCollectBuiregBaseUrl preference is
            // absent.
            String serverURL = sp.getString("goCollectBuiregBaseUrl", "https://www.registration.example/buireg/V1.3/api");
            url = serverURL  + "/Sector/GetSectors";

            asyncHttpClient.addHeader("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());

            // A null context and a null entity make this a plain GET. The content type is passed
            // along with it.
            asyncHttpClient.get(context, url, jsonParams, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    hideLoader();

                    try {
                        // The body is decoded as UTF-8 and must be a JSON array. If any item lacks
                        // the label key, a JSONException is thrown and step one is never shown.
                        sectors = new JSONArray(new String(responseBody, Charset.forName("UTF-8")));
                        // The selection is reset on every load, including the reload after a
                        // language change, so a sector index from the old list cannot be used.
                        selectedSectorIndex = -1;
                        sectorsDataSource = new CharSequence[sectors.length()];

                        String labelKey = "sector_name_en";
                        if (currentLanguage.equals("ar")) {
                            labelKey = "sector_name_ar";
                        }

                        for (int i = 0; i < sectors.length(); i++) {
                            sectorsDataSource[i] = sectors.getJSONObject(i).getString(labelKey);
                        }

                        showStepOne();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Only the loader is hidden here. No message is shown.
                    hideLoader();
                }
            });
        } catch (Exception e) {
            // Covers failures that happen while building the request, before any callback.
            hideLoader();

            e.printStackTrace();
        }
    }
    /**
     * GETs /Country/GetCountries. It fills both country arrays and the picker labels, chooses the
     * business country from the saved code with Kuwait as the fallback, and applies that choice
     * through updateRegisterationCountry.
     */
    private void loadCountries() {
        this.showLoader();

        try {
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            asyncHttpClient.setUserAgent("mobile-version-an");

            StringEntity jsonParams = null;
            Context context = null;

            String url = null;
            SharedPreferences sp = getSharedPreferences("collectPreferences", MODE_PRIVATE);
            String serverURL = sp.getString("goCollectBuiregBaseUrl", "https://www.registration.example/buireg/V1.3/api");
            url = serverURL + "/Country/GetCountries";

            asyncHttpClient.addHeader("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());

            asyncHttpClient.get(context, url, jsonParams, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    hideLoader();

                        try {

                            countryCodes = new JSONArray(new String(responseBody, Charset.forName("UTF-8")));
                            // countryCodes and supporyedRegistrationCountries are two separate
                            // parses of the same response body. An index that is valid in one is
                            // therefore valid in the other, and in countryCodesDataSource. The
                            // rest of the class relies on this when it uses selectedCountryIndex on
                            // either array.
                            supporyedRegistrationCountries = new JSONArray(new String(responseBody, Charset.forName("UTF-8")));
                            // Starts at 0. updateRegisterationCountry replaces it with the chosen
                            // business country.
                            selectedCountryIndex = 0;
                            selectedBussinessCountry = -1;

                            // Stays -1 when no row has country_code KW.
                            Integer kwIndex = -1;

                            countryCodesDataSource = new CharSequence[countryCodes.length()];
                            int i;

                            String labelKey = "country_name_english";
                            if (currentLanguage.equals("ar")) {
                                labelKey = "country_name_arabic";
                            }

                            SharedPreferences sp = getSharedPreferences("collectPreferences", MODE_PRIVATE);
                            String currentCountryCode = sp.getString("chosen_country_code", "");
                            // The field is refreshed from the preference together with the local
                            // copy used for matching.
                            selectedCountryCodeNew = sp.getString("chosen_country_code", "");

                            for (i = 0; i < countryCodes.length(); i++) {

                                String label = countryCodes.getJSONObject(i).getString(labelKey);
                                countryCodesDataSource[i] = label;
                                // Every row is checked against both codes, so with duplicate codes
                                // the last matching row wins.
                                if (countryCodes.getJSONObject(i).getString("country_code").equalsIgnoreCase("KW")) {
                                    kwIndex = i;
                                }
                                if( currentCountryCode.equalsIgnoreCase(countryCodes.getJSONObject(i).getString("country_code")) ) {
                                    selectedBussinessCountry = i;
                                }
                            }

                            // Example: with an empty chosen_country_code nothing matches, because
                            // "" never equals a non-empty code, so the KW row is used. With
                            // neither match the index stays -1, the later getJSONObject(-1)
                            // lookups throw, and updateRegisterationCountry ends in its catch
                            // block.
                            if (selectedBussinessCountry == -1) {
                                selectedBussinessCountry = kwIndex;
                            }

                            updateRegisterationCountry();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    hideLoader();
                }
            });
        } catch (Exception e) {
            hideLoader();

            e.printStackTrace();
        }
    }

    /**
     * Applies the chosen business country. It copies the index, lets CountryManager's current
     * country decide which business types are allowed and possibly preselect one, and loads the
     * country flag into the header with Glide.
     */
    private void updateRegisterationCountry() {
        // selectedCountryIndex is set to the business-country index. From here on, the flag, the
        // business-type checks and the step-two flag all read the same row of the country arrays.
        this.selectedCountryIndex = this.selectedBussinessCountry;
        System.out.println("selected country code"+selectedCountryIndex);

        try {
            // Example: businessTypeAllowed "Corp" lowercases to "corp", which dims the individual
            // circle to 0.3 and runs corpClicked as if tapped. Any value other than all, corp or
            // ind leaves the circles as they are.
            if (CountryManager.getInstance().getCurrentCountry() != null) {
                String businessTypeAllowed = CountryManager.getInstance().getCurrentCountry().getBusinessTypeAllowed();
                if (businessTypeAllowed.toLowerCase().equals("all")) {
                    stepOneInfoIndividualLayout.setAlpha(1);
                    stepOneInfoCorpLayout.setAlpha(1);
                } else if (businessTypeAllowed.toLowerCase().equals("corp")) {
                    stepOneInfoIndividualLayout.setAlpha((float) 0.3);
                    stepOneInfoCorpLayout.setAlpha(1);
                    this.corpClicked(null);
                } else if (businessTypeAllowed.toLowerCase().equals("ind")) {
                    stepOneInfoIndividualLayout.setAlpha(1);
                    stepOneInfoCorpLayout.setAlpha((float) 0.3);
                    this.individualClicked(null);
                }
                // On this path only the header flag is loaded. The step-two flags are refreshed
                // only when no current country exists or a lookup fails.
                Glide.with(getBaseContext()).load(supporyedRegistrationCountries.getJSONObject(selectedCountryIndex).getString("country_flag_url")).into(countryFlag);
            } else {
                Glide.with(getBaseContext()).load(supporyedRegistrationCountries.getJSONObject(selectedCountryIndex).getString("country_flag_url")).into(countryFlag);
                updateStepTwoCountryFlag();
            }
        } catch (Exception e) {
            // Whatever failed, the step-two flag is still attempted and the exception text is
            // shown as a toast.
            updateStepTwoCountryFlag();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the flag of the row at selectedCountryIndex from countryCodes into both step-two flag
     * images. It stops first when a business name is typed but no sector is chosen.
     */
    private void updateStepTwoCountryFlag() {
        // Example: a name "Ab" (length 2) with no sector shows the empty-fields toast and returns.
        // A one-letter name skips the check.
        if (this.stepOneBussinesNameEditText.getText().length() > 1 && this.selectedSectorIndex == -1) {
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(this.currentLanguage, "newUserEmptyFieldsMessage", this), this);
            return;
        }

        try {
            // The load is asynchronous. Both the Arabic and the English image receive the bitmap,
            // so whichever layout variant is shown has the flag.
            this.imageLoader.loadImage(this.countryCodes.getJSONObject(this.selectedCountryIndex).getString("country_flag_url"), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ImageView arImageView = findViewById(R.id.stepTwoCountryFlagArImageView);
                    ImageView enImageView = findViewById(R.id.stepTwoCountryFlagEnImageView);

                    arImageView.setImageBitmap(loadedImage);
                    enImageView.setImageBitmap(loadedImage);
                }
            });
        } catch (Exception e) {
            // A bad index or a missing country_flag_url key ends here, and the flags are left
            // unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Opens the PopUPSelection picker over the full country list. It passes the language's title
     * key, "ID" as the matching key and the flag key. onActivityResult receives the chosen object
     * under REGISTERATION_COUNTRY_INTENT.
     */
    public void registerationCountryClicked(View view) {

        // The base resources are switched to the app language first, so the picker opens with
        // matching strings.
        Locale locale = new Locale(currentLanguage);
        Locale.setDefault(locale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        Intent intent = new Intent(this, PopUPSelection.class);
        // Before the countries have loaded, the picker opens empty.
        intent.putExtra("givenDataSource", String.valueOf(supporyedRegistrationCountries));
        if (currentLanguage.equals("ar")) {
            intent.putExtra("givenDataSourceTitle", "country_name_arabic");
        } else {
            intent.putExtra("givenDataSourceTitle", "country_name_english");
        }
        intent.putExtra("loadFromGivenData", true);
        intent.putExtra("givenDataSourceKey", "ID");
        intent.putExtra("givenDataSourceImage", "country_flag_url");
        intent.putExtra("givenDataSourceViewTitleKey", "businessCountrySelectionTitle");
        this.startActivityForResult(intent, REGISTERATION_COUNTRY_INTENT);
    }

    /**
     * When step two is showing, fades it out over 500 ms, hides it, then shows step one and fades
     * it in over 250 ms. Otherwise, as after the sectors load, it only fades step one in.
     */
    private void showStepOne() {
        if (this.stepTwoLayout.getVisibility() == View.VISIBLE) {
            this.stepTwoLayout.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    stepTwoLayout.setVisibility(View.GONE);
                    stepOneLayout.setVisibility(View.VISIBLE);
                    stepOneLayout.animate().alpha(1).setDuration(250).setListener(null).start();
                }
            }).start();
        } else {
            this.stepOneLayout.animate().alpha(1).setDuration(500).setListener(null).start();
        }
    }

    /**
     * Selects the individual business type. It posts analytics, switches the name hint, and
     * refuses the choice when the current country's businessTypeAllowed is neither "all" nor
     * "ind". On a new choice it reveals the info block and restyles both type circles.
     */
    public void individualClicked(View view) throws IOException, JSONException {
        TapApplication.app(this).postAction("individualBusiness",
                "individualClicked", "individualBusiness");
        TapApplication.app(this).postFacebookEvents("individualBusiness", "individualClicked", "individualBusiness");

        if (this.supporyedRegistrationCountries != null) {
            try {
                String businessTypeAllowed =  this.supporyedRegistrationCountries.getJSONObject(this.selectedCountryIndex).getString("businessTypeAllowed");

                // The hint changes before the country check, so it switches even when the type is
                // then refused.
                this.stepOneBussinesNameEditText.setHint(NetworkUtil.getLocalisedString(this.currentLanguage, "newUserStepOneNamePlaceHolder2", this));

                // Example: businessTypeAllowed "Corp" lowercases to "corp", which matches neither
                // value, so a toast is shown and businessType is left unchanged.
                if (!businessTypeAllowed.toLowerCase().equals("all") && !businessTypeAllowed.toLowerCase().equals("ind")) {
                    NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(this.currentLanguage, "notSupportedBusinessTypeMessage", this), this);
                    return;
                }
            } catch (JSONException e) {
                // A failed lookup, such as an index of -1, skips the check, and the selection goes
                // ahead.
                e.printStackTrace();
            }
        }

        if (!this.businessType.equals("ind")) {
            this.businessType = "ind";
            this.stepOneInfoLayout.setVisibility(View.VISIBLE);
            // Only the first selection fades the info block in. Later switches find it already at
            // alpha 1.
            if (this.stepOneInfoLayout.getAlpha() == 0) {
                this.stepOneInfoLayout.animate().alpha(1).setDuration(500).setListener(null).start();
            }

            // The type row dims to 0.1 over 250 ms. The colour swap happens while it is dim, and
            // then it fades back to 1.
            this.stepOneTypeLayout.animate().alpha(0.1F).setDuration(250).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    ((TextView)findViewById(R.id.stepOneIndividualITextView)).setTextColor(Color.WHITE);
                    // The chosen option gets the red circle with white text and icon, and the
                    // other one gets the plain circle with red text and a coloured icon.
                    stepOneInfoIndividualLayout.setBackground(ContextCompat.getDrawable(RegisterActivity.this.getApplicationContext(),R.drawable.circle_red));
                    ((ImageView)findViewById(R.id.stepOneIndividualImageView)).setImageDrawable(ContextCompat.getDrawable(RegisterActivity.this.getApplicationContext(),R.drawable.individual_white));

                    ((TextView)findViewById(R.id.stepOneCorpTextView)).setTextColor(Color.parseColor("#FF0031"));
                    stepOneInfoCorpLayout.setBackground(ContextCompat.getDrawable(RegisterActivity.this.getApplicationContext(),R.drawable.circle));
                    ((ImageView)findViewById(R.id.stepOneCorpImageView)).setImageDrawable(ContextCompat.getDrawable(RegisterActivity.this.getApplicationContext(),R.drawable.registeredcolored));




                    stepOneTypeLayout.animate().alpha(1).setDuration(250).setListener(null).start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    /**
     * Corporate counterpart of individualClicked. It accepts only when businessTypeAllowed is
     * "all" or "corp", uses the first name-hint key, and swaps the circle styling the other way
     * round.
     */
    public void corpClicked(View view) {
        TapApplication.app(this).postAction("corporateBusiness", "corpClicked", "corporateBusiness");
        TapApplication.app(this).postFacebookEvents("corporateBusiness", "corpClicked", "corporateBusiness");

        try {
            if (this.supporyedRegistrationCountries != null) {
                String businessTypeAllowed = this.supporyedRegistrationCountries.getJSONObject(this.selectedCountryIndex).getString("businessTypeAllowed");

                // As in the individual case, the hint is set before the allowed-type check runs.
                this.stepOneBussinesNameEditText.setHint(NetworkUtil.getLocalisedString(this.currentLanguage, "newUserStepOneNamePlaceHolder", this));

                if ((!businessTypeAllowed.toLowerCase().equals("all") && !businessTypeAllowed.toLowerCase().equals("corp"))) {
                    NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(this.currentLanguage, "notSupportedBusinessTypeMessage", this), this);
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The visibility change and businessType are set before the animation, so a quick second
        // click of the same type does nothing.
        if (!this.businessType.equals("corp")) {
            this.stepOneInfoLayout.setVisibility(View.VISIBLE);
            this.businessType = "corp";
            if (this.stepOneInfoLayout.getAlpha() == 0) {
                this.stepOneInfoLayout.animate().alpha(1).setDuration(500).setListener(null).start();
            }

            this.stepOneTypeLayout.animate().alpha(0.1F).setDuration(250).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    ((TextView)findViewById(R.id.stepOneCorpTextView)).setTextColor(Color.WHITE);
                    stepOneInfoCorpLayout.setBackground(ContextCompat.getDrawable(RegisterActivity.this.getApplicationContext(),R.drawable.circle_red));
                    ((ImageView)findViewById(R.id.stepOneCorpImageView)).setImageDrawable(ContextCompat.getDrawable(RegisterActivity.this.getApplicationContext(),R.drawable.registered_white));

                    ((TextView)findViewById(R.id.stepOneIndividualITextView)).setTextColor(Color.parseColor("#FF0031"));
                    stepOneInfoIndividualLayout.setBackground(ContextCompat.getDrawable(RegisterActivity.this.getApplicationContext(),R.drawable.circle));
                    ((ImageView)findViewById(R.id.stepOneIndividualImageView)).setImageDrawable(ContextCompat.getDrawable(RegisterActivity.this.getApplicationContext(),R.drawable.individualcolored));


                    stepOneTypeLayout.animate().alpha(1).setDuration(250).setListener(null).start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    /**
     * Shows the sector labels in a list dialog. Choosing item which stores its label in the sector
     * field and which in selectedSectorIndex, and those two stay in step because both come from
     * the same position.
     */
    public void sectorsClicked(View view) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        System.out.println("current language in sectors clicked"+currentLanguage);
        Locale locale = new Locale(currentLanguage);
        Locale.setDefault(locale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        alertDialog.setTitle("");
        alertDialog.setItems(this.sectorsDataSource, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stepOneSectorEditText.setText(sectorsDataSource[which]);
                selectedSectorIndex = which;
            }
        });
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Lets the user pick any country by label for step two. The pick sets selectedCountryIndex,
     * which is the same index the business-type checks read, and refreshes the step-two flags.
     */
    public void countryClicked(View view) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        Locale locale = new Locale(currentLanguage);
        Locale.setDefault(locale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        alertDialog.setTitle("");
        alertDialog.setItems(this.countryCodesDataSource, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedCountryIndex = which;
                updateStepTwoCountryFlag();
            }
        });

        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Final step. It validates the passwords and connectivity, gathers device, SIM and form data,
     * POSTs /Account/CreateAccount, and on response_code 0 stores the returned ids and shows the
     * success panel.
     */
    public void stepThreeNextClicked(View view) {
        // Validation order is both fields non-empty, then a length of at least 6, then a match.
        // Example: "abc12" (5 characters) gets the password-too-short message before any match
        // check.
        if (((MaterialEditText) findViewById(R.id.stepThreePasswordEditTex)).getText().length() < 1 || ((MaterialEditText) findViewById(R.id.stepThreeConfirmPasswordEditTex)).getText().length() < 1) {
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(this.currentLanguage, "newUserEmptyFieldsMessage", this), this);
            return;
        }

        if (((MaterialEditText) findViewById(R.id.stepThreePasswordEditTex)).getText().length() < 6) {
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(this.currentLanguage, "newUserStepThreePasswordSmallMessage", this), this);
            return;
        }

        if (!((MaterialEditText) findViewById(R.id.stepThreePasswordEditTex)).getText().toString().equals(((MaterialEditText) findViewById(R.id.stepThreeConfirmPasswordEditTex)).getText().toString())) {
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(this.currentLanguage, "newUserStepThreePasswordMatchMessage", this), this);
            return;
        }

        if (!NetworkUtil.getConnectivityStatus(this)) {
            Locale locale = new Locale(currentLanguage);
            Locale.setDefault(locale);
            android.content.res.Configuration config = new android.content.res.Configuration();
            config.locale = locale;
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(this.currentLanguage, "internetToastMessage", this), this);
            return;
        }

        this.showLoader();

        try {
           AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
           asyncHttpClient.setUserAgent("mobile-version-an");

            RequestParams requestParams = null;
            String url = null;

            SharedPreferences sp = getSharedPreferences("collectPreferences", MODE_PRIVATE);

            String deviceToken = sp.getString("FCMToken", "");


            // SIM operator name and country ISO go into sim_network_name and sim_country_iso. A
            // null value becomes "" before it is put into the form.
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String carrierName = manager.getSimOperatorName();
            String countryCode = manager.getSimCountryIso();

            if (carrierName == null)
                carrierName = "";
            if (countryCode == null)
                countryCode = "";


            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager mWindowManager = getWindowManager();
            mWindowManager.getDefaultDisplay().getMetrics(metrics);
            // Physical size comes from pixels divided by dpi. Example: 1080x2340 at 440 dpi gives
            // 2.45 by 5.32 inches, a diagonal of about 5.86, so the device is a phone. A diagonal
            // of 6.5 inches or more is reported as a tablet.
            float yInches = metrics.heightPixels / metrics.ydpi;
            float xInches = metrics.widthPixels / metrics.xdpi;
            double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
            String deviceType = "Android Phone";
            if (diagonalInches >= 6.5) {
                // 6.5inch device or bigger
                deviceType = "Android Tablet";
            } else {
                // smaller device
                deviceType = "Android Phone";
            }
            // Takes the device name from the AndroidDeviceNames library. os_version is the numeric
            // API level as a string, for example "33".
            String deviceModel = DeviceName.getDeviceName();
            String osVersion = Build.VERSION.SDK_INT + "";
            String deviceName = null;

            // The Bluetooth adapter name is optional. With no adapter, or on any exception,
            // deviceName stays null and is put into the form as null.
            try {
                BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
                if (myDevice != null) {
                    deviceName = myDevice.getName();
                }
            } catch (Exception ex) {}

            requestParams = new RequestParams();
            requestParams.put("business_type", this.businessType);
            // The Instagram fields, the GC source and the scraped picture address are sent only
            // when a handle was typed.
            if (!((MaterialEditText) findViewById(R.id.stepOneInstagramEditTex)).getText().toString().equals("")) {
            requestParams.put("instagram_account", ((MaterialEditText) findViewById(R.id.stepOneInstagramEditTex)).getText().toString());
            requestParams.put("create_source", "GC");
            requestParams.put("profile_pic_url_hd", this.imageString);
            }

            // country_id comes from the stored userCountry JSON, not from the country picked on
            // this screen. Example: {"ID":"5"} sends "5". An empty object keeps the default "132".
            JSONObject selectedCountry = new JSONObject(sp.getString("userCountry", "{ID:\"132\"}"));
            String selectedID = "132";
            if (selectedCountry.length() > 0) {
                selectedID = JSON.getStringfromJSON(selectedCountry, "ID");
            }
            requestParams.put("first_name", ((MaterialEditText) findViewById(R.id.stepTwoFirstNameEditTex)).getText().toString());
            requestParams.put("last_name", ((MaterialEditText) findViewById(R.id.stepTwoLastNameEditTex)).getText().toString());
            // The mobile number is taken from LoginManager, not from the step-two phone field.
            requestParams.put("mobile_number", LoginManager.getInstance().getMobile());
            requestParams.put("email", ((MaterialEditText) findViewById(R.id.stepTwoEmailEditTex)).getText().toString());
            requestParams.put("password", ((MaterialEditText) findViewById(R.id.stepThreePasswordEditTex)).getText().toString());
            // The sector id is read at selectedSectorIndex. A JSONException from this lookup lands
            // in the outer catch, which hides the loader.
            requestParams.put("sector_id", this.sectors.getJSONObject(selectedSectorIndex).getString("sector_id"));
            requestParams.put("country_id", selectedID);
            requestParams.put("profile_name", ((MaterialEditText) findViewById(R.id.stepOneBussinesNameEditTex)).getText().toString());

            // Example: "ar" is sent as "AR".
            requestParams.put("language_code", currentLanguage.toUpperCase());
            requestParams.put("platform", "Android");
                requestParams.put("device_type", deviceType);
                requestParams.put("device_model", deviceModel);
                requestParams.put("device_token", deviceToken);
                requestParams.put("device_name",deviceName);
                requestParams.put("os_version", osVersion);

            requestParams.put("sim_network_name",carrierName);
            requestParams.put("sim_country_iso",countryCode);

            SharedPreferences sharedPreferences = getSharedPreferences("collectPreferences", MODE_PRIVATE);
            url = sharedPreferences.getString("goCollectBuiregBaseUrl", "https://www.registration.example/buireg/V1.3/api") + "/Account/CreateAccount";
            asyncHttpClient.addHeader("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());


           // RequestParams are sent as form fields in a POST, together with the AppLicenseCode
           // header.
           asyncHttpClient.post(url, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    hideLoader();

                    try {
                        JSONObject responseHandle = new JSONObject(new String(responseBody, Charset.forName("UTF-8")));
                        System.out.println("response handle "+responseHandle);

                        // A non-zero response_code is an error, and the server's message is shown.
                        // Zero means the account exists: the ids are stored for the business JSON,
                        // the analytics events are sent, and the success panel appears.
                        if (responseHandle.getInt("response_code") != 0) {
                            NetworkUtil.showToastMessage(responseHandle.getString("response_message"), RegisterActivity.this);
                        } else {
                            accountId = responseHandle.getString("tap_account_id");
                            agentId = responseHandle.getString("tap_agent_id");
                            businessName = responseHandle.getString("business_name");
                            // A JSON null logo is stored as the literal string "logo".
                            if (!responseHandle.isNull("logo")) {
                                userLogo = responseHandle.getString("logo");
                            } else {
                                userLogo = "logo";
                            }
                            handleFacebookLogging();
                            handleStepSignedUpLogging(accountId, agentId);
                                showSuccess();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    hideLoader();
                    // A failed POST hides the loader and logs the error message. No toast is
                    // shown.
                    Log.d("DD",String.valueOf(error.getMessage()));
                }
            });
        } catch (Exception e) {
            hideLoader();

           e.printStackTrace();
        }
    }

    /**
     * Sends the new account and agent ids as signedUp events. The copies sent through
     * postFacebookEvents have every "%" removed.
     */
    private void handleStepSignedUpLogging(String account_id, String agent_id) {
        TapApplication.app(this).postAction(account_id,"tap_account_id", "signedUp");
        TapApplication.app(this).postAction(agent_id,"tap_agent_id", "signedUp");
        TapApplication.app(this).postFacebookEvents(account_id.replace("%",""),"tap_account_id", "signedUp");
        TapApplication.app(this).postFacebookEvents(agent_id.replace("%",""),"tap_agent_id", "signedUp");
    }

    private void handleFacebookLogging() {
        TapApplication.app(this).postFacebookEvents("EVENT_NAME_COMPLETED_REGISTRATION", "EVENT_NAME_COMPLETED_REGISTRATION", "EVENT_NAME_COMPLETED_REGISTRATION");
    }

    /**
     * Checks that a business name is filled in and a sector is picked, then checks connectivity.
     * It then shows the loader and starts the asynchronous profile-name validation, which decides
     * the next step.
     */
    public void stepOneNextClicked(View view) throws UnsupportedEncodingException {
        SharedPreferences sp = getSharedPreferences("collectPreferences", MODE_PRIVATE);

        if (this.stepOneBussinesNameEditText.getText().length() < 1 || this.selectedSectorIndex == -1 ) {
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(this.currentLanguage, "newUserEmptyFieldsMessage", this), this);
            return;
        }

        if (!NetworkUtil.getConnectivityStatus(this)) {
            Locale locale = new Locale(currentLanguage);
            Locale.setDefault(locale);
            android.content.res.Configuration config = new android.content.res.Configuration();
            config.locale = locale;
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(this.currentLanguage, "internetToastMessage", this), this);
            return;
        }

        this.showLoader();
        this.callProfileValidateAPI();

    }

    /**
     * Checks that email, first name, last name and sector are filled in, then asks
     * /Email/ValidateEmail about the email. A non-empty response_message means the email is
     * refused and the screen stays on step two. Otherwise step three is shown.
     */
    public void stepTwoNextClicked(View view) {
        if (((MaterialEditText) findViewById(R.id.stepTwoEmailEditTex)).getText().length() < 1 || ((MaterialEditText) findViewById(R.id.stepTwoFirstNameEditTex)).getText().length() < 1 || ((MaterialEditText) findViewById(R.id.stepTwoLastNameEditTex)).getText().length() < 1 || this.selectedSectorIndex == -1) {
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(this.currentLanguage, "newUserEmptyFieldsMessage", this), this);
            return;
        }

        if (!NetworkUtil.getConnectivityStatus(this)) {
            Locale locale = new Locale(currentLanguage);
            Locale.setDefault(locale);
            android.content.res.Configuration config = new android.content.res.Configuration();
            config.locale = locale;
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(this.currentLanguage, "internetToastMessage", this), this);
            return;
        }

        this.showLoader();

        SharedPreferences sp = getSharedPreferences("collectPreferences", MODE_PRIVATE);

        try {

            String url;

            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            StringEntity jsonParams = null;

            Context context = null;

            asyncHttpClient.setUserAgent("mobile-version-an");

            SharedPreferences sharedPreferences = getSharedPreferences("collectPreferences", MODE_PRIVATE);
            url = sharedPreferences.getString("goCollectBuiregBaseUrl", "https://www.registration.example/buireg/V1.3/api") + "/Email/ValidateEmail" + "?email=" + URLEncoder.encode(((MaterialEditText) findViewById(R.id.stepTwoEmailEditTex)).getText().toString(), "utf-8") + "&language_code=" + currentLanguage;

            asyncHttpClient.addHeader("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());

            asyncHttpClient.get(context, url, jsonParams, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject responseHandle = new JSONObject(new String(responseBody, Charset.forName("UTF-8")));

                            // The condition is true only when response_message exists and is not
                            // empty.
                            if (!(!responseHandle.has("response_message") || responseHandle.getString("response_message").length() <= 0)) {
                                hideLoader();
                            NetworkUtil.showToastMessage(responseHandle.getString("response_message"), RegisterActivity.this);
                            return;
                            }
                            hideLoader();
                            showStepThree();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached after an accepted email or a JSON parse error. A refused email
                    // returns before this point and logs nothing.
                    handleStepTwoLogging();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    hideLoader();
                }

            });
        } catch (Exception e) {
            hideLoader();
            e.printStackTrace();
        }
    }

    /**
     * Sends the step-two first name, last name and email as analytics actions and as
     * postFacebookEvents events.
     */
    private void handleStepTwoLogging() {
        TapApplication.app(this).postAction(((MaterialEditText) findViewById(R.id.stepTwoFirstNameEditTex)).getText().toString(),"firstName", "stepTwoNextClicked");
        TapApplication.app(this).postAction(((MaterialEditText) findViewById(R.id.stepTwoLastNameEditTex)).getText().toString(), "lastName", "stepTwoNextClicked");
        TapApplication.app(this).postAction(((MaterialEditText) findViewById(R.id.stepTwoEmailEditTex)).getText().toString(), "email", "stepTwoNextClicked");
        TapApplication.app(this).postFacebookEvents(((MaterialEditText) findViewById(R.id.stepTwoFirstNameEditTex)).getText().toString(),"firstName", "stepTwoNextClicked");
        TapApplication.app(this).postFacebookEvents(((MaterialEditText) findViewById(R.id.stepTwoLastNameEditTex)).getText().toString(), "lastName", "stepTwoNextClicked");
        TapApplication.app(this).postFacebookEvents(((MaterialEditText) findViewById(R.id.stepTwoEmailEditTex)).getText().toString(), "email", "stepTwoNextClicked");
    }

    /**
     * Copies the email into the success panel for later display, then fades from step two to step
     * three. When step two is not visible, it changes no layout.
     */
    private void showStepThree() {
        ((TextView) findViewById(R.id.successEmailTextView)).setText(((MaterialEditText) findViewById(R.id.stepTwoEmailEditTex)).getText().toString());

        if (this.stepTwoLayout.getVisibility() == View.VISIBLE) {
            this.stepTwoLayout.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    stepTwoLayout.setVisibility(View.GONE);
                    stepThreeLayout.setVisibility(View.VISIBLE);
                    stepThreeLayout.animate().alpha(1).setDuration(250).setListener(null).start();
                }
            }).start();
        }
    }

    /**
     * In test-invoice mode it opens SendInvoiceNativeActivity with the step-one data and waits for
     * TEST_INVOICE_RESULT. Otherwise it fades to step two, from step one going forward or from
     * step three going back.
     */
    private void showStepTwo() {
        if (testInvoice) {
            Intent resultIntent = new Intent(this, SendInvoiceNativeActivity.class);
            resultIntent.putExtra("testInvoice", true);
            resultIntent.putExtra("busName", stepOneBussinesNameEditText.getText().toString());
            resultIntent.putExtra("busInstagram", ((MaterialEditText) findViewById(R.id.stepOneInstagramEditTex)).getText().toString());
            // When no sector is picked the lookup throws, and busSector is left out of the intent.
            try {
                String selectedSector = sectors.getJSONObject(selectedSectorIndex).getString("sector_id");
                resultIntent.putExtra("busSector", selectedSector);
            } catch (Exception e) {

            }

            resultIntent.putExtra("busLogo", instagramLogoUrl);
            startActivityForResult(resultIntent, TEST_INVOICE_RESULT);
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);

            // The flag is cleared, so the call made from onActivityResult after the invoice screen
            // takes the animation branch.
            testInvoice = false;
        } else {
            if (this.stepOneLayout.getVisibility() == View.VISIBLE) {
                this.stepOneLayout.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The swap is posted to the main looper, so it runs after the
                        // animation-end callback has returned.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                stepOneLayout.setVisibility(View.GONE);
                                stepTwoLayout.setVisibility(View.VISIBLE);
                                stepTwoLayout.animate().alpha(1).setDuration(250).setListener(null).start();
                            }
                        });
                    }
                }).start();
            } else if (this.stepThreeLayout.getVisibility() == View.VISIBLE) {
                this.stepThreeLayout.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        stepThreeLayout.setVisibility(View.GONE);
                        stepTwoLayout.setVisibility(View.VISIBLE);
                        stepTwoLayout.animate().alpha(1).setDuration(250).setListener(null).start();
                    }
                }).start();
            }
        }
    }

    /**
     * Sends the confirmation-email analytics events, then fades step three out and the success
     * panel in.
     */
    private void showSuccess() {
        TapApplication.app(this).postAction("signedUpConfirmationEmail",
                "signedUpConfirmationEmail", "signedUpConfirmationEmail");

        TapApplication.app(this).postFacebookEvents("signedUpConfirmationEmail", "signedUpConfirmationEmail", "signedUpConfirmationEmail");
        this.stepThreeLayout.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                stepThreeLayout.setVisibility(View.GONE);
                stepSuccessLayout.setVisibility(View.VISIBLE);
                stepSuccessLayout.animate().alpha(1).setDuration(250).setListener(null).start();
            }
        }).start();

        // The flag is set right away, before the fade ends. From here on, onBackPressed and
        // dismissButtonClicked hand the new business to LoginManager.
        D.registrationFinished = true;
    }

    private void hideLoader() {
        // A delay of 0 still defers the fade to a later pass of the main Looper, also when the
        // caller runs on a network thread. So the fade runs after the calling callback returns.
        // hideLoader and showLoader are called in pairs around every request.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The view alpha is set to 1 before the 1-to-0 animation starts, and set to 0 when
                // it ends, so the overlay stays hidden once the fade is done.
                Animation animation = new AlphaAnimation(1, 0);
                loadingView.setAlpha(1);
                animation.setDuration(500);
                animation.setAnimationListener(new Animation.AnimationListener() {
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
                loadingView.startAnimation(animation);
            }
        }, 0);
    }

    /**
     * Mirror of hideLoader that fades the overlay in over 500 ms. new Handler() binds to the
     * calling thread's Looper, and every call shown here comes from the UI thread.
     */
    private void showLoader() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation animation = new AlphaAnimation(0, 1);
                loadingView.setAlpha(0);
                animation.setDuration(500);
                animation.setAnimationListener(new Animation.AnimationListener() {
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
                loadingView.startAnimation(animation);
            }
        }, 0);
    }

    /**
     * Steps back through the flow. From step two it returns to step one, and from step three to
     * step two. From step one or the success panel it either completes a finished registration,
     * returns to the welcome screen when there are no saved businesses, or just closes.
     */
    @Override
    public void onBackPressed() {


            if (this.stepTwoLayout.getVisibility() == View.VISIBLE) {
                this.showStepOne();
            } else if (this.stepThreeLayout.getVisibility() == View.VISIBLE) {
                this.showStepTwo();
            } else {
                // After a successful CreateAccount, it builds the same business JSON as
                // dismissButtonClicked and opens NewLoginActivity.
                if (D.registrationFinished) {
                    JSONObject business = new JSONObject();
                    JSON.putInJSONObject(business, "EmailAddress", ((MaterialEditText) this.findViewById(R.id.stepTwoEmailEditTex)).getText().toString());
                    JSON.putInJSONObject(business, "AgentID", this.agentId);
                    JSON.putInJSONObject(business, "UserID", this.accountId);
                    JSON.putInJSONObject(business, "Name", this.businessName);
                    JSON.putInJSONObject(business, "Logo", this.userLogo);

                    LoginManager.getInstance().setCurrentBusiness(business);

                    Intent intent = new Intent(this, NewLoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    ArrayList<JSONObject> accounts = LoginManager.getInstance().getBusinesses();
                    // An empty list clears the stored mobile number and businesses and opens
                    // WelcomeActivity without finishing this activity. A null list fails this test
                    // and takes the finish branch.
                    if (accounts != null && accounts.size() < 1) {
                        SharedPreferences sp = this.getSharedPreferences("collectPreferences", MODE_PRIVATE);
                        sp.edit().putString("user_mobile", "").apply();
                        LoginManager.getInstance().clearBusinesses();
                        Intent intent = new Intent(this, WelcomeActivity.class);
                        startActivity(intent);
                        // The slide direction follows the layout direction from Localization.
                        if (!Localization.getInstance().isRTL()) {
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                        } else {
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        }
                    } else {
                        this.finish();
                        overridePendingTransition(0, R.anim.slide_down_info);
                    }
                }
            }

    }

    /**
     * Requests no title bar and hides the support action bar. onCreate calls it before
     * setContentView.
     */
    private void makeTheAppFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
    }


    /**
     * Hides the keyboard for the focused view. When nothing has focus there is no window token and
     * it does nothing. Any exception is swallowed.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try{
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View currentFocuse = activity.getCurrentFocus();
            IBinder iBinder = null;

            if(currentFocuse != null) {
                iBinder = currentFocuse.getWindowToken();
            }

            if(iBinder != null) {
                inputMethodManager.hideSoftInputFromWindow(iBinder, 0);
            }
        } catch(Exception ex){}
    }

    /**
     * Handles three results, each only with RESULT_OK. The test-invoice screen returns contact
     * details that prefill step two. The country picker returns a country that is matched by key.
     * LanguageActivity (request 100) returns a new language, and the screen is re-localised and
     * the sectors reloaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == TEST_INVOICE_RESULT && resultCode == Activity.RESULT_OK) {
            String firstName = data.getStringExtra("firstName");
            String lastname = data.getStringExtra("lastName");
            String email = data.getStringExtra("email");
            String phone = data.getStringExtra("phone");

            ((MaterialEditText) this.findViewById(R.id.stepTwoFirstNameEditTex)).setText(firstName);
            ((MaterialEditText) this.findViewById(R.id.stepTwoLastNameEditTex)).setText(lastname);
            ((MaterialEditText) this.findViewById(R.id.stepTwoEmailEditTex)).setText(email);
            ((MaterialEditText) this.findViewById(R.id.stepTwoPhoneEditTex)).setText(phone);

            // testInvoice was cleared when the invoice screen opened, so this call performs the
            // fade to step two.
            showStepTwo();
        } else if (requestCode == REGISTERATION_COUNTRY_INTENT && resultCode == Activity.RESULT_OK) {
            try {
                JSONObject country = new JSONObject(data.getStringExtra("selectedObject"));
                String key = data.getStringExtra("objectKey");
                // Every row whose key value equals the chosen one sets the index and reapplies the
                // country, so with duplicate keys the last row wins.
                for (int i = 0; i < this.supporyedRegistrationCountries.length(); i++) {
                    if (this.supporyedRegistrationCountries.getJSONObject(i).getString(key).equals(country.getString(key))) {
                        selectedBussinessCountry = i;
                        this.updateRegisterationCountry();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (requestCode == 100 && resultCode == Activity.RESULT_OK){
            String chosenLanguage = data.getStringExtra(LanguageActivity.RESULT_CONTRYCODE);
            // The flag is a drawable resource id decoded straight into the header flag. A missing
            // extra gives 1.
            countryFlagImg = data.getIntExtra(LanguageActivity.RESULT_CONTRYFLAG, 1);
            System.out.println("countryFlagImg value is  = "+countryFlagImg +
                "LanguageActivity.RESULT_CONTRYCODE "
                +LanguageActivity.RESULT_CONTRYCODE+"LanguageActivity.RESULT_CONTRYFLAG "+LanguageActivity.RESULT_CONTRYFLAG);

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), countryFlagImg);
            countryFlag.setImageBitmap(bitmap);
            SharedPreferences sp = getSharedPreferences("collectPreferences", MODE_PRIVATE);
            SharedPreferences.Editor spEditor = sp.edit();
            currentLanguage = chosenLanguage;
            // The new language is stored under "lang", which setupLocalization and onCreate read.
            spEditor.putString("lang", chosenLanguage).apply();

            Locale locale = new Locale(currentLanguage);
            Locale.setDefault(locale);
            android.content.res.Configuration config = new android.content.res.Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
            Localization.getInstance().setLocaleFromString(currentLanguage);
            FontHelper.getInstance().bind(findViewById(android.R.id.content));
            // The old sector label is cleared because its text was in the previous language.
            // loadSectors then rebuilds the labels and resets the index to -1.
            stepOneSectorEditText.setText("");
            Localization.getInstance().setLayoutDirection(getWindow().getDecorView());
            CountryManager.getInstance().getCountryList();
            iterateThroughViews(mainLayout);
            if (currentLanguage.equals("ar")) {
                findViewById(R.id.stepOneHandlerArImageView).setVisibility(View.VISIBLE);
                findViewById(R.id.stepOneSectorArImageView).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.stepOneHandlerEnImageView).setVisibility(View.VISIBLE);
            }
            // Reloading the sectors also calls showStepOne when the request succeeds.
            loadSectors();
        }
    }

    /**
     * Launches the app with package com.google.android.gm when one is installed. Otherwise it does
     * nothing.
     */
    public void openMailClicked(View view) {
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.google.android.gm");
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * With a null business list it does nothing. With an empty list it opens NewLoginActivity, and
     * with saved businesses it closes this screen with a slide-down.
     */
    public void haveAccountClicked(View view) {
        ArrayList<JSONObject> accounts = LoginManager.getInstance().getBusinesses();
        if (accounts != null) {
            if (LoginManager.getInstance().getBusinesses().size() < 1) {
                Intent intent = new Intent(this, NewLoginActivity.class);
                startActivity(intent);
                // The RTL-to-animation mapping here is the reverse of the one in onBackPressed.
                if (Localization.getInstance().isRTL()) {
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                } else {
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            } else {
                this.finish();
                overridePendingTransition(0, R.anim.slide_down_info);
            }
        }
    }

    /**
     * Success-panel button. It builds the business JSON from the stored CreateAccount ids and the
     * email field, makes it LoginManager's current business and moves on to NewLoginActivity.
     */
    public void dismissButtonClicked(View view) {
        JSONObject business = new JSONObject();
        JSON.putInJSONObject(business, "EmailAddress", ((MaterialEditText) this.findViewById(R.id.stepTwoEmailEditTex)).getText().toString());
        JSON.putInJSONObject(business, "AgentID", this.agentId);
        JSON.putInJSONObject(business, "UserID", this.accountId);
        JSON.putInJSONObject(business, "Name", this.businessName);
        JSON.putInJSONObject(business, "Logo", this.userLogo);

        LoginManager.getInstance().setCurrentBusiness(business);

        Intent intent = new Intent(this, NewLoginActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Applies the stored language. For Arabic with a locale bitmap available, it sets the layout
     * direction and header flag. It then limits currentLanguage to en, ar or fr and writes it
     * back. It also resets the default Locale to English and sets self.
     */
    public void setupLocalization() {
        Bitmap bitmap = Localization.getInstance().getImageForLanguage(Localization.getInstance().getCurrentLocaleString(), this);
        System.out.println("bitmap for localization "+bitmap);
        if (bitmap != null && this.currentLanguage.equals("ar")) {

            Localization.getInstance().setLayoutDirection(getWindow().getDecorView());
            countryFlag.setImageBitmap(bitmap);
        }
        Localization.getInstance().getConfiguredContext(this);
        SharedPreferences sp = getSharedPreferences("collectPreferences", MODE_PRIVATE);
        currentLanguage = sp.getString("lang", "en");
        // Example: a stored "de" becomes "en" and is saved back.
        if (!currentLanguage.equals("en") && !currentLanguage.equals("ar") && !currentLanguage.equals("fr")) {
            currentLanguage = "en";
        }
        sp.edit().putString("lang", currentLanguage).apply();
        // Only the JVM default Locale is reset here. The click handlers switch the resources
        // locale again before they open their pickers.
        Locale.setDefault(new Locale("en"));
        self = this;
    }

    /**
     * Shared click handler. The flag id opens LanguageActivity with request code 100, and the
     * cancel button behaves like the back key.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ivCountryFlagc)
        {
            // Resources are switched to the current language before the language picker opens.
            Locale locale = new Locale(currentLanguage);
            Locale.setDefault(locale);
            android.content.res.Configuration config = new android.content.res.Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
            Intent intent = new Intent(this, LanguageActivity.class);

            startActivityForResult(intent, 100);

        }
        else if(v.getId() == R.id.ivCancel)
        {
            this.onBackPressed();
        }

    }
    /**
     * After each edit it rejects Arabic-script input by showing an alert and emptying the field.
     * Emptying the field fires the watcher again, this time with "", which passes the check.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            System.out.println("s edittt"+s.toString());
            if((textPersian(s.toString())))
            {
                showDialogAlert("Please type Business Name in English!!");
                stepOneBussinesNameEditText.setText("");
                alertShown=false;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };

    // True when the text contains a character from the Arabic block or a Persian-specific letter
    public static boolean textPersian(String text){
        // Example: a character with code point 1576 lies in 1536..1791, so the method returns
        // true. Only code points at positions up to the code point count are checked.
        int len = Character.codePointCount( text, 0, text.length());
        for (int index = 0; index < len; index++) {
            int cp = text.codePointAt(index);
            if ((cp >= 1536 && cp <= 1791) || cp == 64394 || cp == 1662 || cp == 1670 || cp == 1711) {
                return true;
            }
        }
        return false;
    }


    /**
     * Instance registered on the WebView as HTMLOUT. Page JavaScript calls processHTML with the
     * page HTML after each page load.
     */
    class MyJavaScriptInterface {

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void processHTML(final String html) {
          System.out.println("html in interface= "+html);
          // The bridge calls in on its own thread; the steps, the toast and the loader belong
          // to the UI thread.
          runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  logicFordecodingImage(html);
              }
          });
        }

    }
    /**
     * Searches the Instagram page HTML for a picture address containing "/s150x150/". On success
     * it rebuilds that address, stores it and goes to step two. With no marker it hides the
     * loader, goes to step two and shows the instagramAlert toast.
     */
    private void logicFordecodingImage(final String stringUrl){
        String urlString = stringUrl;
        System.out.println("urlString== "+urlString);
        String spiltInitial[]=new String[0];
        if(urlString.contains("/s150x150/"))
        {
             spiltInitial = urlString.split("/s150x150/");
        }else {
            hideLoader();
            showStepTwo();
            Toast.makeText(self, NetworkUtil.getLocalisedString(currentLanguage, "instagramAlert", this), Toast.LENGTH_SHORT).show();
        }

        System.out.println("spiltInitial =="+spiltInitial);
        // When the marker ends the text, split drops the trailing empty part and the length is 1.
        // imageString then becomes empty and no step change happens on this path.
        if(spiltInitial.length > 1) {
            String stringOne[] = spiltInitial[0].split("https:");
            String StringTwo[] = spiltInitial[1].split("\"");
            System.out.println("stringOne ==" + stringOne);
            System.out.println("StringTwo ==" + StringTwo);
            if (stringOne.length > 0 && StringTwo.length > 0) {
                String firstPart = stringOne[stringOne.length - 1];
                String secondPart = StringTwo[0];
                System.out.println("firstPart ==" + firstPart + "secondPart==" + secondPart);
                imageLink = "https:" + firstPart + "/s150x150/" + secondPart;
                // The address is taken from HTML source, so an ampersand appears there as "&amp;".
                // Only imageString gets it turned back into "&". imageLink keeps the escaped form.
                // imageString is the value sent later as profile_pic_url_hd.
                imageString = imageLink.replace("&amp;", "&");
                System.out.println("imageString val  = " + imageString);
                System.out.println("imageLink val  = " + imageLink);
                hideLoader();
                showStepTwo();
            } else {
                imageString = "";
            }
        }else {
            imageString = "";
        }

    }
    /**
     * Shows a dialog that cannot be cancelled, with an OK button. OK empties the Instagram field
     * and sets the business-name field to plain text input.
     */
    private void showDialogAlert(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        ((MaterialEditText) findViewById(R.id.stepOneInstagramEditTex)).setText("");
                        stepOneBussinesNameEditText.setInputType(InputType.TYPE_CLASS_TEXT);

                    }
                });


        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Checks the business name with /Profile/ValdateProfile over OkHttp, with a 10-second connect
     * timeout. A non-empty response_message refuses the name. Otherwise step two follows, either
     * directly or after the Instagram page has been scraped.
     */
    private void callProfileValidateAPI() throws UnsupportedEncodingException {

        OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(10, TimeUnit.SECONDS).build();
        Request request;
 // Like the other requests, the base address is read from the goCollectBuiregBaseUrl
 // preference. The profile name is URL-encoded as UTF-8.
 request = new Request.Builder()
                .url(getSharedPreferences("collectPreferences", MODE_PRIVATE).getString("goCollectBuiregBaseUrl", "https://www.registration.example/buireg/V1.3/api") + "/Profile/ValdateProfile?profile_name="+ URLEncoder.encode(stepOneBussinesNameEditText.getText().toString(), "utf-8")+"&language_code=" + currentLanguage)
                .method("GET",null)
                .header("Content-Type", "application/json").header("AppLicenseCode", tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode())
                .build();

        // enqueue runs the call asynchronously. A failure only logs and hides the loader, and
        // hideLoader posts its work to the main looper, so calling it from here is fine.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("response on failure" + e.getLocalizedMessage());

                    hideLoader();

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // OkHttp delivers this callback off the main thread. The body is buffered here, so
                // the UI thread reads it from memory. View work and toasts are moved to the UI
                // thread.
                response.body().source().request(Long.MAX_VALUE);
                RegisterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The object stays empty when the body is not JSON or cannot be read, so
                        // the checks below see a length of 0.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject = new JSONObject(response.body().string());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // For an error status with a parsed body, the raw JSON is shown as a short
                        // toast before the message check.
                        if (!response.isSuccessful() && jsonObject.length() > 0) {
                            Toast.makeText(RegisterActivity.this, jsonObject.toString(), Toast.LENGTH_SHORT).show();

                        }

                        try {
                            System.out.println("jsonObject on registeractv" + jsonObject);
                            // A JSONException here also covers a body that failed to parse,
                            // because jsonObject then stays empty. That case ends in the timeout
                            // toast below.
                            if ((jsonObject.getString("response_message")).length() > 0) {

                                hideLoader();
                                NetworkUtil.showToastMessage(jsonObject.getString("response_message"), RegisterActivity.this);
                                return;
                            } else {

                                // With no Instagram handle, step two opens at once. With a handle,
                                // step two opens later, from logicFordecodingImage, once the
                                // profile page has loaded.
                                if (((MaterialEditText) findViewById(R.id.stepOneInstagramEditTex)).getText().toString().equals("")) {
                                    hideLoader();
                                    showStepTwo();
                                } else {
                                    instagramProfile = ((MaterialEditText) findViewById(R.id.stepOneInstagramEditTex)).getText().toString();
                                    instgaramWebview.getSettings().setJavaScriptEnabled(true);
                                    // Clear the WebView cache, disk files included
                                    instgaramWebview.clearCache(true);

                                    // Expose the JavaScript interface as HTMLOUT
                                    instgaramWebview.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

                                    // Once the page is loaded, hand its HTML to the interface
                                    instgaramWebview.setWebViewClient(new WebViewClient() {
                                        @Override
                                        public void onPageFinished(WebView view, String url) {
                                            System.out.println("page finish call"+url);
                                            // Passes the page's whole html innerHTML, wrapped in
                                            // head tags, to processHTML through the HTMLOUT
                                            // bridge.
                                            instgaramWebview.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                                        }
                                    });
                                    instgaramWebview.loadUrl(instgramUrl+instagramProfile);
                                    // The loader is hidden as soon as the page load starts, not
                                    // when the scrape finishes.
                                    hideLoader();

                                }

                                // Runs for both the direct path and the Instagram path, but not
                                // when the name is refused.
                                handleStepOneLogging();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideLoader();
                            Toast.makeText(RegisterActivity.this, "Your connection timedout, Try with other account", Toast.LENGTH_LONG).show();
                        }

                    }
                });
            }

        });


    }

    /**
     * Sends the business name, Instagram handle and sector label as step-one analytics actions and
     * as postFacebookEvents events.
     */
    private void handleStepOneLogging() {
        TapApplication.app(this).postAction(((MaterialEditText) findViewById(R.id.stepOneBussinesNameEditTex)).getText().toString(),"businessName", "stepOneNextClicked");
        TapApplication.app(this).postAction(instagramProfile,"instagramAccount", "stepOneNextClicked");
        TapApplication.app(this).postAction(((MaterialEditText) findViewById(R.id.stepOneSectorEditText)).getText().toString(), "sector", "stepOneNextClicked");
        TapApplication.app(this).postFacebookEvents(((MaterialEditText) findViewById(R.id.stepOneBussinesNameEditTex)).getText().toString(),"businessName", "stepOneNextClicked");
        TapApplication.app(this).postFacebookEvents(instagramProfile,"instagramAccount", "stepOneNextClicked");
        TapApplication.app(this).postFacebookEvents(((MaterialEditText) findViewById(R.id.stepOneSectorEditText)).getText().toString(), "sector", "stepOneNextClicked");
    }

    /**
     * Builds an InputFilter that keeps only characters passing isCharAllowed. Returning null keeps
     * the typed text as it is. Otherwise the filtered text is returned, with spans copied when the
     * source was Spanned.
     */
    public static InputFilter getEditTextFilter() {
        return new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source,
                                       int start,
                                       int end,
                                       Spanned dest,
                                       int dstart,
                                       int dend) {

                boolean keepOriginal = true;
                StringBuilder sb = new StringBuilder(end - start);
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (isCharAllowed(c))
                        sb.append(c);
                    else
                        keepOriginal = false;
                }
                // isCharAllowed accepts every char, so keepOriginal stays true and every call
                // returns null.
                if (keepOriginal)
                    return null;
                else {
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(sb);
                        TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                        return sp;
                    } else {
                        return sb;
                    }
                }
            }

            private boolean isCharAllowed(char c) {
                return true;
            }
        };
    }

}
