/*
 * Builds and saves one settings screen from server JSON, either a business-settings section chosen
 * by the "sectionKey" extra or a product chosen by "isProduct" and "productID". onCreate sets the
 * language and calls loadSectionDetails, which fetches the JSON into settings and sections;
 * updateSections then inflates one row per input into holderLayout and records the rows in
 * textualInputs and inputsArray. Each row's content description holds its inputKey, and later
 * handlers use that key to find the input again through getTheInput. Selection picks are sent at
 * once by updateSelection, single images by uploadImage, and the save button sends all text and
 * selection values through updateSettingsClicked. Image picks leave through startActivityForResult
 * and return in onActivityResult, which relies on clickedImageView and clickedInput having been
 * set by imageInputClicked.
 */
package tap.gocollect;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.artjimlop.altex.AltexImageDownloader;
import com.google.android.material.textfield.TextInputLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mvc.imagepicker.ImagePicker;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tap.gocollect.Helpers.SharedPreferences;

public class InnerSettingsActivity extends AppCompatActivity {
    /**
     * Read from the launching intent in onCreate; sent as section_key when this is not a product,
     * and compared against the bank settings key when the save result code is chosen.
     */
    private String sectionKey;
    private ProgressBar loadingBar;
    private RelativeLayout loadingView, relayout;
    private LinearLayout holderLayout;
    /**
     * The whole server response from the last successful load; updateSections also reads its
     * optional "invalid_inputs" array from here.
     */
    private JSONObject settings;
    /**
     * The "sections" array of the response; each entry holds a "title" and an "inputs" array, and
     * getTheInput searches it by inputKey.
     */
    private JSONArray sections;
    /**
     * Rows of the text-like types only (text, email, number, decimal, textarea); rebuilt on each
     * updateSections, and the save and selection requests send every row in this list.
     */
    private ArrayList<RelativeLayout> textualInputs;
    private String currentLanguage;
    /**
     * Every row built by updateSections, paired with its input JSON, so that selection rows can be
     * turned from displayed text back into option values when saving.
     */
    private ArrayList<OptionsObject> inputsArray;
    private Button deleteItemButton;
    private TextView itemInitialsTextView;
    private ImageView itemImageView;
    private ProgressBar itemImageLoader;
    /**
     * Set once a product image has been picked; after that the name watcher stops replacing the
     * image and the save sends the image view's bitmap as is.
     */
    private boolean imageChanged = false;
    private boolean isProduct;
    private String productID;
    private RelativeLayout itemImageContainer;
    private final static int CAMERA_PERMISSIONS_REQUEST = 11;
    private final static int CAMERA_PERMISSIONS_REQUEST2 = 12;
    private final static int NEW_INSTAGRAM_INTENT = 13;
    private final static int IMAGE_INSTAGRAM_INTENT = 14;
    /**
     * For a new product the downloaded image is kept here rather than shown, and the name watcher
     * draws the name's first letter on top of it.
     */
    private Bitmap fromServerImage;
    private RelativeLayout itemImageLayout;
    /**
     * The image view of the row whose picture menu was opened last; onActivityResult draws the new
     * picture into it and takes the upload key from its parent row.
     */
    private ImageView clickedImageView;
    /**
     * Input JSON of the row whose picture menu was opened last; the dialogs, the scanner and the
     * Instagram list all read its fields.
     */
    private JSONObject clickedInput;
    private final static int MRZ_SCANNER_ACTIVITY_RESULT = 22;
    /**
     * Selection text used by the VAT check in updateSettingsClicked; null until a selection
     * matches on load or is picked.
     */
    private String selectedOption,instgarmImageStr;
    /**
     * Count of empty business-name rows found during validation; any non-zero value makes
     * updateSettingsClicked send nothing, and it is reset to zero only there.
     */
    private int countinvalid = 0;

    /**
     * Setup order matters: the window feature must be requested before setContentView, and initUI
     * must bind the views before loadSectionDetails touches the loader and delete button.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("inner called");
        // requestWindowFeature only works before content is set, so this call has to come before
        // setContentView.
        makeTheAppFullScreen();
        setContentView(R.layout.inner_settings_layout);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The saved language drives the default Locale, the layouts chosen for each row (Arabic or
        // not), the fonts and the LangCode header on every request.
        currentLanguage = SharedPreferences.getInstance().getLanguage();
        Locale locale = new Locale(currentLanguage);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Resources looked up after this call use the saved language; the layout set above was
        // inflated before it.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        // The launching intent must carry extras, since getExtras() is dereferenced directly;
        // productID defaults to an empty string, which means a new product.
        sectionKey = getIntent().getExtras().getString("sectionKey");
        isProduct = getIntent().getExtras().getBoolean("isProduct", false);
        productID = getIntent().getExtras().getString("productID", "");
        initUI();
        loadSectionDetails();
    }

    /**
     * Binds the fixed views and hides what does not apply: the delete button shows only for an
     * existing product, the image header only for products, and the initials only for a new
     * product.
     */
    private void initUI() {
        loadingBar = findViewById(R.id.loadingBar);
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff0031"), android.graphics.PorterDuff.Mode.MULTIPLY); //to set the color of the progressbar
        loadingView = findViewById(R.id.loadingView);
        // The loader starts invisible; updateLoader and the request handlers later switch it by
        // alpha, never by visibility.
        loadingView.setAlpha(0);
        holderLayout = findViewById(R.id.settingsLayout);
        deleteItemButton = findViewById(R.id.itemDeleteButton);
        itemImageView = findViewById(R.id.itemImageView);
        itemImageContainer = findViewById(R.id.itemImageLayout);
        itemImageLoader = findViewById(R.id.itemLoadingBar);
        itemInitialsTextView = findViewById(R.id.itemInitialsTextView);
        itemImageLoader.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff0031"), android.graphics.PorterDuff.Mode.MULTIPLY); //to set the color of the progressbar
        itemImageLayout = findViewById(R.id.itemImageLayout);
        clickedImageView = itemImageLayout.findViewById(R.id.imageImageView);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
        deleteItemButton.setTypeface(typeface);
        itemInitialsTextView.setTypeface(typeface);
        // Kept invisible until the first load succeeds, so the delete button cannot be seen before
        // the product details arrive.
        deleteItemButton.setAlpha(0);
        // Reduces to "not an existing product": a non-product, or a product with no id, cannot be
        // deleted.
        if (!isProduct || (isProduct && productID.equals("")))
            deleteItemButton.setVisibility(View.GONE);
        if (!isProduct)
            itemImageContainer.setVisibility(View.GONE);
        // An existing product shows its own image, so the initials overlay used for new products
        // is removed.
        if (!productID.equals(""))
        {
            itemInitialsTextView.setAlpha(0);
            itemInitialsTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the title bar and, when present, the support action bar, so the settings layout fills
     * the window.
     */
    private void makeTheAppFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.hide();
    }

    /**
     * Fetches the section or product JSON and renders it; the save button stays hidden until
     * updateSections has built every row, so a failed load never offers a save.
     */
    private void loadSectionDetails() {
        updateLoader(true);
        findViewById(R.id.settingsUpdateButton).setVisibility(View.GONE);
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", SharedPreferences.getInstance().getUserID());
            params.put("agent_id", SharedPreferences.getInstance().getAgentID());
            String url;
            // Products are loaded from the base URL's product details call keyed by product_id;
            // all other sections use the business settings URL keyed by section_key.
            if (isProduct)
            {
                params.put("product_id", productID);
                url = SharedPreferences.getInstance().getBaseURL() + "/Products/GetProductsDetails";
            }
            else {
                params.put("section_key", sectionKey);
                url = SharedPreferences.getInstance().getBuiRegURL() + "/BusinessSettings/GetBusinessSettingsDetails";
            }
            // The body is the params JSON as UTF-8 bytes; the same content type is set on the
            // entity and as a client header.
            ByteArrayEntity entity = new ByteArrayEntity(params.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
            AsyncHttpClient client = new AsyncHttpClient();
            client.setUserAgent("mobile-version");
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.addHeader("LangCode", currentLanguage.toUpperCase());
            client.addHeader("APPVersion", NetworkUtil.appversion);
            client.addHeader("AppLicenseCode", SharedPreferences.getInstance().getApplicationLicenseCode());
            client.post(this, url, entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // The response must contain a "sections" array; without it getJSONArray
                        // throws and the catch below only hides the loader, leaving the screen
                        // empty.
                        settings = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                        sections = settings.getJSONArray("sections");
                        // The delete button is shown only after a successful load, even though
                        // initUI may already have removed it from the layout.
                        deleteItemButton.setAlpha(1);
                        updateLoader(false);
                        updateSections();
                    } catch (JSONException e) {
                        updateLoader(false);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // On a network failure the loader fades out and the screen stays empty with no
                    // message.
                    updateLoader(false);
                }
            });

        } catch (Exception e) {
            updateLoader(false);
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole form from sections: for each section it adds a header, then one inflated
     * row per input, chosen by the input's "type" and by whether the language is Arabic. Any JSON
     * error stops the build partway and leaves the save button hidden.
     */
    private void updateSections() {
        // Both row lists are recreated with the views, so after a reload they hold only the rows
        // now on screen.
        holderLayout.removeAllViews();
        textualInputs = new ArrayList<>();
        inputsArray = new ArrayList<>();
        try {
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                JSONArray inputs = section.getJSONArray("inputs");
                JSONArray invalidInputs = new JSONArray();
                // "invalid_inputs" is optional at the top level of the response; when it is
                // missing the empty array means no row gets a warning.
                try {
                    invalidInputs = settings.getJSONArray("invalid_inputs");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // headerLayout is null again for each section, so every section with at least one
                // input gets exactly one header, added just before its first row.
                RelativeLayout tempInputLayout, headerLayout = null;
                for (int j = 0; j < inputs.length(); j++) {
                    final JSONObject input = inputs.getJSONObject(j);
                    LayoutInflater inflater = LayoutInflater.from(InnerSettingsActivity.this);
                    Typeface typeface;
                    // Both branches do the same work with Arabic or English cell layouts and
                    // fonts; any language other than "ar" takes the English branch.
                    if (currentLanguage.equals("ar")) {
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
                        // These five types share the floating-label text cell, textarea using the
                        // multi-line variant, and only these rows enter textualInputs and are sent
                        // on save.
                        if (input.getString("type").equals("text") || input.getString("type").equals("email") || input.getString("type").equals("number") || input.getString("type").equals("decimal") || input.getString("type").equals("textarea")) {
                            if (input.getString("type").equals("textarea")) {
                                tempInputLayout = (RelativeLayout) inflater.inflate(R.layout.text_area_input_settings_ar_cell, null, false);
                            } else {
                                tempInputLayout = (RelativeLayout) inflater.inflate(R.layout.text_input_settings_ar_cell, null, false);
                            }
                            ((TextInputLayout) tempInputLayout.findViewById(R.id.floatingField)).setHint(input.getString("title"));
                            ((TextInputLayout) tempInputLayout.findViewById(R.id.floatingField)).setTypeface(typeface);
                            ((EditText) tempInputLayout.findViewById(R.id.inputField)).setText(input.getString("value"));
                            textualInputs.add(tempInputLayout);
                        } else if (input.getString("type").equals("selection")) {
                            tempInputLayout = (RelativeLayout) inflater.inflate(R.layout.select_input_settings_ar_cell, null, false);
                            ((TextInputLayout) tempInputLayout.findViewById(R.id.floatingField)).setHint(input.getString("title"));
                            ((TextInputLayout) tempInputLayout.findViewById(R.id.floatingField)).setTypeface(typeface);
                            ((EditText) tempInputLayout.findViewById(R.id.inputField)).setText("");
                            // The field shows the text of the option whose "value" equals the
                            // input's value; for example value "2" with options
                            // {1:"Monthly"},{2:"Yearly"} shows "Yearly", and no match leaves it
                            // blank.
                            JSONArray options = input.getJSONArray("availableOptions");
                            for (int k = 0; k < options.length(); k++) {
                                JSONObject option = options.getJSONObject(k);
                                if (option.getString("value").equals(input.getString("value"))) {
                                    ((EditText) tempInputLayout.findViewById(R.id.inputField)).setText(option.getString("text"));
                                    break;
                                }
                            }

                        } else if (input.getString("type").equals("image")) {
                            tempInputLayout = (RelativeLayout) inflater.inflate(R.layout.image_input_settings_ar_cell, null, false);
                            ((TextView) tempInputLayout.findViewById(R.id.inputField)).setText(input.getString("title"));
                            // The product image input is drawn in the header image instead; its
                            // row stays in holderLayout hidden so itemImageChangeClicked can still
                            // find it by key.
                            if (isProduct && input.getString("inputKey").equals("productImageKey"))
                            {
                                loadItemImage(input.getString("value"));
                                tempInputLayout.setVisibility(View.GONE);
                            }
                        } else
                            tempInputLayout = (RelativeLayout) inflater.inflate(R.layout.text_input_settings_ar_cell, null, false);
                    } else {
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Light.otf");
                        if (input.getString("type").equals("text") || input.getString("type").equals("email") || input.getString("type").equals("number") || input.getString("type").equals("decimal") || input.getString("type").equals("textarea")) {
                            if (input.getString("type").equals("textarea")) {
                                tempInputLayout = (RelativeLayout) inflater.inflate(R.layout.text_area_input_settings_en_cell, null, false);
                            } else {
                                tempInputLayout = (RelativeLayout) inflater.inflate(R.layout.text_input_settings_en_cell, null, false);
                            }
                            ((TextInputLayout) tempInputLayout.findViewById(R.id.floatingField)).setHint(input.getString("title"));
                            ((TextInputLayout) tempInputLayout.findViewById(R.id.floatingField)).setTypeface(typeface);
                            ((EditText) tempInputLayout.findViewById(R.id.inputField)).setText(input.getString("value"));
                            textualInputs.add(tempInputLayout);
                        } else if (input.getString("type").equals("selection")) {
                            tempInputLayout = (RelativeLayout) inflater.inflate(R.layout.select_input_settings_en_cell, null, false);
                            ((TextInputLayout) tempInputLayout.findViewById(R.id.floatingField)).setHint(input.getString("title"));
                            ((TextInputLayout) tempInputLayout.findViewById(R.id.floatingField)).setTypeface(typeface);
                            ((EditText) tempInputLayout.findViewById(R.id.inputField)).setText("");
                            JSONArray options = input.getJSONArray("availableOptions");
                            for (int k = 0; k < options.length(); k++) {
                                JSONObject option = options.getJSONObject(k);
                                if (option.getString("value").equals(input.getString("value"))) {
                                    ((EditText) tempInputLayout.findViewById(R.id.inputField)).setText(option.getString("text"));
                                    // Holds the displayed text of the matched option, and later of
                                    // the option picked. The VAT check on save reads it. When a
                                    // section has several selection inputs, the last one overwrites it.
                                    selectedOption = option.getString("text");
                                    break;
                                }
                            }
                        } else if (input.getString("type").equals("image")) {
                            tempInputLayout = (RelativeLayout) inflater.inflate(R.layout.image_input_settings_en_cell, null, false);
                            ((TextView) tempInputLayout.findViewById(R.id.inputField)).setText(input.getString("title"));
                            if (isProduct && input.getString("inputKey").equals("productImageKey"))
                            {
                                loadItemImage(input.getString("value"));
                                tempInputLayout.setVisibility(View.GONE);
                            }
                        } else
                            tempInputLayout = (RelativeLayout) inflater.inflate(R.layout.text_input_settings_en_cell, null, false);
                    }
                    // The required/valid flags set the warning here, but the reset after the row
                    // is added decides the final state together with invalid_inputs.
                    if (input.getString("required").equals("1") && input.getString("valid").equals("0"))
                        tempInputLayout.findViewById(R.id.warningImageView).setAlpha(1);
                    else
                        tempInputLayout.findViewById(R.id.warningImageView).setAlpha(0);
                    // Single-line rows get the row font, Done as the keyboard action, and an input
                    // type chosen by the input type: email, phone pad for "number", decimal
                    // numbers for "decimal".
                    if (!input.getString("type").equals("image") && !input.getString("type").equals("textarea")) {
                        ((EditText) tempInputLayout.findViewById(R.id.inputField)).setTypeface(typeface);
                        ((EditText) tempInputLayout.findViewById(R.id.inputField)).setMaxLines(1);
                        ((EditText) tempInputLayout.findViewById(R.id.inputField)).setSingleLine(true);
                        ((EditText) tempInputLayout.findViewById(R.id.inputField)).setImeOptions(EditorInfo.IME_ACTION_DONE);
                        if (input.getString("type").equals("email"))
                            ((EditText) tempInputLayout.findViewById(R.id.inputField)).setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        else if (input.getString("type").equals("number"))
                            ((EditText) tempInputLayout.findViewById(R.id.inputField)).setInputType(InputType.TYPE_CLASS_PHONE);
                        else if (input.getString("type").equals("decimal"))
                            ((EditText) tempInputLayout.findViewById(R.id.inputField)).setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                        // Text-like rows whose next input in the same section is also text-like
                        // get Next instead of Done; for inputs [text, email, selection] the text
                        // row gets Next and the email row keeps Done.
                        if (input.getString("type").equals("text") || input.getString("type").equals("email") || input.getString("type").equals("number") || input.getString("type").equals("decimal")) {
                            if (j < inputs.length() - 1) {
                                JSONObject nextInput = inputs.getJSONObject(j + 1);
                                if (nextInput.getString("type").equals("text") || nextInput.getString("type").equals("email") || nextInput.getString("type").equals("number") || nextInput.getString("type").equals("decimal"))
                                    ((EditText) tempInputLayout.findViewById(R.id.inputField)).setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            }
                        }
                    } else {
                        // Image and textarea rows take this branch: the picture at the input's
                        // value URL is downloaded into the row, and the title is aligned to the
                        // text start.
                        loadImageView(input, ((ImageView) tempInputLayout.findViewById(R.id.imageImageView)));
                        ((TextView) tempInputLayout.findViewById(R.id.inputField)).setTypeface(typeface);
                        tempInputLayout.findViewById(R.id.inputField).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    }
                    // The header is added before the first row's view, so in holderLayout it sits
                    // above that section's rows.
                    if (headerLayout == null) {
                        headerLayout = (RelativeLayout) inflater.inflate(R.layout.section_header_cell, null, false);
                        ((TextView) headerLayout.findViewById(R.id.sectionHeaderTextView)).setText(section.getString("title"));
                        ((TextView) headerLayout.findViewById(R.id.sectionHeaderTextView)).setTypeface(typeface);
                        headerLayout.findViewById(R.id.sectionHeaderTextView).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        holderLayout.addView(headerLayout);
                    }
                    // The inputKey is stored as the row's content description; every later lookup,
                    // from saving to image results, reads the key back from here.
                    tempInputLayout.setContentDescription(input.getString("inputKey"));
                    // Read-only rows cannot be focused or typed into, selection rows lose their
                    // arrow, and the whole row dims to 0.7; imageInputClicked treats any alpha
                    // other than 1 as read-only.
                    if (input.getString("editable").equals("0"))
                    {
                        if (!input.getString("type").equals("image"))
                        {
                            tempInputLayout.findViewById(R.id.inputField).setClickable(false);
                            ((EditText) tempInputLayout.findViewById(R.id.inputField)).setKeyListener(null);
                            tempInputLayout.findViewById(R.id.inputField).setEnabled(false);
                        }
                        if (input.getString("type").equals("selection"))
                            tempInputLayout.findViewById(R.id.nextArrowImageView).setAlpha(0);
                        // This 0.7 alpha is the marker imageInputClicked checks to offer only
                        // "view" for the picture.
                        tempInputLayout.setAlpha((float) 0.7);
                    }
                    // A new product shows the initial of its name until an image is picked
                    if (productID.equals("") && isProduct && input.getString("type").equals("text") && input.getString("inputKey").equals("productNameKey"))
                    {
                        // Only the name field of a new product gets this watcher.
                        EditText editText = tempInputLayout.findViewById(R.id.inputField);
                        editText.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                                // Once a picture has been picked the watcher does nothing, so
                                // typing no longer touches the image or initials.
                                if (!imageChanged)
                                    if (editText.getText().toString().length() == 0) {
                                        itemImageView.setImageResource(R.drawable.item_place);
                                        itemInitialsTextView.setAlpha(0);
                                        itemInitialsTextView.setText("");
                                    } else if (fromServerImage != null && itemInitialsTextView.getText().toString().equals("")) {
                                        // The first character of the name, upper-cased, is shown
                                        // over the downloaded image; typing "apple" shows "A". It
                                        // is set only while the initials are blank, so later edits
                                        // keep the first letter until the field is cleared.
                                        itemInitialsTextView.setText((editText.getText().toString().charAt(0) + "").toUpperCase());
                                        itemImageView.setImageBitmap(fromServerImage);
                                        itemInitialsTextView.setAlpha(1);
                                    }
                            }
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }
                        });
                    }
                    // Every row, visible or hidden, is added to the holder and to inputsArray in
                    // the order of the inputs.
                    holderLayout.addView(tempInputLayout);
                    inputsArray.add(new OptionsObject(tempInputLayout, input));
                    // The warning is cleared here, so it ends up shown only when the
                    // invalid_inputs loop below matches this row's inputKey.
                    tempInputLayout.findViewById(R.id.warningImageView).setAlpha(0);
                    tempInputLayout.findViewById(R.id.warningImageView ).setVisibility(View.INVISIBLE);

                    // Matching is by inputKey against "input_key"; the first match shows the
                    // warning and makes a tap on it show that entry's error message as a toast.
                    for (int k = 0; k < invalidInputs.length(); k++) {
                        final JSONObject theInvalidInput = invalidInputs.getJSONObject(k);
                        if (input.getString("inputKey").equals(theInvalidInput.getString("input_key"))) {
                            tempInputLayout.findViewById(R.id.warningImageView).setAlpha(1);
                            tempInputLayout.findViewById(R.id.warningImageView).setVisibility(View.VISIBLE);
                            tempInputLayout.findViewById(R.id.warningImageView).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        NetworkUtil.showToastMessage(theInvalidInput.getString("error_message"), InnerSettingsActivity.this);
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            break;
                        }
                    }
                }
            }
            // The save button's font follows the language, its title comes from the localized
            // strings, and it is shown only after every row was built without an exception.
            if (currentLanguage.equals("ar"))
                ((Button) findViewById(R.id.settingsUpdateButton)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf"));
            else
                ((Button) findViewById(R.id.settingsUpdateButton)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Light.otf"));
            ((Button) findViewById(R.id.settingsUpdateButton)).setText(NetworkUtil.getLocalisedString(currentLanguage, "settingsSaveButtonTitle", InnerSettingsActivity.this));
            findViewById(R.id.settingsUpdateButton).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Downloads the product image with the header spinner shown and the edit icon hidden, and
     * restores both when the download completes; errors are ignored, so on failure the spinner
     * stays visible.
     */
    private void loadItemImage(String imgURL) {
        itemImageLoader.setAlpha(1);
        findViewById(R.id.itemEditImageView).setAlpha(0);
        AltexImageDownloader downloader = new AltexImageDownloader(new AltexImageDownloader.OnImageLoaderListener() {
            @Override public void onError(AltexImageDownloader.ImageError error) {}
            @Override public void onProgressChange(int percent) {}
            @Override
            public void onComplete(Bitmap result) {
                itemImageLoader.setAlpha(0);
                // A new product keeps the bitmap for the initials overlay instead of displaying
                // it; an existing product shows it right away.
                if (isProduct && productID.equals(""))
                    fromServerImage = result;
                else
                    itemImageView.setImageBitmap(result);
                findViewById(R.id.itemEditImageView).setAlpha(1);
            }
        });
        downloader.download(imgURL, false);
    }

    /**
     * Downloads the picture at the input's "value" URL into the given view; download errors are
     * ignored and a missing "value" is only logged.
     */
    private void loadImageView(JSONObject theInput, final ImageView theImageView) {
        AltexImageDownloader downloader = new AltexImageDownloader(new AltexImageDownloader.OnImageLoaderListener() {
            @Override public void onError(AltexImageDownloader.ImageError error) {}
            @Override public void onProgressChange(int percent) {}
            @Override
            public void onComplete(Bitmap result) {
                theImageView.setImageBitmap(result);
            }
        });
        try {
            downloader.download(theInput.getString("value"), false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fades the loader in over 500 ms or out over 1000 ms. The work is posted with a zero delay to
     * a Handler on the calling thread's looper, so it runs after the current message finishes; the
     * alpha set in onAnimationEnd keeps the final state once the animation stops.
     */
    private void updateLoader(final boolean showLoader) {
        if (showLoader)
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Animation loaderAnim = new AlphaAnimation(0.00f, 1.00f);
                    loadingView.setAlpha(0);
                    // Alpha is reset to 0 before the fade-in, so the view starts hidden even if it
                    // was showing.
                    loaderAnim.setDuration(500);
                    loaderAnim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            // An AlphaAnimation does not persist its end value, so the view's own
                            // alpha is set to match when the fade ends.
                            loadingView.setAlpha(1);
                        }
                    });
                    loadingView.startAnimation(loaderAnim);
                }
            }, 0);
        else
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Animation loaderAnim = new AlphaAnimation(1.00f, 0.00f);
                    loadingView.setAlpha(1);
                    // The fade-out is twice as long as the fade-in and starts from full alpha
                    // whatever the current state.
                    loaderAnim.setDuration(1000);
                    loaderAnim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            loadingView.setAlpha(0);
                        }
                    });
                    loadingView.startAnimation(loaderAnim);
                }
            }, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("actv result"+requestCode);
        // The scanner returns the photo as JPEG-style encoded bytes in "bitmap" and a JSON string
        // in "info"; the JSON's keys become request headers in uploadImage.
        if (requestCode == MRZ_SCANNER_ACTIVITY_RESULT) {
            if (resultCode == RESULT_OK) {
                try {
                    // A missing extra or unparsable info throws and is only logged, so nothing is
                    // uploaded and the row keeps its old picture.
                    byte[] bitmapdata = data.getByteArrayExtra("bitmap");
                    Bitmap thePicture = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
                    JSONObject mrzInfo;
                    try {
                        mrzInfo = new JSONObject(data.getStringExtra("info"));
                        // The key of the upload is taken from the row holding clickedImageView, so
                        // imageInputClicked must have run for the same row before the scanner was
                        // opened.
                        String inputKey = ((RelativeLayout) clickedImageView.getParent()).getContentDescription().toString();
                        clickedImageView.setImageBitmap(thePicture);
                        uploadImage(inputKey, thePicture, mrzInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } else if (requestCode == IMAGE_INSTAGRAM_INTENT) {
            // The chosen picture is handed over in InstagramPicker's static bitmapdata, not in the
            // result intent; if it is null, profileImage stays null.
            if (resultCode == RESULT_OK )
            {

                System.out.println("bitmap data "+InstagramPicker.bitmapdata);
                try {
                     Bitmap profileImage= null;
                    try {

                        System.out.println("bitmap dat"+InstagramPicker.bitmapdata);
                        // Decodes the shared bytes only when present; a null field leaves
                        // profileImage null for the upload below.
                        if(InstagramPicker.bitmapdata!=null)
                        {
                            profileImage = BitmapFactory.decodeByteArray(InstagramPicker.bitmapdata, 0, InstagramPicker.bitmapdata.length);
                        }

                        try {
                            // Instagram and gallery picks are stored under the key of the row
                            // that holds clickedImageView, the row that was tapped.
                            String inputKey = ((RelativeLayout) clickedImageView.getParent()).getContentDescription().toString();

                            clickedImageView.setImageBitmap(profileImage);

                             uploadImage(inputKey, profileImage, new JSONObject());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }




                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


        } else if (requestCode == NEW_INSTAGRAM_INTENT) {
            // After a new account is added, the account list is fetched again so the new account
            // can be chosen.
            if (resultCode == RESULT_OK ) {
                startInstagramProcess();
            }
        }

        else if (requestCode == 234)
        {
            try {
                // Request code 234 is handled as a picked image whose content Uri is in data; a
                // null intent throws and is logged.
                Uri imgvalue = data.getData(); //get uri
                System.out.println("bitmap dat"+InstagramPicker.bitmapdata);
                System.out.println("pickedImage dat"+imgvalue);

                Bitmap profileImage= null;   //create bitmap
                if(imgvalue!=null)
                {// the media store gives the bitmap for the uri
                    // MediaStore decodes the full image behind the Uri; the row is shown from the
                    // Uri itself, while this bitmap is what gets uploaded.
                    profileImage = MediaStore.Images.Media.getBitmap(
                            getContentResolver(), imgvalue);
                }

                try {
                    String inputKey = ((RelativeLayout) clickedImageView.getParent()).getContentDescription().toString();
                    clickedImageView.setImageURI(imgvalue);

                    uploadImage(inputKey, profileImage, new JSONObject());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * keyV is the inputKey of the row being changed. scanInfo supplies extra request headers
     * and may be empty.
     */
    private void uploadImage(String keyV, Bitmap receivedBM, JSONObject scanInfo) {
        // The product image is not uploaded here; it is only shown and flagged, and
        // updateSettingsClicked sends it with the rest of the product.
        if (isProduct && keyV.equals("productImageKey")) {
            itemImageView.setImageBitmap(receivedBM);
            imageChanged = true;
            itemInitialsTextView.setVisibility(View.GONE);
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Other images are sent as JPEG at quality 30, Base64-encoded with default flags (line
        // breaks included), as the single updated field.
        receivedBM.compress(Bitmap.CompressFormat.JPEG, 30, baos);
        loadingView.setAlpha(1);
        String imgData = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        try {
            JSONObject params = new JSONObject();
            JSONArray updatedInputs = new JSONArray();
            JSONObject theKey = new JSONObject();
            theKey.put("Key", keyV);
            theKey.put("Value", imgData);
            updatedInputs.put(theKey);
            params.put("user_id", SharedPreferences.getInstance().getUserID());
            params.put("agent_id", SharedPreferences.getInstance().getAgentID());
            params.put("language_code", currentLanguage.toUpperCase());
            params.put("app_version", NetworkUtil.appversion);
            params.put("UpdatedFields", updatedInputs);
            StringEntity stringEntity = new StringEntity(params.toString(), "UTF-8");
            stringEntity.setContentType(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("LangCode", currentLanguage.toUpperCase());
            client.addHeader("APPVersion", NetworkUtil.appversion);
            client.addHeader("AppLicenseCode", SharedPreferences.getInstance().getApplicationLicenseCode());
            // Each key of scanInfo becomes an HTTP header with its value. An empty object
            // adds none.
            Iterator<String> theKeys = scanInfo.keys();
            while (theKeys.hasNext()) {
                String infoKey = theKeys.next();
                client.addHeader(infoKey, scanInfo.getString(infoKey));
            }
            // The upload goes through the business settings update call; on success the whole
            // section is reloaded, so the new picture and its URL come from the server.
            client.put(null, SharedPreferences.getInstance().getBuiRegURL() + "/BusinessSettings/UpdateBusinessSettings", stringEntity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        updateLoader(false);
                        JSONObject response = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                        // Reloading rebuilds every row, which drops unsaved text that was typed
                        // into the form before the upload.
                        loadSectionDetails();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // On failure only the loader is hidden; the row still shows the new picture
                    // although the server did not take it.
                    loadingView.setAlpha(0);
                }
            });
        } catch (Exception e) {
            updateLoader(false);
        }
    }

    /**
     * Opens a dialog of the option texts for the tapped selection row and sends the picked value
     * at once through updateSelection.
     */
    public void  selectInputClicked(View view) {
        try {
            RelativeLayout parent = new RelativeLayout(this);
            ViewParent theElement = view.getParent();
            // Walks up from the tapped view to the first parent whose class is exactly
            // RelativeLayout; subclasses do not match. With no match the fresh layout has no
            // content description and the exception is logged.
            while (theElement != null) {
                if (theElement.getClass() == RelativeLayout.class) {
                    parent = (RelativeLayout) theElement;
                    break;
                } else
                    theElement = theElement.getParent();
            }
            // The row's inputKey finds its JSON; an unknown key yields null and the exception
            // below is only logged.
            final String inputKey = parent.getContentDescription().toString();
            final JSONObject theInput = getTheInput(inputKey);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Texts and values share indexes, so the dialog position picks the matching value;
            // options [{text:"Yes",value:"1"}] give "Yes" at 0 and "1" at 0.
            final CharSequence[] optionsArray = new CharSequence[theInput.getJSONArray("availableOptions").length()];
            final CharSequence[] optionsValuesArray = new CharSequence[theInput.getJSONArray("availableOptions").length()];
            for (int i = 0; i < theInput.getJSONArray("availableOptions").length(); i++) {
                optionsArray[i] = theInput.getJSONArray("availableOptions").getJSONObject(i).getString("text");
                optionsValuesArray[i] = theInput.getJSONArray("availableOptions").getJSONObject(i).getString("value");
            }
            TextView text = new TextView(this);
            text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            text.setTextColor(Color.parseColor("#FF0031"));
            text.setGravity(Gravity.START);
            text.setText(theInput.getString("title"));
            text.setPaddingRelative(48, 48, 0, 0);
            text.setTextSize(18);
            Typeface typeface;
            if (currentLanguage.equalsIgnoreCase("ar"))
                typeface = Typeface.createFromAsset(getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
            else
                typeface = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Light.otf");
            text.setTypeface(typeface);
            builder.setCustomTitle(text);
            builder.setItems(optionsArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((TextView) view).setText(optionsArray[which]);
                    // The pick updates selectedOption before saving, so a later VAT check in
                    // updateSettingsClicked sees the text just chosen.
                    selectedOption = optionsArray[which].toString();
                    updateSelection(inputKey, optionsValuesArray[which].toString());
                }
            });
            builder.setCancelable(true);
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves right after a selection change: it sends every text-like row plus every selection row
     * mapped back to its value, but does nothing for products, whose selections are sent by the
     * save button.
     */
    private void updateSelection(String inputKey, String inputValue) {
        if (isProduct)
            return;
        loadingView.setAlpha(1);
        try {
            JSONObject params = new JSONObject();
            JSONArray updatedInputs = new JSONArray();
            JSONObject theKey = new JSONObject();
            theKey.put("Key", inputKey);
            theKey.put("Value", inputValue);
            // For the usual keys each text row is sent as {Key, Value}; when inputKey is the
            // business name or Instagram key the rows are instead checked against the value, an
            // empty one flagging every row and adding to countinvalid, and Arabic-script text
            // aborting the send.
            for (int k = 0; k < textualInputs.size(); k++) {
                RelativeLayout inputLayout = textualInputs.get(k);
                String key = inputLayout.getContentDescription().toString();
                String value = ((EditText) inputLayout.findViewById(R.id.inputField)).getText().toString();
                if(selectedOption!=null) {
                    if (selectedOption.contains("VAT ON")) {
                    }
                }if(!((inputKey.equals("profileInfoBusNameKey"))||(inputKey.equals("profileInfoBusInstagramKey"))))
                {
                    // Each textual row is sent with its current on-screen text, not the value
                    // loaded from the server.
                    JSONObject theUpdatedInput = new JSONObject();

                    System.out.println("print value of fields"+inputValue);
                    System.out.println("print Key of fields"+inputKey);
                    theUpdatedInput.put("Key", key);
                    theUpdatedInput.put("Value", value);
                    updatedInputs.put(theUpdatedInput);
                }
                else if ((inputKey.equals("profileInfoBusNameKey")||(inputKey.equals("profileInfoBusInstagramKey")))) {

                    // countinvalid grows here but is not read by this method; the next
                    // updateSettingsClicked sees the count and sends nothing.
                    if (inputValue.equals("") ) {
                        inputLayout.findViewById(R.id.warningImageView).setAlpha(1);
                        inputLayout.findViewById(R.id.warningImageView).setVisibility(View.VISIBLE);
                        loadingView.setAlpha(0);
                        countinvalid = countinvalid + 1;

                    } else if (textPersian(inputValue)) {
                        // Arabic-script input clears the row, hides the loader and returns before
                        // any request is built.
                        Toast.makeText(InnerSettingsActivity.this, "Please type Business Name in English!!"
                                , Toast.LENGTH_SHORT).show();
                        ((EditText) inputLayout.findViewById(R.id.inputField)).setText("");
                        loadingView.setAlpha(0);
                        return;


                    }

                }

            }
            // Each selection row's displayed text is matched against its option texts, and the
            // first match's value is sent; text matching no option sends nothing for that row.
            for (int i = 0; i < inputsArray.size(); i++) {
                OptionsObject theInput = inputsArray.get(i);
                if (theInput.input.getString("type").equals("selection")) {
                    RelativeLayout inputLayout = theInput.layout;
                    String theKeyVal = inputLayout.getContentDescription().toString();
                    for (int j = 0; j < theInput.input.getJSONArray("availableOptions").length(); j++) {
                        if (theInput.input.getJSONArray("availableOptions").getJSONObject(j).getString("text").equals(((EditText) inputLayout.findViewById(R.id.inputField)).getText().toString())) {
                            String val = theInput.input.getJSONArray("availableOptions").getJSONObject(j).getString("value");
                            JSONObject theUpdatedInput = new JSONObject();
                            theUpdatedInput.put("Key", theKeyVal);
                            theUpdatedInput.put("Value", val);
                            updatedInputs.put(theUpdatedInput);
                            break;
                        }
                    }
                }
            }
            System.out.println("updatedSelectInput fields : "+params);
            params.put("user_id", SharedPreferences.getInstance().getUserID());
            params.put("agent_id", SharedPreferences.getInstance().getAgentID());
            params.put("language_code", currentLanguage.toUpperCase());
            params.put("app_version", NetworkUtil.appversion);
            params.put("UpdatedFields", updatedInputs);
            StringEntity stringEntity = new StringEntity(params.toString(), "UTF-8");
            stringEntity.setContentType(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("LangCode", currentLanguage.toUpperCase());
            client.addHeader("APPVersion", NetworkUtil.appversion);
            client.addHeader("AppLicenseCode", SharedPreferences.getInstance().getApplicationLicenseCode());
            // The reply is only parsed and logged; a failure just hides the loader, and the
            // selection stays on screen either way.
            client.put(null, SharedPreferences.getInstance().getBuiRegURL() + "/BusinessSettings/UpdateBusinessSettings", stringEntity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        loadingView.setAlpha(0);
                        JSONObject response = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                    Log.d("dd",response.toString()     );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    loadingView.setAlpha(0);
                }
            });
        } catch (Exception e) {
            loadingView.setAlpha(0);
        }
    }

    /**
     * Returns true as soon as one checked code point is in the Arabic block U+0600 to U+06FF or
     * equals one of the listed values; an empty string returns false.
     */
    public  static boolean textPersian(String textMsg) {

        // The loop bound is the count of code points, while codePointAt reads at the same number
        // as a char index.
        int textlength = Character.codePointCount(textMsg, 0, textMsg.length());
        int cp;
        for (int i = 0; i < textlength; i = i + 1) {
            cp = textMsg.codePointAt(i);
            if ((cp >= 0x0600 && cp <= 0x06FF) || (cp == 64394) || (cp == 1662) || (cp == 1670) || (cp == 1711)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the row, records it in clickedImageView and clickedInput, then offers "view", "new
     * picture" and, when "frominstagram" is "1", an Instagram option. Read-only rows get only
     * "view".
     */
    public void imageInputClicked(View view) {
        // A tap on the product header passes the hidden image row itself; any other tap comes from
        // a view inside the row, so its parent is the row.
        if (isProduct && view.getClass() == RelativeLayout.class)
            relayout = (RelativeLayout) view;
        else
            relayout = (RelativeLayout) view.getParent();
        clickedImageView = relayout.findViewById(R.id.imageImageView);
        // The content description holds the row's inputKey; this is how the input's JSON and its
        // menu options are found.
        clickedInput = getTheInput(relayout.getContentDescription().toString());
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            CharSequence[] items = {NetworkUtil.getLocalisedString(currentLanguage, "viewPictureTitle", this), NetworkUtil.getLocalisedString(currentLanguage, "newsPictureTitle", this)};
            try {
                // A missing "frominstagram" key only logs, keeping the two-item menu.
                if (clickedInput.getString("frominstagram").equals("1"))
                    items = new CharSequence[]{NetworkUtil.getLocalisedString(currentLanguage, "viewPictureTitle", this), NetworkUtil.getLocalisedString(currentLanguage, "newsPictureTitle", this), NetworkUtil.getLocalisedString(currentLanguage, "logoInstagramOption", this)};
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Rows dimmed to 0.7 by updateSections are read-only, so only viewing the current
            // picture is allowed.
            if (relayout.getAlpha() != 1)
                items = new CharSequence[]{NetworkUtil.getLocalisedString(currentLanguage, "viewPictureTitle", this)};
            builder.setTitle(Html.fromHtml("<font color='#FF0031' style='text-align:center;'>" + clickedInput.getString("title") + "</font>"));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Index 0 opens the picture at the input's "value" URL in ImageViewActivity.
                    if (which == 0) {
                        try {
                            Intent theIntent = new Intent(InnerSettingsActivity.this, ImageViewActivity.class);
                            theIntent.putExtra("imageURL", clickedInput.getString("value"));
                            startActivity(theIntent);
                            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (which == 1) {
                        try {
                            // Inputs with "shouldscan" set to "1" go to the scanner, whose result
                            // returns under MRZ_SCANNER_ACTIVITY_RESULT; all others open the image
                            // picker titled with the input's title.
                            if (clickedInput.getString("shouldscan").equals("1"))
                                openMRZ(clickedInput);
                            else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    try {
                                            ImagePicker.pickImage(InnerSettingsActivity.this,clickedInput.getString("title"));
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                        try {
                                            ImagePicker.pickImage(InnerSettingsActivity.this, clickedInput.getString("title"));
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                   
                                }
                            }
                        }   catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        try {
                            // Index 2 exists only in the three-item menu, and the key is checked
                            // again before the account list is fetched.
                            if (which == 2 && clickedInput.getString("frominstagram").equals("1")) {
                                startInstagramProcess();
                            }
                        }catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
            builder.setCancelable(true);
            builder.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the user's Instagram accounts and shows them with a final "new account" entry. It
     * reads clickedInput for the dialog title, so an image row must have been tapped first.
     */
    private void startInstagramProcess() {

        // With no connection the default Locale is set to the saved language and a localized toast
        // is shown, and no request is made.
        if (!NetworkUtil.getConnectivityStatus(this)) {
            Locale locale = new Locale(currentLanguage);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", this), this);
            return;
        }
        updateLoader(true);
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", SharedPreferences.getInstance().getUserID());
            params.put("agent_id", SharedPreferences.getInstance().getAgentID());
            params.put("LangCode", currentLanguage.toUpperCase());
            ByteArrayEntity entity = new ByteArrayEntity(params.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
            AsyncHttpClient client = new AsyncHttpClient();
            client.setUserAgent("mobile-version");
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.addHeader("LangCode", currentLanguage.toUpperCase());
            client.addHeader("APPVersion", NetworkUtil.appversion);
            client.addHeader("AppLicenseCode", SharedPreferences.getInstance().getApplicationLicenseCode());

            // The accounts come from "profiles_data_list"; each entry must have "username" and
            // "access_token", and a missing field stops the dialog from showing.
            client.post(this, SharedPreferences.getInstance().getBuiRegURL() + "/Instagram/GetInstagramProfilesData", entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final byte[] responseBody) {
                    updateLoader(false);
                    System.out.println("response body in inner settings"+responseBody.length);
                    JSONObject response;
                    try {
                        response = new JSONObject(new String(responseBody));
                    } catch (JSONException e) {
                        updateLoader(false);
                        e.printStackTrace();
                        return;
                    }
                    try {
                        JSONArray instagramAccounts = response.getJSONArray("profiles_data_list");
                        System.out.println("instagramAccounts body in inner settings"+instagramAccounts);
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(InnerSettingsActivity.this);
                            // The array has one slot more than the accounts; with 2 accounts,
                            // indexes 0 and 1 are usernames and index 2 is the new-account title.
                            final CharSequence[] instagramAccountArray = new CharSequence[instagramAccounts.length() + 1];
                            for (int i = 0; i < instagramAccounts.length(); i++)
                                instagramAccountArray[i] = instagramAccounts.getJSONObject(i).getString("username");
                            instagramAccountArray[instagramAccountArray.length - 1] = NetworkUtil.getLocalisedString(currentLanguage, "newIgUserTitle", InnerSettingsActivity.this);
                            builder.setTitle(Html.fromHtml("<font color='#FF0031' style='text-align:center;'>" + clickedInput.getString("title") + "</font>"));
                            builder.setItems(instagramAccountArray, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The last index opens NewInstagramAccount; a successful
                                    // result comes back as NEW_INSTAGRAM_INTENT and reopens this
                                    // list.
                                    if (which == instagramAccountArray.length - 1) {
                                        Intent theIntent = new Intent(InnerSettingsActivity.this, NewInstagramAccount.class);
                                        startActivityForResult(theIntent, NEW_INSTAGRAM_INTENT);
                                        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                                    } else {
                                        // Any other index passes that account's token to
                                        // InstagramPicker, whose picked image returns as
                                        // IMAGE_INSTAGRAM_INTENT through the static bitmapdata.
                                        Intent theIntent = new Intent(InnerSettingsActivity.this, InstagramPicker.class);
                                        try {
                                        System.out.println("access token val inner:"+instagramAccounts.getJSONObject(which).getString("access_token"));
                                       theIntent.putExtra("tokenaccess",instagramAccounts.getJSONObject(which).getString("access_token"));
                                            InnerSettingsActivity.this.startActivityForResult(theIntent, IMAGE_INSTAGRAM_INTENT);
                                            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            });
                            builder.setCancelable(true);
                            builder.show();
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d("fails",error.getLocalizedMessage());
                    updateLoader(false);
                }
            });
        } catch (Exception e) {
            updateLoader(false);
            e.printStackTrace();
        }
    }

    /**
     * Starts the scanner with "back" true when the input's "isback" is "1"; a missing key is
     * logged and the scanner is not opened.
     */
    private void openMRZ(JSONObject theInput) {
        try {
            Intent theIntent = new Intent(this, ScanIt.class);
            theIntent.putExtra("back", theInput.getString("isback").equals("1"));
            startActivityForResult(theIntent, MRZ_SCANNER_ACTIVITY_RESULT);
            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For CAMERA_PERMISSIONS_REQUEST the scanner opens only when the single permission was
     * granted; for CAMERA_PERMISSIONS_REQUEST2 the picker opens whether or not it was granted.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == CAMERA_PERMISSIONS_REQUEST) {
            // An empty result array, which a cancelled request gives, fails the length check and
            // opens nothing.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) // If request is cancelled, the result arrays are empty.
                openMRZ(clickedInput);
        } else if (requestCode == CAMERA_PERMISSIONS_REQUEST2) {
            try {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) // If request is cancelled, the result arrays are empty.
                {
                    try {
                        ImagePicker.pickImage(InnerSettingsActivity.this, clickedInput.getString("title"));
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else
                {
                    try {
                        ImagePicker.pickImage(InnerSettingsActivity.this, clickedInput.getString("title"));
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Linear search of every section's inputs; the first input with the key wins, and null is
     * returned when none match or the JSON is malformed.
     */
    private JSONObject getTheInput(String inputKey) {
        try {
            for (int j = 0; j < sections.length(); j++) {
                JSONArray inputs = sections.getJSONObject(j).getJSONArray("inputs");
                for (int i = 0; i < inputs.length(); i++) {
                    JSONObject input = inputs.getJSONObject(i);
                    if (input.getString("inputKey").equals(inputKey))
                        return input;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Validates and sends every text row, every selection value and, for products, the image. A
     * response code of 107 marks the rows the server rejected, and any other code closes the
     * screen with a result.
     */
    public void updateSettingsClicked(View view) {
        System.out.println("updated settings clicked");
        if (!NetworkUtil.getConnectivityStatus(this)) {
            Locale locale = new Locale(currentLanguage);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", this), this);
            return;
        }
        loadingView.setAlpha(1);
        String url = SharedPreferences.getInstance().getBuiRegURL() + "/BusinessSettings/UpdateBusinessSettings";
        try {
            JSONObject params = new JSONObject();
            JSONArray updatedInputs = new JSONArray();
            // Rows are validated one by one while the request list is built, so a VAT or
            // name-script failure returns before anything is sent.
            for (int k = 0; k < textualInputs.size(); k++) {
                RelativeLayout inputLayout = textualInputs.get(k);
                String key = inputLayout.getContentDescription().toString();
                String value = ((EditText) inputLayout.findViewById(R.id.inputField)).getText().toString();
                if(selectedOption!=null) {
                    // The VAT rate must be above zero only while the current selection text
                    // contains "VAT ON"; rows whose key contains TaxesInfoVATRateKey are checked.
                    if (selectedOption.contains("VAT ON")) {
                        if (key.contains("TaxesInfoVATRateKey")) {
                            // parseDouble throws on an empty or non-numeric rate. The outer catch
                            // then hides the loader and nothing is sent. A rate of zero or below
                            // stops the save with a warning.
                            if((Double.parseDouble(value)<=0.0)) {
                                inputLayout.findViewById(R.id.warningImageView).setAlpha(1);
                                inputLayout.findViewById(R.id.warningImageView).setVisibility(View.VISIBLE);
                                loadingView.setAlpha(0);
                                Toast.makeText(InnerSettingsActivity.this, "VAT cannot be 0"
                                        , Toast.LENGTH_SHORT).show();
                                return;

                            }

                        }

                    }
                }

                // The business name is validated here before it is sent with the rest. An empty
                // value flags the row and counts as invalid. Arabic-script text clears the field
                // and aborts the save at once.
                if(key.equals("profileInfoBusNameKey")) {
                    if (value.equals("")) {
                        inputLayout.findViewById(R.id.warningImageView).setAlpha(1);
                        inputLayout.findViewById(R.id.warningImageView).setVisibility(View.VISIBLE);
                        loadingView.setAlpha(0);
                        countinvalid = countinvalid + 1;

                    }
                    else if(textPersian(value) ){
                        Toast.makeText(InnerSettingsActivity.this, "Please type Business Name in English!!"
                                , Toast.LENGTH_SHORT).show();
                        ((EditText) inputLayout.findViewById(R.id.inputField)).setText("");
                        loadingView.setAlpha(0);
                        return;
                    }
                }
                {
                    // Each text row is sent with its current text; for an empty business name this
                    // still runs, but the whole list is thrown away below.
                    JSONObject theUpdatedInput = new JSONObject();
                    theUpdatedInput.put("Key", key);
                    theUpdatedInput.put("Value", value);
                    updatedInputs.put(theUpdatedInput);
                }
            }
            // Any empty business name discards the collected fields, resets the counter and sends
            // nothing; the flagged rows keep their warnings.
            if(countinvalid!=0)
            {
                updatedInputs=new JSONArray();
                params=new JSONObject();
                countinvalid = 0;
            }
            else
                {
                    // Products always send an image under productImageKey, switch to the product
                    // create/update call, and add product_id, which is empty for a new product.
                    if (isProduct) {
                        String imgData;
                        // A picked picture or an existing product sends the image view's bitmap at
                        // JPEG quality 100; the drawable must be a BitmapDrawable for the cast to
                        // work.
                        if (imageChanged || !productID.equals("")) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            ((BitmapDrawable) itemImageView.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            imgData = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                        } else {
                            // A new product without a picked picture sends a snapshot of the
                            // header, placeholder and initials included, with the edit icon hidden
                            // only while the cache is captured.
                            itemImageContainer.findViewById(R.id.itemEditImageView).setVisibility(View.INVISIBLE);
                            itemImageContainer.setDrawingCacheEnabled(true);
                            Bitmap bm = Bitmap.createBitmap(itemImageContainer.getDrawingCache());
                            itemImageContainer.setDrawingCacheEnabled(false);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            imgData = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                            itemImageContainer.findViewById(R.id.itemEditImageView).setVisibility(View.VISIBLE);
                        }
                        JSONObject theKey = new JSONObject();
                        theKey.put("Key", "productImageKey");
                        theKey.put("Value", imgData);
                        updatedInputs.put(theKey);
                        params.put("product_id", productID);
                        // The url declared above is replaced here, so the PUT below goes to the
                        // product call for products and to the business settings call otherwise.
                        url = SharedPreferences.getInstance().getBaseURL() + "/Products/CreateUpdateProduct";
                    }
                    params.put("user_id", SharedPreferences.getInstance().getUserID());
                    params.put("agent_id", SharedPreferences.getInstance().getAgentID());
                    params.put("language_code", currentLanguage.toUpperCase());
                    params.put("app_version", NetworkUtil.appversion);

                    // Selection rows are added after the text rows, each as the value whose option
                    // text equals the displayed text; rows with no matching text are left out.
                    for (int i = 0; i < inputsArray.size(); i++) {
                        OptionsObject theInput = inputsArray.get(i);
                        if (theInput.input.getString("type").equals("selection")) {
                            RelativeLayout inputLayout = theInput.layout;
                            String theKeyVal = inputLayout.getContentDescription().toString();
                            for (int j = 0; j < theInput.input.getJSONArray("availableOptions").length(); j++) {
                                if (theInput.input.getJSONArray("availableOptions").getJSONObject(j).getString("text").equals(((EditText) inputLayout.findViewById(R.id.inputField)).getText().toString())) {
                                    String val = theInput.input.getJSONArray("availableOptions").getJSONObject(j).getString("value");
                                    JSONObject theUpdatedInput = new JSONObject();
                                    theUpdatedInput.put("Key", theKeyVal);
                                    theUpdatedInput.put("Value", val);
                                    updatedInputs.put(theUpdatedInput);
                                    System.out.println("updatedInputs val is" + updatedInputs);
                                    break;
                                }
                            }
                        }
                    }

                    // Products name the list "updated_fields"; business settings use
                    // "UpdatedFields".
                    if (isProduct)
                        params.put("updated_fields", updatedInputs);
                    else
                        params.put("UpdatedFields", updatedInputs);
                    System.out.println("params inner" + params);

                    StringEntity stringEntity = new StringEntity(params.toString(), "UTF-8");
                    stringEntity.setContentType(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.addHeader("LangCode", currentLanguage.toUpperCase());
                    client.addHeader("APPVersion", NetworkUtil.appversion);
                    client.addHeader("AppLicenseCode", SharedPreferences.getInstance().getApplicationLicenseCode());
                    // A 50000 ms timeout allows for the large Base64 product image at full
                    // quality.
                    client.setTimeout(50000);
                    client.put(null, url, stringEntity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                loadingView.setAlpha(0);
                                JSONObject response = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                                System.out.println("on success response ARE " + response);
                                // 107 is the only code handled as a validation failure; any other
                                // code in a parsed reply closes the screen as saved.
                                if (response.getInt("response_code") == 107) {
                                    NetworkUtil.showToastMessage(response.getString("response_message"), InnerSettingsActivity.this);
                                    // Every text row's warning is cleared, then shown again only
                                    // for keys matching "field_key" in "invalid_fields"; tapping a
                                    // shown warning toasts that entry's message.
                                    final JSONArray invalidInputs = response.getJSONArray("invalid_fields");
                                    for (int k = 0; k < textualInputs.size(); k++) {
                                        RelativeLayout inputLayout = textualInputs.get(k);
                                        inputLayout.findViewById(R.id.warningImageView).setAlpha(0);
                                        inputLayout.findViewById(R.id.warningImageView).setVisibility(View.GONE);
                                        String key = inputLayout.getContentDescription().toString();
                                        for (int j = 0; j < invalidInputs.length(); j++) {
                                            final JSONObject theInvalidInput = invalidInputs.getJSONObject(j);
                                            if (key.equals(theInvalidInput.getString("field_key"))) {
                                                inputLayout.findViewById(R.id.warningImageView).setAlpha(1);
                                                inputLayout.findViewById(R.id.warningImageView).setVisibility(View.VISIBLE);
                                                inputLayout.findViewById(R.id.warningImageView).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        try {
                                                            if (currentLanguage.equals("ar"))
                                                                NetworkUtil.showToastMessage(theInvalidInput.getString("error_message"), InnerSettingsActivity.this);
                                                            else
                                                                NetworkUtil.showToastMessage(theInvalidInput.getString("error_message"), InnerSettingsActivity.this);
                                                        } catch (JSONException ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                });
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // The result code goes to the screen that opened this one, and
                                    // the "res" extra is set to "logout" in both cases.
                                    android.content.SharedPreferences preferences = SharedPreferences.getInstance().getDefault();
                                    boolean missing = preferences.getBoolean("bankMissing", false)
                                            && preferences.getBoolean("contactInfoMissing", false)
                                            && sectionKey.equalsIgnoreCase("bankSettingsSectionKey");
                                    // 999 is returned only when both missing flags are set and
                                    // this screen is the bank settings section.
                                    setResult(missing ? 999 : RESULT_OK, getIntent().putExtra("res", "logout"));
                                    // Finishing here is the only way a successful save leaves the
                                    // screen; the slide-down animation replaces the default exit.
                                    finish();
                                    overridePendingTransition(0, R.anim.slide_down_info);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            loadingView.setAlpha(0);
                            System.out.println("error in uodate"+error);
                        }
                    });
                }

        } catch (Exception e) {
            loadingView.setAlpha(0);
            System.out.println("ex in uodate"+e.getLocalizedMessage());
        }
    }

    /**
     * Forwards a tap on the product header to the hidden product image row, so the header uses the
     * same picture menu as the other image rows.
     */
    public void itemImageChangeClicked(View view) {
        System.out.println("itemImage cliecled");
        for (int i = 0; i < holderLayout.getChildCount(); i++) {
            if (holderLayout.getChildAt(i).getClass() == RelativeLayout.class && holderLayout.getChildAt(i).getContentDescription() != null)
            {
                System.out.println("holder value clicked" + holderLayout.getChildAt(i).getClass());
                System.out.println("relative class  clicked" + RelativeLayout.class);
                System.out.println("holder description clicked" + holderLayout.getChildAt(i).getContentDescription());
            }
            // Headers have no content description and are skipped; the first RelativeLayout row
            // keyed productImageKey is passed on, and imageInputClicked then uses that row itself
            // as a product.
            if (holderLayout.getChildAt(i).getClass() == RelativeLayout.class && holderLayout.getChildAt(i).getContentDescription() != null && holderLayout.getChildAt(i).getContentDescription().toString().equals("productImageKey")) {
                imageInputClicked(holderLayout.getChildAt(i));
                break;
            }
        }
    }

    /**
     * Asks for confirmation before deleting the product; with no connection it shows the localized
     * toast and opens no dialog.
     */
    public void deleteItemClicked(View view) {
        if (!NetworkUtil.getConnectivityStatus(this)) {
            Locale locale = new Locale(currentLanguage);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", this), this);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(NetworkUtil.getLocalisedString(currentLanguage, "deleteItemPopupTitle", this));
        builder.setMessage(NetworkUtil.getLocalisedString(currentLanguage, "deleteItemPopupMessage", this));
        builder.setPositiveButton(NetworkUtil.getLocalisedString(currentLanguage, "deleteItemPopupYes", this), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteItemConfirmed();
            }
        });
        // Choosing No only closes the dialog, and cancelling it does the same.
        builder.setNegativeButton(NetworkUtil.getLocalisedString(currentLanguage, "deleteItemPopupNo", this), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Sends the product id to the delete call; a "response_code" of "0" closes the screen with
     * RESULT_OK and "res" set to "logout", and any other code shows the server's message.
     */
    private void deleteItemConfirmed() {
        updateLoader(true);
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", SharedPreferences.getInstance().getUserID());
            params.put("agent_id", SharedPreferences.getInstance().getAgentID());
            params.put("product_id", productID);
            params.put("LangCode", currentLanguage.toUpperCase());
            ByteArrayEntity entity = new ByteArrayEntity(params.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
            AsyncHttpClient client = new AsyncHttpClient();
            client.setUserAgent("mobile-version");
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.addHeader("LangCode", currentLanguage.toUpperCase());
            client.addHeader("APPVersion", NetworkUtil.appversion);
            client.addHeader("AppLicenseCode", SharedPreferences.getInstance().getApplicationLicenseCode());

            client.post(this, SharedPreferences.getInstance().getBaseURL() + "/Products/DeleteProduct", entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject response = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                        updateLoader(false);
                        // The code is read as a string here, so only the exact text "0" counts as
                        // success.
                        if (!response.getString("response_code").equals("0"))
                            NetworkUtil.showToastMessage(response.getString("response_message"), InnerSettingsActivity.this);
                        else {
                            setResult(Activity.RESULT_OK, getIntent().putExtra("res", "logout"));
                            finish();
                            overridePendingTransition(0, R.anim.slide_down_info);
                        }
                    } catch (JSONException e) {
                        updateLoader(false);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    updateLoader(false);
                }
            });
        } catch (Exception e) {
            updateLoader(false);
            e.printStackTrace();
        }
    }

    /**
     * Only calls through to the superclass; the form is loaded once in onCreate, and after that
     * only by the reload in uploadImage.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
