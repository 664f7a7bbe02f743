/*
 * Builds and sends an invoice from two pages in a ViewPager: one lists the merchant's products
 * with quantities, the other takes an amount, description, reference, percent discount, optional
 * VAT and expiry date. After a 500 ms delay it wires the views and starts three requests in
 * parallel: invoice specs (currencies and VAT), conversion rates and the product list. Each
 * request sets its own flag, and whichever finishes last hides the loader and hands the selected
 * currency and rates to the item adapter. Edits to any field go through updateTotalAmount, which
 * rewrites the fields and the total label, and validateInput, which reads that label back. A
 * single invoice is passed as JSON to ClientInfoActivity; a group invoice first asks
 * NumberOfPayersActivity for a payer count and is then posted to /Bills/ShareProduct.
 */
package tap.gocollect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rengwuxian.materialedittext.MaterialEditText;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import info.hoang8f.widget.FButton;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tap.gocollect.Helpers.L;
import tap.gocollect.Helpers.SharedPreferences;

/**
 * The activity is its own focus listener for the four text fields, so onFocusChange below decides,
 * per field, when totals are recomputed and which tutorial steps are re-armed.
 */
public class SendInvoiceNativeActivity extends AppCompatActivity implements View.OnFocusChangeListener {

    /**
     * Language code read from preferences. Fonts, the Arabic or Latin add-item button, layout
     * direction and every string fetched through NetworkUtil.getLocalisedString depend on it, and
     * it is compared literally with "ar", "en" and "fr".
     */
    protected String currentLanguage;
    private RelativeLayout mainLayout;
    private RelativeLayout tutorialLayout;

    private RelativeLayout nextLayout;
    /**
     * The relative size of this button's left and right margins marks which scheme is active. Left
     * greater than right is the single-invoice position, which nextButtonClicked requires before
     * it sends; left smaller than right is the group position. animateNextLayout swaps the two
     * values.
     */
    private Button nextButton;
    private Button currencyButton;
    private Button singleInvoiceButton;
    private Button groupInvoiceButton;
    private TextView nextTextView;
    private TextView expirationTextView;

    private RelativeLayout sendInvoiceInfoContainerLayout;
    private RelativeLayout sendAmountInvoiceMainLayout;
    private RelativeLayout sendProductInvoiceMainLayout;
    private SendAmountInvoiceFragment sendAmountInvoiceFragment;
    private SendProductsInvoiceFragment sendProductInvoiceFragment;

    ViewPager viewPager;
    private MyPagerAdapter adapterViewPager;

    private TabLayout tabLayout;

    private MaterialEditText amountEditText;
    private Switch vatSwitch;
    private TextView vatTextView,vattextdash;
    private TextView vattextviewvalue;
    private TextView vattextviewpercentage;
    /**
     * VAT added on top of the discounted total. It is null until the switch is first used or a
     * total is computed with VAT on, set to zero when the switch goes off, and copied as-is into
     * the outgoing bill JSON.
     */
    private BigDecimal VAT_Amount;
    /**
     * Percentage read from the specs' VAT_Rate; only set when the merchant is eligible, so it
     * stays 0.0 otherwise.
     */
    private double VAT_Rate;
    private LinearLayout vat_linear_layout;
    /**
     * Tracks the VAT switch position and is sent as isVAT. The eligibility flag below comes from
     * the specs' EnableVAT and decides whether the VAT row is shown and whether updateTotalAmount
     * turns the switch on.
     */
    private boolean is_Merchant_Enabled_VAT = false;
    private boolean is_Merchant_Eligible_for_VAT = false;
    private RelativeLayout disc_layout;

    private MaterialEditText descEditText;
    private MaterialEditText referenceEditText;

    private MaterialEditText discEditText;

    private String agentID;
    private String userID;

    /**
     * Set while a tutorial bubble is on screen. showTutorial refuses to start another step while
     * any of these four is true, and each bubble's done or cancel callback clears its own flag.
     */
    private boolean nextTutorialIsVisible = false;
    private boolean currencyTutorialIsVisible;
    private boolean amountTutorialIsVisible;
    private boolean descTutorialIsVisible;

    /**
     * Specs response holding a Currencies array whose entries carry Code, Name, Symbol and
     * DecimalDigits, plus EnableVAT and VAT_Rate. It stays null until the first request succeeds,
     * so every method reading it runs inside a catch that swallows the failure.
     */
    private JSONObject invoiceSpecs;

    /**
     * Index into invoiceSpecs Currencies. Amount formatting, conversion, the adapter's currency
     * and the CurrencyCode sent with the bill all read it.
     */
    private int selectedCurrencyIndex;
    /**
     * Dialog labels built as "Code - Name", in the same order as the Currencies array, so a tapped
     * position equals a currency index.
     */
    private CharSequence[] supportedCurrencies;
    protected ProgressBar loadingBar;
    protected RelativeLayout loadingView;

    private JSONObject toBeSharedBill;

    /**
     * Defaults to one calendar month after the moment the views are set up, and is changed only by
     * the date picker.
     */
    private Date expirationDate;
    private DatePickerDialog fromDatePickerDialog;

    /**
     * itemsArray holds every product from the server, each given a quantity of 0. addedItems keeps
     * only the elements with a positive quantity, and its length is how the rest of the code tells
     * a product-based invoice from a typed amount.
     */
    private JSONArray itemsArray = new JSONArray();
    private JSONArray addedItems = new JSONArray();
    public ItemCustomAdapter itemsAdapter;

    /**
     * The three loaded flags are the join point for the parallel requests. Only a callback that
     * finds all three true calls hideLoader and adjustItemsAdapter. A failed request leaves its
     * flag false, so that join never happens on that load.
     */
    private JSONArray conversionRates = new JSONArray();
    private boolean conversionsLoaded;

    private boolean specsLoaded;
    private boolean itemsLoaded = false;

    /**
     * Test mode comes from the launching intent. It shows only the amount page, swaps in fixed
     * user and agent IDs, skips the margin check before sending, and hands the contact details
     * back to the caller at the end.
     */
    private boolean testInvoice;

    private String testBusName;
    private String testSectorId;
    private String testInstagram;
    private String testInstagramURL;

    private String testInvoiceFirstName;
    private String testInvoiceLastName;
    private String testInvoicePhone;
    private String testInvoiceEmail;

    /**
     * Ensures a duplicated invoice's items are pushed into the adapter only once, even though
     * adjustItemsAdapter runs again after every product reload.
     */
    private boolean addedDuplicateItemsBefore = false;

    /**
     * Earlier bill passed as the toBeSentBill extra to prefill this one. It is null when the extra
     * is absent or is not valid JSON.
     */
    private JSONObject duplicateInvoice;

    /**
     * Becomes true the first time the user turns VAT off. From then on updateTotalAmount no longer
     * switches VAT back on by itself.
     */
    private boolean vatDisabledBefore;
    /**
     * Request codes used to route onActivityResult. The payer-count screen uses the literal 999
     * instead of a named constant.
     */
    private static final int TEST_INVOICE_RESULT = 12;

    private static final int SINGLE_INVOICE_ACTIVITY_RESULT = 14;
    private static final int NEW_ITEM_RESULT_CODE = 15;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView adds content; doing it
        // afterwards makes Android throw.
        makeTheAppFullScreen();

        setContentView(R.layout.send_invoice_activity);

        // Resize mode shrinks the layout when the keyboard opens, so the bottom send bar stays
        // above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        currentLanguage = tap.gocollect.Helpers.SharedPreferences.getInstance().getLanguage();
        // A missing extra or non-JSON text lands in the catch and leaves duplicateInvoice null,
        // which every later prefill step checks.
        try {
            duplicateInvoice = new JSONObject(getIntent().getExtras().getString("toBeSentBill"));
        } catch (Exception x) {
            duplicateInvoice = null;
        }

        testInvoice = getIntent().getExtras().getBoolean("testInvoice", false);
        testBusName = getIntent().getExtras().getString("busName", "");
        testInstagram = getIntent().getExtras().getString("busInstagram", "");
        testSectorId = getIntent().getExtras().getString("busSector", "");
        testInstagramURL = getIntent().getExtras().getString("busLogo", "");

        // Android resources and default formatting are pinned to English here. The user's language
        // is applied only through currentLanguage when strings are looked up by key.
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        loadingBar = findViewById(R.id.loadingBar);
        // MULTIPLY tints the spinner's indeterminate drawable with the app's red.
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff0031"), PorterDuff.Mode.MULTIPLY);
        loadingView = findViewById(R.id.loadingView);
        // The loader starts fully opaque and stays until the last of the three requests completes
        // and hideLoader fades it out.
        loadingView.setAlpha(1.0f);

        // All view wiring and the network calls run once, 500 ms after onCreate, in this order:
        // initUI finds the views, fonts and texts are applied, IDs are read, and only then the
        // three loads start, since their callbacks write into the views initUI found.
        new Handler().postDelayed(new Runnable() {
            public void run() {
// This method will be executed once the timer is over

                initUI();

                // Applies fonts, localised texts or hints and keyboard-hiding touch listeners to
                // the activity layout and to both fragment layouts.
                iterateThroughViews(mainLayout);
                iterateThroughViews(sendAmountInvoiceMainLayout);
                iterateThroughViews(sendProductInvoiceMainLayout);

                userID = tap.gocollect.Helpers.SharedPreferences.getInstance().getUserID();
                agentID = tap.gocollect.Helpers.SharedPreferences.getInstance().getAgentID();

                // In test mode the stored identifiers are replaced with fixed ones, so all three
                // requests below and the bill use those values.
                if (testInvoice) {
                    userID = "f%2flY%2fE64giE%3d";
                    agentID = "pQqbUi1X%2bys%3d";

                    TextView headerTitle = findViewById(R.id.headerTitle);
                    headerTitle.setText(NetworkUtil.getLocalisedString(currentLanguage, "sendTestInvoiceHeaderTitle", SendInvoiceNativeActivity.this));
                    // The single and group choice is hidden because a test invoice only goes down
                    // the single path.
                    findViewById(R.id.groupButton).setVisibility(View.GONE);
                    findViewById(R.id.singleButton).setVisibility(View.GONE);

                    // Moves the send button to a centred spot with a 10 ms animation. Both margins
                    // animate to 1.5 times the original right margin, so with a right margin of 40
                    // px both end at 60. Equal margins leave the button in neither scheme;
                    // nextButtonClicked skips its margin check in test mode.
                    final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
                    int leftOriginalValue = lp.leftMargin;
                    float amount = lp.rightMargin;
                    final int leftValueAfterAnimation = lp.rightMargin;
                    final int rightValueAfterAnimation = (int) (amount * 1.5);
                    final int animationDuration = 10;

                    ValueAnimator valueAnimator= ValueAnimator.ofInt(leftValueAfterAnimation, rightValueAfterAnimation);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                    {
                        public void onAnimationUpdate(ValueAnimator updatedAnimation)
                        {
                            lp.rightMargin = (Integer) updatedAnimation.getAnimatedValue();
                            nextButton.setLayoutParams(lp);
                            nextButton.requestLayout();
                        }
                    });
                    valueAnimator.setDuration(animationDuration);

                    ValueAnimator valueAnimator2= ValueAnimator.ofInt(lp.leftMargin, rightValueAfterAnimation);
                    valueAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                    {
                        public void onAnimationUpdate(ValueAnimator updatedAnimation)
                        {
                            lp.leftMargin = (Integer) updatedAnimation.getAnimatedValue();
                            nextButton.setLayoutParams(lp);
                            nextButton.requestLayout();
                        }
                    });
                    valueAnimator2.setDuration(animationDuration);

                    ObjectAnimator grayButtonFadeOutAnimator = ObjectAnimator.ofFloat(nextButton, "alpha", 1f, 0f);
                    grayButtonFadeOutAnimator.setDuration(animationDuration);

                    ObjectAnimator grayButtonFadeInAnimator = ObjectAnimator.ofFloat(nextButton, "alpha", 0f, 1f);
                    grayButtonFadeInAnimator.setDuration(animationDuration);

                    AnimatorSet animSetXY = new AnimatorSet();
                    // The button fades out first; then the fade-in and both margin animations run
                    // together, so the jump happens while it is invisible.
                    animSetXY.play(grayButtonFadeInAnimator).with(valueAnimator2).with(valueAnimator).after(grayButtonFadeOutAnimator);
                    animSetXY.start();
                }

                // The three requests run at the same time and in any order. Each success handler
                // checks all three loaded flags, so their completion order does not matter.
                loadInvoiceSpecs();
                loadConversionRates();
                loadItems();
                // Fits the amount text to the field's current width, in pixels, as measured at
                // this moment.
                correctWidth(amountEditText, amountEditText.getWidth());
            }
        }, 500);

    }

    private void initUI() {
        // Fragments are created only once, so calling initUI again reuses the same instances and
        // the fields that point into their views.
        if(sendAmountInvoiceFragment == null)
            sendAmountInvoiceFragment = SendAmountInvoiceFragment.newInstance(0, "Page # 1");

        if(sendProductInvoiceFragment == null)
            sendProductInvoiceFragment = SendProductsInvoiceFragment.newInstance(0, "Page # 1");

        viewPager = findViewById(R.id.viewpager);
        // In test mode the adapter reports a single page, which is the amount fragment.
        adapterViewPager = new MyPagerAdapter(getSupportFragmentManager(), testInvoice);
        viewPager.setAdapter(adapterViewPager);
        // Outside test mode page 1 is the amount page and page 0 the product list, so the screen
        // opens on the amount. In test mode the product fragment never gets a page, so its
        // onCreateView is called by hand; refreshItemsTable and updateProductAmount still write to
        // its fields.
        if (!testInvoice)
            viewPager.setCurrentItem(1);
        else {
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            sendProductInvoiceFragment.onCreateView(inflater, (ViewGroup)findViewById(R.id.productInvoiceMainLayout ), null);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {}

            @Override
            public void onPageSelected(int position) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        tabLayout = findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);

        if (testInvoice) {
            // Color.alpha(0) returns 0, a fully transparent colour, so the tab indicator
            // disappears for the single test page.
            tabLayout.setSelectedTabIndicatorColor(Color.alpha(0));
        }

        // Reaches into TabLayout's own view tree: child 0 is the tab strip, and child 1 of each
        // tab view is taken as its title TextView. This depends on the library's internal layout,
        // not on a public API.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            //noinspection ConstantConditions
            TextView tv = (TextView) ((LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i)).getChildAt(1);
            tv.setAllCaps(false);
        }

        mainLayout = findViewById(R.id.sendInvoiceContainerLayout);

        // The other fragment's layout is looked up only when the amount fragment already has its
        // view.
        if (sendAmountInvoiceFragment.mainView != null) {
            sendAmountInvoiceMainLayout = sendAmountInvoiceFragment.mainView.findViewById(R.id.amountInvoiceMainLayout);
            sendProductInvoiceMainLayout = sendProductInvoiceFragment.mainView.findViewById(R.id.productInvoiceMainLayout);

            // Keeps exactly one add-item button: the Arabic variant for "ar" and the other one for
            // any other language.
            if (currentLanguage.equals("ar"))
                sendProductInvoiceFragment.mainView.findViewById(R.id.addItemButton).setVisibility(View.GONE);
            else
                sendProductInvoiceFragment.mainView.findViewById(R.id.addItemButtonAr).setVisibility(View.GONE);
        }

        tutorialLayout = findViewById(R.id.tutorialLayout);
        sendInvoiceInfoContainerLayout = findViewById(R.id.sendInvoiceInfoContainerLayout);
        if (sendAmountInvoiceFragment!=null && sendAmountInvoiceFragment.mainView!=null)
            amountEditText = sendAmountInvoiceFragment.mainView.findViewById(R.id.amountEditText);

        if (sendAmountInvoiceFragment.mainView!=null)
            disc_layout = sendAmountInvoiceFragment.mainView.findViewById(R.id.stepOneHandlerEnImageViewLL);
        vat_linear_layout = sendAmountInvoiceFragment.mainView.findViewById(R.id.vat_linear_layout);
        vatTextView = sendAmountInvoiceFragment.mainView.findViewById(R.id.vattextview);
        vattextdash = sendAmountInvoiceFragment.mainView.findViewById(R.id.vattextdash);
        vattextviewvalue = sendAmountInvoiceFragment.mainView.findViewById(R.id.vattextviewvalue);
        vattextviewpercentage = sendAmountInvoiceFragment.mainView.findViewById(R.id.vattextviewpercentage);
        // The VAT row stays hidden with a blank percentage and a disabled switch until the specs
        // response says the merchant is eligible and supplies the rate.
        vattextviewpercentage.setText("");
        vatSwitch = sendAmountInvoiceFragment.mainView.findViewById(R.id.vatSwitch);
        vatSwitch.setEnabled(false);
        setVatRowVisibility(false);

        descEditText = sendAmountInvoiceFragment.mainView.findViewById(R.id.descEditText);
        referenceEditText = sendAmountInvoiceFragment.mainView.findViewById(R.id.referenceEditText);
        discEditText = sendAmountInvoiceFragment.mainView.findViewById(R.id.discEditText);
        singleInvoiceButton = sendAmountInvoiceFragment.mainView.findViewById(R.id.singleButton);
        groupInvoiceButton = sendAmountInvoiceFragment.mainView.findViewById(R.id.groupButton);
        nextButton = sendAmountInvoiceFragment.mainView.findViewById(R.id.nextButton);
        nextLayout = sendAmountInvoiceFragment.mainView.findViewById(R.id.nextSendRelativeLayout);
        nextTextView = sendAmountInvoiceFragment.mainView.findViewById(R.id.nextTextView);
        expirationTextView = sendAmountInvoiceFragment.mainView.findViewById(R.id.expirationLink);
        currencyButton = findViewById(R.id.currencyButton);

        // The expiry label uses dd/MM/yyyy; the same date is sent in English digits when the bill
        // is built.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 1);
        expirationDate = cal.getTime();

        expirationTextView.setText( NetworkUtil.getLocalisedString(currentLanguage,"sendInvoiceExpiresTitle",this) + " " + android.text.format.DateFormat.format("dd/MM/yyyy", expirationDate));

        // Starts with the cursor in the amount field and asks for the soft keyboard to be shown.
        amountEditText.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        amountEditText.setOnFocusChangeListener(this);
        descEditText.setOnFocusChangeListener(this);
        referenceEditText.setOnFocusChangeListener(this);
        discEditText.setOnFocusChangeListener(this);

        // Pressing Done on the reference field, the last field in the form, acts as a tap on send.
        // Returning false keeps the keyboard's default Done handling.
        referenceEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    nextButtonClicked(null);
                }
                return false;
            }
        });

        // Every text change refits the amount font. After each change a blank amount disables the
        // discount field and the VAT switch and greys the VAT labels, while a non-blank amount
        // enables them and colours the labels by the switch state.
        amountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                correctWidth(amountEditText, amountEditText.getWidth());
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() == 0) {
                    discEditText.setEnabled(false);
                    vatSwitch.setEnabled(false);
                    vattextdash.setVisibility(View.INVISIBLE);
                    vatTextView.setTextColor(ContextCompat.getColor(SendInvoiceNativeActivity.this, R.color.disabled_vat));
                    vattextviewpercentage.setTextColor(ContextCompat.getColor(SendInvoiceNativeActivity.this, R.color.disabled_vat));

                }else {
                    discEditText.setEnabled(true);
                    vatSwitch.setEnabled(true);
                    if (vatSwitch.isChecked() == true){
                       vatTextView.setTextColor(ContextCompat.getColor(SendInvoiceNativeActivity.this, R.color.enabled_vat));
                        vattextviewpercentage.setTextColor(ContextCompat.getColor(SendInvoiceNativeActivity.this, R.color.enabled_vat));

                    }else {
                        vatTextView.setTextColor(ContextCompat.getColor(SendInvoiceNativeActivity.this, R.color.disabled_vat));
                        vattextviewpercentage.setTextColor(ContextCompat.getColor(SendInvoiceNativeActivity.this, R.color.disabled_vat));
                        vattextdash.setVisibility(View.INVISIBLE);
                    }

                }
            }
        });

        // Done on the amount recomputes and validates. Returning true consumes the action, so the
        // keyboard's default Done handling does not run and the keyboard stays open.
        amountEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateTotalAmount();
                    validateInput();
                    return true;
                }
                return false;
            }
        });

        // Done on the discount also recomputes and validates, then closes the keyboard explicitly.
        // It returns false, so the default Done handling still runs.
        discEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateTotalAmount();
                    validateInput();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return false;
                }
                return false;
            }
        });

        // Turning VAT on shows the amount and dash. Turning it off records vatDisabledBefore,
        // clears the amount text and zeroes VAT_Amount. Either way the total is recomputed, so the
        // send label gains or loses the VAT at once.
        vatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                System.out.println("  isChecked :  " + isChecked);
                if(isChecked){
                    is_Merchant_Enabled_VAT = true;
                    vattextviewvalue.setVisibility(View.VISIBLE);
                    vattextdash.setVisibility(View.VISIBLE);

                    if (currentLanguage.equals("ar")) {
                        vatTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf"));
                    } else {
                        vatTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Light.otf"));
                    }
                    vatTextView.setTextColor(ContextCompat.getColor(SendInvoiceNativeActivity.this,R.color.enabled_vat));
                    vattextviewpercentage.setTextColor(ContextCompat.getColor(SendInvoiceNativeActivity.this, R.color.enabled_vat));
                }else {
                    vatDisabledBefore = true;
                    is_Merchant_Enabled_VAT = false;
                    vattextviewvalue.setVisibility(View.INVISIBLE);
                    vattextviewvalue.setText("");
                    vattextdash.setVisibility(View.INVISIBLE);
                    if (currentLanguage.equals("ar")){
                        vatTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/neue-helvetica-arabic-45-light-arabic.ttf"));
                    }else {
                        vatTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/HelveticaNeue-Light.otf"));
                    }
                    vatTextView.setTextColor(ContextCompat.getColor(SendInvoiceNativeActivity.this, R.color.disabled_vat));
                    vattextviewpercentage.setTextColor(ContextCompat.getColor(SendInvoiceNativeActivity.this, R.color.disabled_vat));
                    VAT_Amount = BigDecimal.ZERO;
                }

                updateTotalAmount();
            }
        });
    }


    /**
     * Shows a short toast when a hardware keyboard is attached or detached, based on the new
     * configuration's hardKeyboardHidden value.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            Toast.makeText(this,"keyboard visible",Toast.LENGTH_SHORT).show();
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            Toast.makeText(this,"keyboard hidden",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Touches that no child view consumed reach the activity. Each one recomputes the total,
     * refreshes the send bar's dimming and may start the next tutorial step; returning true marks
     * the event handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        updateTotalAmount();
        validateInput();
        showTutorial();
        return true;
    }

    /**
     * Finds the largest font size that lets the field's current text fit within width pixels, then
     * applies it in pixels. It starts from 80 sp converted with scaledDensity and steps down one
     * pixel at a time, measuring the glyph bounds each time; at density 3 the start is 240 px.
     */
    public void correctWidth(MaterialEditText editText, int width){

        Paint paint = new Paint();
        Rect bounds = new Rect();

        paint.setTypeface(editText.getTypeface());
        float textSize = 80 * getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize(textSize);
        String text = editText.getText().toString();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // Shrink the text until it fits the given width
        while (bounds.width() > width) {

            textSize--;
            paint.setTextSize(textSize);
            paint.getTextBounds(text, 0, text.length(), bounds);

        }

        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
    }

    /**
     * Walks a view tree recursively. The content description of each child is treated as a
     * localisation key: buttons and text views get their text from it, and edit texts get their
     * hint. Fonts are chosen by language. The font file is loaded once per call, and again for the
     * VAT label.
     */
    private void iterateThroughViews(ViewGroup layout_) {
        int nchild = layout_.getChildCount();
        Typeface tf;
        if (currentLanguage.equals("ar")) {
            tf = Typeface.createFromAsset(getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
        } else {
            tf = Typeface.createFromAsset(getAssets(),"fonts/HelveticaNeue-Light.otf");
        }
        for (int i = 0; i < nchild; i++) {
            View v = layout_.getChildAt(i);

            // The condition is false only for a view that is both an EditText and a
            // MaterialEditText. Every other view, plain EditText included, closes the keyboard
            // when touched, and returning false lets the touch carry on to the view's own
            // handling.
            if (!(v instanceof EditText) || !(v instanceof  MaterialEditText)){
                v.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        hideSoftKeyboard(SendInvoiceNativeActivity.this);
                        return false;
                    }
                });
            }
            String descriptionKey = "";
            // A view without a content description gets an empty key: calling toString on the null
            // description throws, and the catch sets the key to empty.
            try {
                descriptionKey = v.getContentDescription().toString();
                if (descriptionKey == null) descriptionKey = "";
            } catch (Exception c) {
                descriptionKey = "";
            }

            // The VAT row and the discount row are mirrored for Arabic, so their label and value
            // sit right to left.
            if ((v.getId() == R.id.vat_linear_layout) || (v.getId() == R.id.stepOneHandlerEnImageViewLL)){
            if (currentLanguage.equals("ar")) {
                    v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                } else {
                    v.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
            }

            // Branch order matters because Button and EditText are both TextViews. Containers
            // recurse first, and the generic TextView branch comes last so that it only catches
            // plain labels.
            if (v instanceof ViewGroup) {
                iterateThroughViews((ViewGroup) v);
            } else if (v instanceof Button) {
                ((Button) v).setTypeface(tf);
                if (v.getId() == R.id.currencyButton)
                    ((Button) v).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/CirceBold.ttf"));
                if (!descriptionKey.equals("")) ((Button) v).setText(NetworkUtil.getLocalisedString(currentLanguage, descriptionKey, this));
            } else if (v instanceof MaterialEditText) {
                ((MaterialEditText) v).setTypeface(tf);
                if (v.getId() == R.id.amountEditText)
                    v.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                if (!descriptionKey.equals("")) {
                    Log.d("ss",  NetworkUtil.getLocalisedString(currentLanguage, descriptionKey, this));
                    ((MaterialEditText) v).setHint(NetworkUtil.getLocalisedString(currentLanguage, descriptionKey, this));
                }
            } else if (v instanceof EditText) {
                ((EditText) v).setTypeface(tf);
                if (!descriptionKey.equals(""))  {
                    Log.d("ss",  NetworkUtil.getLocalisedString(currentLanguage, descriptionKey, this));
                    ((EditText) v).setHint(NetworkUtil.getLocalisedString(currentLanguage, descriptionKey, this));
                }
            } else if (v instanceof info.hoang8f.widget.FButton) {
                ((info.hoang8f.widget.FButton) v).setTypeface(tf);
                if (!descriptionKey.equals("")) ((info.hoang8f.widget.FButton) v).setText(NetworkUtil.getLocalisedString(currentLanguage, descriptionKey, this));
            }

            else if (v instanceof TextView) {
                ((TextView) v).setTypeface(tf);
                if (!descriptionKey.equals(""))
                { Log.d("ss",  NetworkUtil.getLocalisedString(currentLanguage, descriptionKey, this));
                ((TextView) v).setText(NetworkUtil.getLocalisedString(currentLanguage, descriptionKey, this));}
            }


            // The VAT label falls back to bundled string resources when the key lookup returns
            // blank text: "en" and "fr" have their own, and every other language gets the Arabic
            // one. The label starts in the disabled colour until VAT is switched on.
            if (v.getId() == R.id.vattextview) {
                if (!descriptionKey.equals("")){
                    String descriptionLocalizedString = NetworkUtil.getLocalisedString(currentLanguage, descriptionKey, this);
                    if(descriptionLocalizedString.trim().length() == 0){
                        if (currentLanguage.equals("en")){
                            descriptionLocalizedString = getString(R.string.vattext_en);
                        }else if (currentLanguage.equals("fr")){
                            descriptionLocalizedString = getString(R.string.vattext_fr);
                        }else{
                            descriptionLocalizedString = getString(R.string.vattext_ar);
                        }

                    }
                    ((TextView) v).setText(descriptionLocalizedString);
                }
                if (currentLanguage.equals("ar")) {
                    tf = Typeface.createFromAsset(getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
                } else {
                    tf = Typeface.createFromAsset(getAssets(),"fonts/HelveticaNeue-Light.otf");
                }
                ((TextView) v).setTypeface(tf);
                ((TextView) v).setTextColor(ContextCompat.getColor(this, R.color.disabled_vat));
            }

            if (v.getId() == R.id.vattextviewpercentage){
                ((TextView) v).setTextColor(ContextCompat.getColor(this, R.color.disabled_vat));
            }

        }
    }


    /**
     * POSTs with no body to /Bills/GetInvoiceSpecs, passing the IDs in the query string. On
     * success it fills the currency list and VAT setup, recomputes, may start the tutorial,
     * prefills from a duplicated bill, and sets specsLoaded. On failure it only hides the loader,
     * so the flag stays false.
     */
    private void loadInvoiceSpecs(){
        showLoader();
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            client.setUserAgent("mobile-version-an");
            client.addHeader("LangCode",currentLanguage.toUpperCase());
            client.addHeader("AppVersion",NetworkUtil.appversion);
            client.addHeader("AppLicenseCode",  tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
            client.post(null, tap.gocollect.Helpers.SharedPreferences.getInstance().getBaseURL()
                    + "/Bills/GetInvoiceSpecs"
                    + "?UserID=" + userID
                    + "&AgentID=" + agentID
                    ,null, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody, Charset.forName("UTF-8"));
                    System.out.println("responseBody : "+response);
                    try {
                        invoiceSpecs = new JSONObject(response);

                        selectedCurrencyIndex = 0;

                        // Each currency's dialog label is built in array order. If a duplicate
                        // bill exists, the currency whose Code matches its CurrencyCode becomes
                        // selected; with no match, index 0 stays.
                        supportedCurrencies = new CharSequence[invoiceSpecs.getJSONArray("Currencies").length()];
                        for(int i =0; i < invoiceSpecs.getJSONArray("Currencies").length(); i++)
                        {
                            supportedCurrencies[i] = invoiceSpecs.getJSONArray("Currencies").getJSONObject(i).getString("Code") + " - " + invoiceSpecs.getJSONArray("Currencies").getJSONObject(i).getString("Name");
                            if (duplicateInvoice != null && invoiceSpecs.getJSONArray("Currencies").getJSONObject(i).getString("Code").equals(duplicateInvoice.getString("CurrencyCode"))) {
                                selectedCurrencyIndex = i;
                            }
                        }
                        currencyButton.setText(invoiceSpecs.getJSONArray("Currencies").getJSONObject(selectedCurrencyIndex).getString("Symbol"));
                        // Only an eligible merchant shows the VAT row. The label prefixes the rate
                        // with a percent sign, so a rate of 15 displays as "%15.0".
                        is_Merchant_Eligible_for_VAT = invoiceSpecs.getBoolean("EnableVAT");
                        if (is_Merchant_Eligible_for_VAT){
                            VAT_Rate = invoiceSpecs.getDouble("VAT_Rate");
                            vattextviewpercentage.setText("%"+ VAT_Rate);
                            setVatRowVisibility(true);
                         }

                        System.out.println("is_Merchant_Eligible_for_VAT : "+is_Merchant_Eligible_for_VAT + " Vat value: " + VAT_Rate);
                        // First recompute, now that DecimalDigits and the VAT flags are known; it
                        // runs again below after the prefill.
                        updateTotalAmount();
                        validateInput();

                        android.content.SharedPreferences prefs = tap.gocollect.Helpers.SharedPreferences.getInstance().getDefault();

                        showTutorial();

                        prefs.edit().putBoolean("invoiceScreenTutorial", false).apply();

                        if (duplicateInvoice != null) {
                            try {
                                // The duplicated bill stores the amount after discount, so the
                                // pre-discount amount is recovered by dividing by one minus the
                                // discount fraction. An Amount of "90" with Discount "10" gives 90
                                // / 0.9 = 100, which goes into the amount field, and the discount
                                // field gets "10". Any parse failure is swallowed, leaving the
                                // fields set up to that point.
                                float amount = Float.parseFloat(duplicateInvoice.getString("Amount").replaceAll("[^\\d.]", ""));
                                float discountPercentage = 0;
                                if (duplicateInvoice.getString("Discount") != null && !duplicateInvoice.getString("Discount").equals("")) {
                                    discountPercentage = Float.parseFloat(duplicateInvoice.getString("Discount"))/ 100;
                                }

                                float totalAmount = amount / (1 - discountPercentage);

                                if (totalAmount > 0)
                                    amountEditText.setText("" + totalAmount);

                                descEditText.setText(duplicateInvoice.getString("Description"));

                                if (discountPercentage > 0) {
                                    discEditText.setText(duplicateInvoice.getString("Discount"));
                                }

                            } catch (Exception e) {
                            }
                        }

                        updateTotalAmount();
                        validateInput();

                        // Marks this request's part of the join; hideLoader and adjustItemsAdapter
                        // run here only if conversions and items have already arrived.
                        specsLoaded = true;

                        if (conversionsLoaded && specsLoaded && itemsLoaded) {
                            hideLoader();
                            adjustItemsAdapter();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    {
                        hideLoader();
                    }
                }
            });
        } catch (Exception e) {
            hideLoader();
            e.printStackTrace();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the row's space in the layout, so the fields below do not
     * move when VAT becomes available.
     */
    private void setVatRowVisibility(boolean enable){
        if (enable){
            vat_linear_layout.setVisibility(View.VISIBLE);
        } else {
            vat_linear_layout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * GETs the rate table for the user. Each entry of "conversions" has a currency_code and a
     * rates array of {currency_code, value} pairs, and both the currency dialog and
     * updateProductAmount look conversions up in it. On success it sets conversionsLoaded and
     * checks the join.
     */
    private void loadConversionRates(){
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("LangCode", currentLanguage.toUpperCase());
        client.addHeader("APPVersion", NetworkUtil.appversion);
        client.addHeader("AppLicenseCode",  tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
        client.addHeader("APPVersion", NetworkUtil.appversion);
        client.get(tap.gocollect.Helpers.SharedPreferences.getInstance().getBaseURL()
                + "/Currencies/GetConversionRates"
                + "?user_id=" + userID
                + "&agent_id=" + agentID
                , new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject response = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                    conversionRates = response.getJSONArray("conversions");
                    conversionsLoaded = true;
                    if (conversionsLoaded && specsLoaded && itemsLoaded) {
                        hideLoader();
                        adjustItemsAdapter();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                {
                    hideLoader();
                }
            }
        });
    }

    /**
     * Runs once specs, rates and items are all loaded. It gives the adapter the selected currency
     * and the rate table, shows the add-item button only for an empty list, and pushes a
     * duplicated bill's items in on the first run. Any failure, such as a duplicate without an
     * Items array, is swallowed after the once-only flag is already set.
     */
    private void adjustItemsAdapter(){
        try {
            itemsAdapter.currentCurrency = invoiceSpecs.getJSONArray("Currencies").getJSONObject(selectedCurrencyIndex);
            itemsAdapter.conversionRates = conversionRates;
            itemsAdapter.notifyDataSetChanged();
            itemsAdapter.notifyDataSetInvalidated();

            if (itemsAdapter.isEmpty()) {
                sendProductInvoiceFragment.showButton();
            } else {
                sendProductInvoiceFragment.hideButton();
            }

            if (duplicateInvoice != null && !addedDuplicateItemsBefore) {
                addedDuplicateItemsBefore = true;
                if (duplicateInvoice.getJSONArray("Items").length() > 0) {
                    itemsAdapter.duplicateInvoiceWithItems(duplicateInvoice.getJSONArray("Items"));
                }
            }
        } catch (Exception b)
        {}
    }

    private boolean isOpened = false;

    /**
     * Tutorial steps run in a fixed order: currency, amount, description, send. Each is shown only
     * to users with no invoice sent before, and only when no other bubble is open. A step's
     * preference flag defaults to true and is cleared right after the bubble is scheduled, so each
     * call shows at most one step and the next call moves on.
     */
    private void showTutorial(){
        android.content.SharedPreferences prefs = tap.gocollect.Helpers.SharedPreferences.getInstance().getDefault();
        if (!prefs.getBoolean("invoiceSentBefore", false) &&
                !prefs.getBoolean("invoiceSentFromApp", false) &&
                !currencyTutorialIsVisible &&
                !amountTutorialIsVisible &&
                !descTutorialIsVisible &&
                !nextTutorialIsVisible
        ) {

            if (prefs.getBoolean("invoiceScreenCurrencyTutorial",true)) {
                currencyTutorialIsVisible = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Tapping through the currency bubble opens the currency dialog straight
                        // away.
                        Tutorial.create(SendInvoiceNativeActivity.this, currencyButton, NetworkUtil.getLocalisedString(currentLanguage, "sendInvoiceTutorialCurrencyButton", SendInvoiceNativeActivity.this), "", true, true, new Tutorial.TutorialListener() {
                            @Override
                            public void done() {
                                currencyButtonClicked(null);
                                currencyTutorialIsVisible = false;
                            }

                            @Override
                            public void cancel() {
                                currencyTutorialIsVisible = false;
                            }
                        });
                    }});
                prefs.edit().putBoolean("invoiceScreenCurrencyTutorial", false).apply();
                return;
            }

            if (prefs.getBoolean("invoiceScreenAmountTutorial",true)) {
                // If an amount is already present, this step is marked done and the method
                // recurses, so the next pending step shows in the same call.
                if (amountEditText.getText().length() > 0)
                {
                    prefs.edit().putBoolean("invoiceScreenAmountTutorial", false).apply();
                    showTutorial();
                    return;
                }
                amountTutorialIsVisible = true;
                runOnUiThread(new Runnable()  {
                    public void run() {
                        Tutorial.create(SendInvoiceNativeActivity.this, findViewById(R.id.sendInvoiceAmountTutorialLayout), NetworkUtil.getLocalisedString(currentLanguage, "sendInvoiceTutorialAmountLabel", SendInvoiceNativeActivity.this), "", false, false, new Tutorial.TutorialListener() {
                            @Override
                            public void done() {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                amountTutorialIsVisible = false;
                            }

                            @Override
                            public void cancel() {
                                amountTutorialIsVisible = false;
                            }
                        });
                    }});
                prefs.edit().putBoolean("invoiceScreenAmountTutorial", false).apply();
                return;
            }

            if (prefs.getBoolean("invoiceScreenDescTutorial",true)) {
                if (descEditText.getText().length() > 0)
                {
                    prefs.edit().putBoolean("invoiceScreenDescTutorial", false).apply();
                    showTutorial();
                    return;
                }
                descTutorialIsVisible = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        Tutorial.create(SendInvoiceNativeActivity.this, findViewById(R.id.descEditTextTutorialHolder), NetworkUtil.getLocalisedString(currentLanguage, "sendInvoiceTutorialDescLabel", SendInvoiceNativeActivity.this), "", false, false, new Tutorial.TutorialListener() {
                            @Override
                            public void done() {
                                descEditText.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                descTutorialIsVisible = false;
                            }

                            @Override
                            public void cancel() {
                                descTutorialIsVisible = false;
                            }
                        });
                    }});
                prefs.edit().putBoolean("invoiceScreenDescTutorial", false).apply();
                return;
            }

            if (prefs.getBoolean("invoiceScreenSendTutorial",true)) {
                // The send step waits for both amount and description. If either is blank, its
                // step is re-armed from its emptiness and the method recurses. With an empty
                // amount the amount bubble shows again; with an amount but no description the
                // description bubble shows.
                if (amountEditText.getText().length() < 1 || descEditText.getText().length() < 1)
                {
                    prefs.edit().putBoolean("invoiceScreenAmountTutorial", amountEditText.getText().toString().equals("")).apply();
                    prefs.edit().putBoolean("invoiceScreenDescTutorial", descEditText.getText().toString().equals("")).apply();
                    showTutorial();
                    return;
                }

                nextTutorialIsVisible = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        Tutorial.create(SendInvoiceNativeActivity.this, findViewById(R.id.sendInvoiceButton), NetworkUtil.getLocalisedString(currentLanguage, "sendInvoiceTutorialSendButton", SendInvoiceNativeActivity.this), "", false, false, new Tutorial.TutorialListener() {
                            @Override
                            public void done() {
                                // Finishing the send bubble acts as a tap on send.
                                nextButtonClicked(null);
                                nextTutorialIsVisible = false;
                            }

                            @Override
                            public void cancel() {
                                nextTutorialIsVisible = false;
                            }
                        });
                    }});

                prefs.edit().putBoolean("invoiceScreenSendTutorial", false).apply();
                return;
            }
        }
    }

    private void makeTheAppFullScreen() {
        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getSupportActionBar().hide();
    }

    /**
     * Closes the keyboard for whichever view has focus. When nothing is focused, getCurrentFocus
     * returns null and the exception is swallowed.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception j) {}
    }


    /**
     * A delay of 0 still runs the fade on a later pass of the main loop. AlphaAnimation changes
     * how the view is drawn without changing its alpha property, so the property is set to 0 only
     * when the fade ends, to keep it hidden afterwards.
     */
    private void hideLoader() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f); // Change alpha from fully visible to invisible
                loadingView.setAlpha(1.0f);
                fadeOutAnimation.setDuration(500);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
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
                                                      }
                );
                loadingView.startAnimation(fadeOutAnimation);
            }
        }, 0);
    }

    /**
     * Mirror of hideLoader: alpha is set to 0 first so the fade-in starts from invisible, and set
     * to 1 when it ends.
     */
    private void showLoader() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Animation fadeInAnimation = new AlphaAnimation(0f, 1.0f);
                loadingView.setAlpha(0.0f);
                fadeInAnimation.setDuration(500);
                fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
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
                                                      }
                );
                loadingView.startAnimation(fadeInAnimation);
            }
        }, 0);
    } public void groupButtonClicked(View view){
        // In the single position (left margin greater than right), switching to group first
        // requires valid input; otherwise a toast is shown and nothing moves. Whether the button
        // moved or was already in the group position, the group flow continues 1000 ms later,
        // after the 200 ms animations.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();

        if (lp.leftMargin > lp.rightMargin) {
            if (!validateInput()) {
                NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "sendInvoiceMissingDataMessage", this), this);
                return;
            }
            animateNextLayout(true);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
// This method will be executed once the timer is over
                validateInputGroupOnClicked();
            }
        },1000);

    }

    /**
     * Returns whether the form can be sent and dims the send bar to 62 % when it cannot. It needs
     * a non-empty amount and description. Since only digits and dots survive, values are never
     * negative. The total shown on the send bar must also be positive: "$0.00" strips to "0.00"
     * and fails, while a localised title with no digits strips to empty and passes.
     */
    private boolean validateInput(){
        String amountAmountValue = "";
        if (amountEditText!=null && amountEditText.getText()!=null)
            amountAmountValue = amountEditText.getText().toString().replaceAll("[^\\d.]", "");

        String discountAmountValue = "";
        if (discEditText!=null && discEditText.getText()!=null)
            discountAmountValue = discEditText.getText().toString().replaceAll("[^\\d.]", "");

        String descriptionValue = "";
        if (descEditText!=null && descEditText.getText()!=null)
            descriptionValue = descEditText.getText().toString();

        String referenceValue = "";
        if (referenceEditText!=null && referenceEditText.getText()!=null)
            referenceValue = referenceEditText.getText().toString();

        // A single leading dot is dropped, so ".5" is checked as "5"; a lone "." becomes empty and
        // counts as no amount.
        if (amountAmountValue.length() > 0 && amountAmountValue.charAt(0) == '.') {
            amountAmountValue = amountAmountValue.substring(1);
        }

        boolean validation = !amountAmountValue.equals("") && !descriptionValue.equals("")&& (discountAmountValue.equalsIgnoreCase("") || !(Double.parseDouble(discountAmountValue) < 0))&& (amountAmountValue.equalsIgnoreCase("") || !(Double.parseDouble(amountAmountValue) < 0));

        if (validation) {
            String totalAmountValue = "";
            if (nextTextView!=null && nextTextView.getText()!=null)
                totalAmountValue = nextTextView.getText().toString().replaceAll("[^\\d.]", "");

            if (!totalAmountValue.equalsIgnoreCase("") && Double.parseDouble(totalAmountValue) <= 0)  {
                validation = false;
            }
        }



        if (validation){
            if (nextLayout!=null)
                nextLayout.setAlpha(1.0f);
        }
        else  {
            if (nextLayout!=null)
                nextLayout.setAlpha(0.62f);
        }

        return validation;
    }

    /**
     * Swaps the send button's left and right margins over 200 ms while it is invisible, so a
     * button at left 300 and right 20 ends at left 20 and right 300. At the same time both scheme
     * buttons fade out, switch backgrounds (group drawn active when groupScheme is true, the
     * single one otherwise) and fade back in.
     */
    private void animateNextLayout(final boolean groupScheme) {
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();

        int leftOriginalValue = lp.leftMargin;
        int rightOriginalValue = lp.rightMargin;

        ValueAnimator valueAnimator= ValueAnimator.ofInt(lp.rightMargin, leftOriginalValue);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            public void onAnimationUpdate(ValueAnimator updatedAnimation)
            {
                lp.rightMargin = (Integer) updatedAnimation.getAnimatedValue();
                nextButton.setLayoutParams(lp);
                nextButton.requestLayout();
            }
        });
        valueAnimator.setDuration(200);

        ValueAnimator valueAnimator2= ValueAnimator.ofInt(lp.leftMargin, rightOriginalValue);
        valueAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            public void onAnimationUpdate(ValueAnimator updatedAnimation)
            {
                lp.leftMargin = (Integer) updatedAnimation.getAnimatedValue();
                nextButton.setLayoutParams(lp);
                nextButton.requestLayout();
            }
        });
        valueAnimator2.setDuration(200);

        ObjectAnimator grayButtonFadeOutAnimator = ObjectAnimator.ofFloat(nextButton, "alpha", 1f, 0f);
        grayButtonFadeOutAnimator.setDuration(200);

        ObjectAnimator grayButtonFadeInAnimator = ObjectAnimator.ofFloat(nextButton, "alpha", 0f, 1f);
        grayButtonFadeInAnimator.setDuration(200);

        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.play(grayButtonFadeInAnimator).with(valueAnimator2).with(valueAnimator).after(grayButtonFadeOutAnimator);
        animSetXY.start();

        ObjectAnimator singleButtonFadeOutAnimator = ObjectAnimator.ofFloat(singleInvoiceButton, "alpha", 1f, 0f);
        singleButtonFadeOutAnimator.setDuration(200);

        ObjectAnimator singleButtonFadeInAnimator = ObjectAnimator.ofFloat(singleInvoiceButton, "alpha", 0f, 1f);
        singleButtonFadeInAnimator.setDuration(200);

        ObjectAnimator groupButtonFadeOutAnimator = ObjectAnimator.ofFloat(groupInvoiceButton, "alpha", 1f, 0f);
        groupButtonFadeOutAnimator.setDuration(200);

        ObjectAnimator groupButtonFadeInAnimator = ObjectAnimator.ofFloat(groupInvoiceButton, "alpha", 0f, 1f);
        groupButtonFadeInAnimator.setDuration(200);

        AnimatorSet animSetAlpha = new AnimatorSet();
        animSetAlpha.play(singleButtonFadeOutAnimator).with(groupButtonFadeOutAnimator);
        animSetAlpha.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Activity.getDrawable exists only from Lollipop; older devices go through
                // Resources.getDrawable for the same drawables.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (groupScheme) {
                        groupInvoiceButton.setBackground(SendInvoiceNativeActivity.this.getDrawable(R.drawable.group));
                        singleInvoiceButton.setBackground(SendInvoiceNativeActivity.this.getDrawable(R.drawable.user_r));
                    } else {
                        groupInvoiceButton.setBackground(SendInvoiceNativeActivity.this.getDrawable(R.drawable.group_r));
                        singleInvoiceButton.setBackground(SendInvoiceNativeActivity.this.getDrawable(R.drawable.user));
                    }
                } else {
                    if (groupScheme) {
                        groupInvoiceButton.setBackground(SendInvoiceNativeActivity.this.getResources().getDrawable(R.drawable.group));
                        singleInvoiceButton.setBackground(SendInvoiceNativeActivity.this.getResources().getDrawable(R.drawable.user_r));
                    } else {
                    groupInvoiceButton.setBackground(SendInvoiceNativeActivity.this.getResources().getDrawable(R.drawable.group_r));
                    singleInvoiceButton.setBackground(SendInvoiceNativeActivity.this.getResources().getDrawable(R.drawable.user));
                    }
                }

                AnimatorSet animSetInnerAlpha = new AnimatorSet();
                animSetInnerAlpha.play(singleButtonFadeInAnimator).with(groupButtonFadeInAnimator);
                animSetInnerAlpha.start();
            }
        });
        animSetAlpha.start();
    }

    /**
     * Showing fades the tutorial layer in and removes the info container only after the fade.
     * Hiding brings the container back before fading the layer out, so the screen is never left
     * empty.
     */
    public void updateTutorial(final boolean show) {
        ObjectAnimator alphaAnimator;
        if (show) {
            alphaAnimator = ObjectAnimator.ofFloat(tutorialLayout, "alpha", 0f, 1f);
        }  else {
            sendInvoiceInfoContainerLayout.setVisibility(View.VISIBLE);
            alphaAnimator = ObjectAnimator.ofFloat(tutorialLayout, "alpha", 1f, 0f);
        }
        alphaAnimator.setDuration(200);

        AnimatorSet animSetAlpha = new AnimatorSet();
        animSetAlpha.play(alphaAnimator);
        animSetAlpha.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (show)
                    sendInvoiceInfoContainerLayout.setVisibility(View.GONE);
            }
        });
        animSetAlpha.start();
    }

    @Override
    public void onBackPressed (){
        // Back first closes a visible tutorial layer. Otherwise, on the amount page (tab 1) it
        // goes to the product list, and anywhere else, including the single test page, it cancels
        // and closes the screen.
        if (tutorialLayout!=null){
            if (tutorialLayout.getAlpha()!=0) {
                updateTutorial(false);
            } else {
                if (tabLayout.getTabAt(1) == null || !tabLayout.getTabAt(1).isSelected()) {
                    setResult(RESULT_CANCELED);
                    finish();
                    overridePendingTransition(0, R.anim.slide_down_info);
                } else {
                    tabLayout.getTabAt(0).select();
                }
            }
        }
    }

    public void singleButtonClicked(View view) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();

        System.out.println("lp left" +lp.leftMargin);
        System.out.println("lp right" +lp.rightMargin);
        // Moves the send button back to the single position only from the group position. The
        // following if is a separate statement, so a visible tutorial layer is hidden in either
        // case.
        if (lp.leftMargin < lp.rightMargin) {
            animateNextLayout(false);
        } if (tutorialLayout.getAlpha() != 0) { // If alpha is 0, tutorial isn't showing and we therefore don't want to update
            updateTutorial(false);
        }
    }

    /**
     * Recomputes from the amount and discount fields using the selected currency's DecimalDigits,
     * rewrites both fields in normalised form, and writes the total, with VAT when enabled, to the
     * send label. Before specs load, invoiceSpecs is null, the exception is swallowed and nothing
     * changes. Each setText also fires the amount text watcher.
     */
    private void updateTotalAmount() {
        try {
            int roundingDecimals = invoiceSpecs.getJSONArray("Currencies").getJSONObject(selectedCurrencyIndex).getInt("DecimalDigits");
            DecimalFormat df = new DecimalFormat(".##");

            // Only exactly 2 decimal digits gets the two-place hint; any other value, 0 included,
            // gets the three-place hint.
            if (roundingDecimals == 2) {
                amountEditText.setHint("0.00");
                df = new DecimalFormat(".##");
            } else {
                amountEditText.setHint("0.000");
                df = new DecimalFormat(".###");
            }

            String amountAmountValue  = "";
            String discountAmountValue = "";
            double amountAmountValueDouble = 0, discountAmountValueDouble = 0, totalAmountValueDouble = 0, vatedValue = 0;

            amountAmountValue = amountEditText.getText().toString().replaceAll("[^\\d.]", "");
            discountAmountValue = discEditText.getText().toString().replaceAll("[^\\d.]", "");

            if (amountAmountValue.length() > 0) {
                amountAmountValueDouble = Double.parseDouble(amountAmountValue);
            }

            if (discountAmountValue.length() > 0) {
                discountAmountValueDouble = Double.parseDouble(discountAmountValue);
            }

            // The discount field holds a percentage, so 10 becomes the fraction 0.1.
            discountAmountValueDouble = discountAmountValueDouble / 100;

            if (amountAmountValueDouble <= 0) {
                amountEditText.setText("");
            } else {
                // Rewrites the amount in Java's double text form, padded with zeros up to
                // DecimalDigits. With 2 digits, 12.5 becomes "12.50". Padding never trims, so
                // 12.345 stays "12.345", and a zero or empty amount clears the field.
                String myres = "" + amountAmountValueDouble;
                String[] parts = myres.split("\\.");

                if (parts.length > 1) {
                    String str1 = parts[0] ;
                    String str2 = parts[1];
                    while (str2.length() < roundingDecimals)
                        str2 += "0";

                    myres = str1 + "." + str2;
                }
                amountEditText.setText(myres);
            }

            if (discountAmountValueDouble <= 0) {
                discEditText.setText("");
            } else {
                // The discount is capped at 100 %: 150 becomes 1 and is written back as "100.00",
                // which makes the total 0.
                if (discountAmountValueDouble > 1)
                {
                    discountAmountValueDouble = 1;
                }

                String myres = "" + discountAmountValueDouble * 100;
                String[] parts = myres.split("\\.");

                if (parts.length > 1) {
                    String str1 = parts[0];
                    String str2 = parts[1];
                    while (str2.length() < 2)
                        str2 += "0";

                    myres = str1 + "." + str2;
                }
                discEditText.setText(myres);
            }
            // With an amount of 200 and a 10 % discount the total is 200 - 200 * 0.1 = 180. It is
            // then rounded to DecimalDigits and padded, giving "180.00" for a two-digit currency.
            totalAmountValueDouble = amountAmountValueDouble - amountAmountValueDouble * discountAmountValueDouble;

            if (totalAmountValueDouble > 0) {
                String myres = "" + NetworkUtil.round(totalAmountValueDouble, roundingDecimals);
                String[] parts = myres.split("\\.");
                String str1 = parts[0];
                String str2 = parts.length > 1 ? parts[1] : "";
                while (str2.length() < roundingDecimals)
                    str2 += "0";
                // With VAT the rounded total is parsed back and VAT is rate times total over 100.
                // At 15 % on 180.00 that is 27.00, shown in the VAT row, and the send label shows
                // the symbol followed by 207.00. Without VAT the label is the symbol followed by
                // "180.00".
                if (is_Merchant_Enabled_VAT) {
                    totalAmountValueDouble = Double.parseDouble(str1 + "." + str2);
                    System.out.println( " >>>> totalAmountValueDouble :" + totalAmountValueDouble);
                    System.out.println(" >>>> VAT_Rate : "+VAT_Rate);
                    vatedValue = (VAT_Rate * totalAmountValueDouble)/100;
                    System.out.println(" >>>> vatedValue : " +vatedValue );
                    System.out.println(" roundingDecimals : "+roundingDecimals);
                    VAT_Amount = NetworkUtil.roundButReturnBigDecimal(vatedValue, roundingDecimals);
                    System.out.println(" Vat Amount : " + VAT_Amount);

                    vattextviewvalue.setText(""+VAT_Amount);
                    BigDecimal VatedAmount  = NetworkUtil.roundButReturnBigDecimal(totalAmountValueDouble, roundingDecimals).add(VAT_Amount) ;
                    System.out.println("Amount after VAT : " + VatedAmount );
                    vattextdash.setVisibility(View.VISIBLE);
                    nextTextView.setText(currencyButton.getText()+ VatedAmount.toString());

                } else {
                    nextTextView.setText(currencyButton.getText() + myres);
                    }
                // For a business with VAT, until the user has switched VAT off once, every positive
                // total turns the switch back on. setChecked fires the switch listener only when the state actually
                // changes, so this re-enters updateTotalAmount at most once.
                if (!vatDisabledBefore && is_Merchant_Eligible_for_VAT) {
                    vattextdash.setVisibility(View.VISIBLE);
                    vatSwitch.setEnabled(true);
                    vatSwitch.setChecked(true);
                }
            } else {
                // A zero or negative total clears the VAT text and puts the localised send title
                // back on the label.
                vattextviewvalue.setText("");
                nextTextView.setText(NetworkUtil.getLocalisedString(currentLanguage, "sendInvoiceNextButtonTitle", this));
            }

            // Each cursor move is posted, so it runs after the setText calls above have been
            // handled and leaves the caret at the end of each field's new text.
            amountEditText.post(new Runnable() {
                @Override
                public void run() {
                    amountEditText.setSelection(amountEditText.getText().length());
                }
            });
            descEditText.post(new Runnable() {
                @Override
                public void run() {
                    descEditText.setSelection(descEditText.getText().length());
                }
            });
            referenceEditText.post(new Runnable() {
                @Override
                public void run() {
                    referenceEditText.setSelection(referenceEditText.getText().length());
                }
            });
            discEditText.post(new Runnable() {
                @Override
                public void run() {
                    discEditText.setSelection(discEditText.getText().length());
                }
            });

        } catch (Exception a) {}
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focusing the amount with no products selected clears it, so the user types a fresh
        // number. Any other gained focus recomputes. Losing focus recomputes only for the discount
        // field, so a typed percentage is normalised and capped when the user leaves it.
        if (hasFocus && v.getId()==R.id.amountEditText) {
            if (addedItems.length() == 0) {
                amountEditText.setText("");
                updateTotalAmount();
                validateInput();
            }
        } else if (hasFocus) {
            updateTotalAmount();
            validateInput();
        } else {
            if (v.getId() == R.id.discEditText) {
                updateTotalAmount();
                validateInput();
            }
        }


        android.content.SharedPreferences prefs = tap.gocollect.Helpers.SharedPreferences.getInstance().getDefault();

        // For first-time users, leaving the amount field empty re-arms the amount tutorial step.
        // Leaving the description empty re-arms the description step unless an invoice was sent
        // before.
        if (!hasFocus && v.getId()==R.id.amountEditText && !prefs.getBoolean("invoiceSentBefore",false) && !prefs.getBoolean("invoiceSentFromApp",false))
            prefs.edit().putBoolean("invoiceScreenAmountTutorial", amountEditText.getText().toString().equals("")).apply();
        if (!hasFocus && v.getId()==R.id.descEditText)
            prefs.edit().putBoolean("invoiceScreenDescTutorial", descEditText.getText().toString().equals("") && !prefs.getBoolean("invoiceSentBefore",false) && !prefs.getBoolean("invoiceSentFromApp",false)).apply();
        if (!hasFocus && v.getId()==R.id.referenceEditText)
            prefs.edit().putBoolean("invoiceScreenDescTutorial", referenceEditText.getText().toString().equals("") && !prefs.getBoolean("invoiceSentBefore",false) && !prefs.getBoolean("invoiceSentFromApp",false)).apply();
    }

    /**
     * Lists every supported currency. With a positive amount, choosing one asks whether to convert
     * the amount or keep the number; with no amount, the new currency is applied at once and
     * product totals are recomputed.
     */
    public void currencyButtonClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setItems(supportedCurrencies, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (!amountEditText.getText().toString().equals("") && (Double.parseDouble(amountEditText.getText().toString().replaceAll("[^\\d.]", ""))) > 0 ) {
                    try {
                        JSONObject currentCurrencyJSON = invoiceSpecs.getJSONArray("Currencies").getJSONObject(selectedCurrencyIndex);
                        JSONObject selectedCurrencyJSON = invoiceSpecs.getJSONArray("Currencies").getJSONObject(which);

                        double convertedPrice = 0;

                        float price = Float.parseFloat(amountEditText.getText().toString().replaceAll("[^\\d.]", ""));

                        // Looks up the rate from the current currency to the chosen one and
                        // multiplies, rounding to the chosen currency's DecimalDigits. At a rate
                        // of 3.75, an amount of 100 becomes 375.0. If no rate pair matches,
                        // convertedPrice stays 0.
                        for (int i=0; i< conversionRates.length(); i++) {
                            JSONObject controlCurrency = conversionRates.getJSONObject(i);

                            if (controlCurrency.getString("currency_code").equals(currentCurrencyJSON.getString("Code"))) {
                                for (int j=0; j < controlCurrency.getJSONArray("rates").length(); j++) {
                                    if (controlCurrency.getJSONArray("rates").getJSONObject(j).getString("currency_code").equals(selectedCurrencyJSON.getString("Code"))) {
                                        convertedPrice = convertedPrice + price * controlCurrency.getJSONArray("rates").getJSONObject(j).getDouble("value");
                                        convertedPrice = NetworkUtil.round(convertedPrice, selectedCurrencyJSON.getInt("DecimalDigits"));
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        String dialogTitle = currentCurrencyJSON.getString("Symbol") + " > " + selectedCurrencyJSON.getString("Symbol");
                        String dialogMessage = NetworkUtil.getLocalisedString(currentLanguage, "rateConvertPrompt", SendInvoiceNativeActivity.this) + "?\n";
                        dialogMessage += currentCurrencyJSON.getString("Symbol") + NetworkUtil.addComma("" + price) + "\n";
                        dialogMessage += NetworkUtil.getLocalisedString(currentLanguage, "to\n", SendInvoiceNativeActivity.this) + selectedCurrencyJSON.getString("Symbol") + NetworkUtil.addComma("" + convertedPrice);

                        // convertButton goes on the positive button, which applies the converted
                        // price. keepButton goes on the negative button.
                        String convertButton = NetworkUtil.getLocalisedString(currentLanguage, "rateConvertButton", SendInvoiceNativeActivity.this);
                        String keepButton = NetworkUtil.getLocalisedString(currentLanguage, "rateKeepButton", SendInvoiceNativeActivity.this);

                        dialogMessage += "\n\n" + NetworkUtil.getLocalisedString(currentLanguage, "rateConvertPromptPartTwo", SendInvoiceNativeActivity.this) + "?\n";
                        dialogMessage += selectedCurrencyJSON.getString("Symbol") + NetworkUtil.addComma("" + NetworkUtil.round(price, selectedCurrencyJSON.getInt("DecimalDigits")));

                        // With products selected the prompt drops the keep-the-number option, and
                        // the buttons become a plain yes and no.
                        if (addedItems.length() > 0 ) {
                            dialogMessage = NetworkUtil.getLocalisedString(currentLanguage, "rateConvertPrompt", SendInvoiceNativeActivity.this) + "?\n";
                            dialogMessage += currentCurrencyJSON.getString("Symbol") + NetworkUtil.addComma("" + price) + "\n";
                            dialogMessage += NetworkUtil.getLocalisedString(currentLanguage, "to\n", SendInvoiceNativeActivity.this) + selectedCurrencyJSON.getString("Symbol") + NetworkUtil.addComma("" + convertedPrice);
                            convertButton = NetworkUtil.getLocalisedString(currentLanguage, "yesMessage", SendInvoiceNativeActivity.this);
                            keepButton = NetworkUtil.getLocalisedString(currentLanguage, "noMessage", SendInvoiceNativeActivity.this);
                        }

                        // Captures the tapped index under the same name as the field. The button
                        // handlers assign the field explicitly through
                        // SendInvoiceNativeActivity.this.
                        final int selectedCurrencyIndex = which;
                        AlertDialog.Builder builder = new AlertDialog.Builder(SendInvoiceNativeActivity.this);
                        builder.setTitle(dialogTitle);
                        builder.setMessage(dialogMessage);
                        final double priceCopy = convertedPrice;
                        builder.setPositiveButton(convertButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SendInvoiceNativeActivity.this.selectedCurrencyIndex = selectedCurrencyIndex;
                                try {
                                    currencyButton.setText(invoiceSpecs.getJSONArray("Currencies").getJSONObject(selectedCurrencyIndex).getString("Symbol"));
                                    itemsAdapter.currentCurrency = invoiceSpecs.getJSONArray("Currencies").getJSONObject(selectedCurrencyIndex);
                                    itemsAdapter.notifyDataSetChanged();
                                    itemsAdapter.notifyDataSetInvalidated();

                                    // Converting writes the converted price into the amount field.
                                    // With products selected, updateProductAmount then replaces it
                                    // with the item prices converted at the new rates.
                                    amountEditText.setText(priceCopy +"");
                                    showTutorial();
                                } catch (Exception a) {}
                                // updateTotalAmount sits outside the try, so the total is still
                                // refreshed if the adapter is not ready yet and the adapter update
                                // throws.
                                if (addedItems.length() == 0)
                                    updateTotalAmount();
                                else {
                                    updateProductAmount();
                                    updateTotalAmount();
                                }
                            }
                        });
                        builder.setNegativeButton(keepButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Keeping the number switches currency only when no products are
                                // selected; with products, this button leaves everything
                                // unchanged.
                                if (addedItems.length() == 0) {
                                    SendInvoiceNativeActivity.this.selectedCurrencyIndex = selectedCurrencyIndex;
                                    try {
                                        currencyButton.setText(invoiceSpecs.getJSONArray("Currencies").getJSONObject(selectedCurrencyIndex).getString("Symbol"));
                                        itemsAdapter.currentCurrency = invoiceSpecs.getJSONArray("Currencies").getJSONObject(selectedCurrencyIndex);
                                        itemsAdapter.notifyDataSetChanged();
                                        itemsAdapter.notifyDataSetInvalidated();
                                        showTutorial();
                                    } catch (Exception a) {}

                                    updateTotalAmount();
                                }
                            }
                        });
                        builder.setCancelable(true);
                        builder.show();

                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                selectedCurrencyIndex = which;
                try {
                    currencyButton.setText(invoiceSpecs.getJSONArray("Currencies").getJSONObject(selectedCurrencyIndex).getString("Symbol"));
                    itemsAdapter.currentCurrency = invoiceSpecs.getJSONArray("Currencies").getJSONObject(selectedCurrencyIndex);
                    itemsAdapter.notifyDataSetChanged();
                    itemsAdapter.notifyDataSetInvalidated();

                    updateProductAmount();
                    showTutorial();
                } catch (Exception a) {}
                updateTotalAmount();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * A new user's first tap on send runs the tutorial instead, because the amount and description
     * step flags default to true. After that, an invalid form or no connection stops with a toast.
     * From the group position the tap only moves to the single position. Otherwise the bill JSON
     * is built and ClientInfoActivity is opened for the recipient.
     */
    public void nextButtonClicked(View view) {
        android.content.SharedPreferences prefs = tap.gocollect.Helpers.SharedPreferences.getInstance().getDefault();
        if (prefs.getBoolean("invoiceScreenAmountTutorial",true) || prefs.getBoolean("invoiceScreenDescTutorial",true)) {
            showTutorial();
            return;
        }

        if (!validateInput()) {
            NetworkUtil.showToastMessage(L.sendInvoiceMissingDataMessage.toString(), this);
            return;
        }

        if (!NetworkUtil.getConnectivityStatus(this)) {
            // The locale and configuration built here are never applied; only the localised toast
            // is shown.
            Locale locale = new Locale(currentLanguage);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", SendInvoiceNativeActivity.this), this);
            return;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();

        if (!testInvoice && lp.leftMargin <= lp.rightMargin) {
            animateNextLayout(false);
            return;
        } else {
            prefs = tap.gocollect.Helpers.SharedPreferences.getInstance().getDefault();

            toBeSharedBill = new JSONObject();
            JSONObject product =  new JSONObject();
            try {
                toBeSharedBill.put("UserID", userID);
                toBeSharedBill.put("AgentID", agentID);

                // The expiry is sent as day/month/four-digit year, in Latin digits whatever the app's language.
                toBeSharedBill.put("ExpiryDate", new java.text.SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(expirationDate));

                // The discount is parsed from the field's raw text, which updateTotalAmount has
                // already normalised. Unparsable text leaves 0.
                float discountAmountFloatValue = 0;
                if (!discEditText.getText().toString().equals("")) {
                    try {
                        discountAmountFloatValue = Float.parseFloat(discEditText.getText().toString());
                    } catch (Exception e){}
                }

                product.put("Description", descEditText.getText().toString());
                // Non-digits are stripped, so a comma-grouped amount left by updateProductAmount,
                // such as "1,234.50", is sent as "1234.50".
                product.put("Amount", amountEditText.getText().toString().replaceAll("[^\\d.]", ""));
                product.put("Deposit", 0);
                product.put("Discount", discountAmountFloatValue);
                product.put("isDiscountPercent", true);
                product.put("isVAT",is_Merchant_Enabled_VAT);
                product.put("VAT_Amount",VAT_Amount);
                product.put("CurrencyCode", invoiceSpecs.getJSONArray("Currencies").getJSONObject(selectedCurrencyIndex).getString("Code"));

                toBeSharedBill.put("Product", product);

                toBeSharedBill.put("BillLangCode", currentLanguage.toUpperCase());
                toBeSharedBill.put("BillCurrCode", invoiceSpecs.getJSONArray("Currencies").getJSONObject(selectedCurrencyIndex).getString("Code"));
                toBeSharedBill.put("BillDeposit", "0.0");
                toBeSharedBill.put("BillDiscount", discountAmountFloatValue);
                toBeSharedBill.put("isDiscountPercent", true);
                toBeSharedBill.put("isVAT",is_Merchant_Enabled_VAT);
                toBeSharedBill.put("VAT_Amount", VAT_Amount);
                toBeSharedBill.put("Reference", referenceEditText.getText().toString());

                JSONArray items = new JSONArray();

                // Each selected product goes out as its product_id and quantity. The items key is
                // omitted entirely for a typed amount.
                for (int i=0; i< addedItems.length(); i++) {
                    JSONObject item = new JSONObject();
                    item.put("itemID", addedItems.getJSONObject(i).getString("product_id"));
                    item.put("quantity", addedItems.getJSONObject(i).getInt("quantity"));
                    items.put(item);
                }

                if (items.length() > 0) {
                    toBeSharedBill.put("items", items);
                }

                Intent intent = new Intent(this, ClientInfoActivity.class);
                intent.putExtra("lang", currentLanguage);
                intent.putExtra("toBeSentBill", toBeSharedBill.toString());
                intent.putExtra("testInvoice", testInvoice);
                intent.putExtra("busName", testBusName);
                intent.putExtra("busInstagram", testInstagram);
                intent.putExtra("busSector", testSectorId);
                intent.putExtra("busLogo", testInstagramURL);
                startActivityForResult(intent,SINGLE_INVOICE_ACTIVITY_RESULT);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Routes results by request code. 999 carries the payer count for a group bill, which is then
     * posted. The single-invoice code opens SuccessActivity, and in test mode first waits for the
     * test result. The test code returns the contact details to this screen's caller. The new-item
     * code reloads products.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 999) {
            if (resultCode == RESULT_OK) {
                String numberOfPayers = data.getStringExtra("payers");
                try {
                    // The payer count arrives as a string extra and is parsed to an int, replacing
                    // the -1 set in validateInputGroupOnClicked.
                    toBeSharedBill.put("NumberOfPayers", Integer.parseInt(numberOfPayers));

                    JSONArray items = new JSONArray();

                    for (int i=0; i< addedItems.length(); i++) {
                        JSONObject item = new JSONObject();
                        item.put("itemID", addedItems.getJSONObject(i).getString("product_id"));
                        item.put("quantity", addedItems.getJSONObject(i).getInt("quantity"));
                        items.put(item);
                    }

                    if (items.length() > 0) {
                        toBeSharedBill.put("items", items);
                    }

                    shareProductBill();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == SINGLE_INVOICE_ACTIVITY_RESULT && resultCode == RESULT_OK) {
        try {
            toBeSharedBill = new JSONObject(data.getStringExtra("sentBill"));
            Intent intent = new Intent(this, SuccessActivity.class);
            intent.putExtra("lang", currentLanguage);
            intent.putExtra("singleInvoice", true);
            intent.putExtra("sentBill", toBeSharedBill.toString());
            intent.putExtra("testInvoice", testInvoice);

            // In test mode this screen stays open under SuccessActivity and keeps the contact
            // details entered on the client screen, so they can be returned when
            // TEST_INVOICE_RESULT comes back.
            if (testInvoice) {
                testInvoiceFirstName = data.getStringExtra("firstName");
                testInvoiceLastName = data.getStringExtra("lastName");
                testInvoicePhone = data.getStringExtra("phone");
                testInvoiceEmail = data.getStringExtra("email");
                startActivityForResult(intent, TEST_INVOICE_RESULT);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else {
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    } else if (requestCode == TEST_INVOICE_RESULT && resultCode == RESULT_OK) {
        System.out.println(" after review bill ..... ");
        Intent returnIntent = new Intent();
        returnIntent.putExtra("firstName", testInvoiceFirstName);
        returnIntent.putExtra("lastName", testInvoiceLastName);
        returnIntent.putExtra("phone", testInvoicePhone);
        returnIntent.putExtra("email", testInvoiceEmail);
        setResult(RESULT_OK, returnIntent);
        finish();
        overridePendingTransition(0, R.anim.slide_down_info);

    } else if (requestCode == NEW_ITEM_RESULT_CODE && resultCode == RESULT_OK) {
        loadItems();
    }
    }

    /**
     * Posts the group bill as UTF-8 JSON to /Bills/ShareProduct. A response whose Response.Code is
     * 0 opens SuccessActivity with singleInvoice false and closes this screen; any other code
     * shows the server's Message as a toast.
     */
    private void shareProductBill(){
        if (!NetworkUtil.getConnectivityStatus(this)) {
            Locale locale_ = new Locale(currentLanguage);
            Locale.setDefault(locale_);
            Configuration config = new Configuration();
            config.locale = locale_;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

            NetworkUtil.showToastMessage( NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", this), this);
            return;
        }
        StringEntity entity = new StringEntity(toBeSharedBill.toString(), "UTF-8");
        entity.setContentType(new BasicHeader("Content-Type", "application/json; charset=utf-8"));

        System.out.println(" Group bill : "+toBeSharedBill.toString());

        showLoader();
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("LangCode", currentLanguage.toUpperCase());
        client.addHeader("APPVersion", NetworkUtil.appversion);
        client.addHeader("AppLicenseCode",  tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
        client.post(null, tap.gocollect.Helpers.SharedPreferences.getInstance().getBaseURL()
                        + "/Bills/ShareProduct"
                , entity
                ,"application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                hideLoader();
                try {
                    JSONObject response = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                    String responseMessage = response.getJSONObject("Response").getString("Message");
                    if (response.getJSONObject("Response").getInt("Code") == 0) {
                        Intent intent = new Intent(SendInvoiceNativeActivity.this, SuccessActivity.class);
                        intent.putExtra("lang", currentLanguage);
                        intent.putExtra("singleInvoice", false);
                        intent.putExtra("sentBill", response.toString());
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        finish();
                        return;
                    } else {
                        NetworkUtil.showToastMessage(responseMessage, SendInvoiceNativeActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                {
                    hideLoader();
                }
            }
        });
    }

    /**
     * The picker opens on today and refuses past days. The chosen date keeps the current time of
     * day, because the Calendar starts at now and only year, month and day are replaced.
     */
    public void expiryClicked(View view) {
        Calendar cal = Calendar.getInstance();

        fromDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener(){

            @Override
            public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                cal.set(year,month, dayOfMonth);
                expirationDate = cal.getTime();
                expirationTextView.setText(NetworkUtil.getLocalisedString(currentLanguage,"sendInvoiceExpiresTitle",SendInvoiceNativeActivity.this) + " " + android.text.format.DateFormat.format("dd/MM/yyyy", expirationDate));
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

        fromDatePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis());

        fromDatePickerDialog.show();
    }

    /**
     * GETs the product list for the user and agent. Success rebuilds the table through
     * refreshItemsTable, which sets itemsLoaded and checks the join. Failure only hides the
     * loader.
     */
    private void loadItems() {
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("LangCode", currentLanguage.toUpperCase());
            client.addHeader("APPVersion", NetworkUtil.appversion);
            client.addHeader("AppLicenseCode",  tap.gocollect.Helpers.SharedPreferences.getInstance().getApplicationLicenseCode());
            String baseURL = tap.gocollect.Helpers.SharedPreferences.getInstance().getBaseURL();

            System.out.println("userID is"+userID+"agentID"+agentID);


            client.get(baseURL
                            + "/Products/ListProducts"
                            + "?user_id=" + userID
                            + "&agent_id=" + agentID
                    , new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject response = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));

                        System.out.println("response is"+response);

                        // A reload resets a selection of products. quantitiesUpdated with no items
                        // clears addedItems and empties the amount fields before the table is
                        // rebuilt; an amount typed or prefilled without products stays.
                        itemsArray = response.getJSONArray("product_list");
                        if (addedItems.length() > 0)
                            quantitiesUpdated(new JSONObject[0], false, false);
                        refreshItemsTable();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    System.out.println("error is"+error.getLocalizedMessage() );
                    hideLoader();
                }
            });
        } catch (Exception j) {
        }
    }

    /**
     * Swaps in the empty-state layout when there are no products. Every product object is given
     * quantity 0 in place, and a new adapter is built without currency or rates;
     * adjustItemsAdapter supplies both at once if specs and rates have already arrived. When
     * called after a new-item result, all three flags are already true, so that happens
     * immediately.
     */
    private void refreshItemsTable() {
        if (itemsArray.length() > 0) {
            sendProductInvoiceFragment.itemListView.setVisibility(View.VISIBLE);
            sendProductInvoiceFragment.noItemsLayout.setVisibility(View.INVISIBLE);
        } else {
            sendProductInvoiceFragment.itemListView.setVisibility(View.INVISIBLE);
            sendProductInvoiceFragment.noItemsLayout.setVisibility(View.VISIBLE);
        }

        try {
            JSONObject[] items = new JSONObject[itemsArray.length()];

            for (int i = 0; i < itemsArray.length(); i++) {
                items[i] = itemsArray.getJSONObject(i);
                items[i].put("quantity", 0);
            }

            Locale locale = new Locale(currentLanguage);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;

            itemsAdapter = new ItemCustomAdapter(this, items, currentLanguage);
            itemsLoaded = true;
            itemsAdapter.currentCurrency = null;
            itemsAdapter.conversionRates = null;

            if (conversionsLoaded && specsLoaded && itemsLoaded) {
                hideLoader();
                adjustItemsAdapter();
            }
            sendProductInvoiceFragment.itemListView.setAdapter(itemsAdapter);

            // Pull-to-refresh stops at once with a toast when offline. Otherwise it waits 500 ms,
            // stops the spinner and reloads products.
            sendProductInvoiceFragment.swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    if (!NetworkUtil.getConnectivityStatus(SendInvoiceNativeActivity.this)) {
                        Locale locale = new Locale(currentLanguage);
                        Locale.setDefault(locale);
                        Configuration config = new Configuration();
                        config.locale = locale;
                        NetworkUtil.showToastMessage( NetworkUtil.getLocalisedString(currentLanguage, "internetToastMessage", SendInvoiceNativeActivity.this), SendInvoiceNativeActivity.this);
                        sendProductInvoiceFragment.swipeLayout.setRefreshing(false);
                        return;
                    }
                    new Handler().postDelayed(new Runnable() {
                         @Override
                         public void run() {
                             sendProductInvoiceFragment.swipeLayout.setRefreshing(false);
                             loadItems();
                         }
                    }, 500);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

      /**
       * Replaces the selection with the elements whose quantity is above 0, then recomputes the
       * product total, which also fills or clears the amount page. An element without a quantity
       * is logged and skipped. moveToNextPage jumps to page 0, the product list outside test mode.
       */
      public void quantitiesUpdated(JSONObject[] quantities, boolean moveToNextPage, boolean reloadAdapterData) {
        addedItems = new JSONArray();

        for (int i=0; i< quantities.length; i++) {
            JSONObject element = quantities[i];
            try {
                if (element.getInt("quantity") > 0) {
                    addedItems.put(element);
                }
            } catch (JSONException j) {
                j.printStackTrace();
            }
        }

        updateProductAmount();

        if (moveToNextPage)
            viewPager.setCurrentItem(0, true);
        if (reloadAdapterData) {
            itemsAdapter.notifyDataSetChanged();
            itemsAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Sums price times rate times quantity over the selected items in float, converting each
     * item's currency_code to the selected currency. Two items priced 10.00 at a rate of 3.75 give
     * 75.00. An item whose currency has no matching rate still adds to the count but adds nothing
     * to the amount.
     */
    public void updateProductAmount() {
        float totalAmount = 0;
        int totalItemsCount = 0;

        for (int i=0; i< addedItems.length(); i++) {
            try {
                JSONObject element = addedItems.getJSONObject(i);

                int quantity = element.getInt("quantity");
                totalItemsCount += quantity;

                // Convert the item price from its own currency to the selected one
                for (int j = 0; j < conversionRates.length(); j++) {
                    JSONObject controlCurrency = conversionRates.getJSONObject(j);

                    if (controlCurrency.getString("currency_code").equals(element.getString("currency_code"))) {
                        for (int k = 0; k < controlCurrency.getJSONArray("rates").length(); k++) {
                            if (controlCurrency.getJSONArray("rates").getJSONObject(k).getString("currency_code").equals(invoiceSpecs.getJSONArray("Currencies").getJSONObject(selectedCurrencyIndex).getString("Code"))) {
                                double exchange = controlCurrency.getJSONArray("rates").getJSONObject(k).getDouble("value");
                                totalAmount = (float)(totalAmount + Double.parseDouble(element.getString("product_price").replaceAll("[^\\d.]", "")) * exchange * quantity);

                                break;
                            }
                        }

                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        int buttonId = (currentLanguage.equals("ar")) ? R.id.addItemButtonAr : R.id.addItemButton;

        if (totalAmount > 0) {
            try {
                int roundingDecimals = invoiceSpecs.getJSONArray("Currencies").getJSONObject(selectedCurrencyIndex).getInt("DecimalDigits");
                // Rounds to DecimalDigits, pads zeros and adds thousands commas, giving for
                // example "1,234.50". The locked amount field shows that text; later parsing
                // strips the comma.
                String myres = "" + NetworkUtil.round(Double.parseDouble("" + totalAmount), roundingDecimals);
                String[] parts = myres.split("\\.");
                String str1 = parts[0];
                String str2 = parts.length > 1 ? parts[1] : "";
                while (str2.length() < roundingDecimals)
                    str2 += "0";

                myres = NetworkUtil.addComma(str1 + "." + str2);
                TextView nextButtonTextView = sendProductInvoiceFragment.mainView.findViewById(R.id.nextTextView);

                nextButtonTextView.setText(invoiceSpecs.getJSONArray("Currencies").getJSONObject(selectedCurrencyIndex).getString("Symbol") + myres);
                amountEditText.setText(myres);
                // The description becomes the total quantity followed by a localised word. Both
                // fields are then locked and the overlay buttons shown, so their text can only
                // change by changing the product selection.
                descEditText.setText(totalItemsCount + " " + NetworkUtil.getLocalisedString(currentLanguage, "itemsAddedDescription", this));

                amountEditText.setTextColor(Color.parseColor("#4b4847"));
                descEditText.setTextColor(Color.parseColor("#4b4847"));
                amountEditText.setEnabled(false);
                descEditText.setEnabled(false);
                sendAmountInvoiceFragment.notEditableButton.setVisibility(View.VISIBLE);
                sendAmountInvoiceFragment.notEditableDescButton.setVisibility(View.VISIBLE);
                sendProductInvoiceFragment.clearButton.setVisibility(View.VISIBLE);
            } catch (JSONException g) {
                g.printStackTrace();
            }
            sendProductInvoiceFragment.mainView.findViewById(buttonId).setVisibility(View.INVISIBLE);
            sendProductInvoiceFragment.mainView.findViewById(R.id.nextSendRelativeLayout).setVisibility(View.VISIBLE);
        } else {
            // With nothing selected, the amount, description and reference are cleared and
            // unlocked, and the product page's send bar is hidden again.
            amountEditText.setText("");
            descEditText.setText("");
            referenceEditText.setText("");
            amountEditText.setTextColor(Color.parseColor("#ff0031"));
            descEditText.setTextColor(Color.parseColor("#000000"));
            referenceEditText.setTextColor(Color.parseColor("#000000"));
            amountEditText.setEnabled(true);
            descEditText.setEnabled(true);
            referenceEditText.setEnabled(true);
            sendProductInvoiceFragment.mainView.findViewById(buttonId).setVisibility(View.VISIBLE);
            sendProductInvoiceFragment.mainView.findViewById(R.id.nextSendRelativeLayout).setVisibility(View.INVISIBLE);

            sendAmountInvoiceFragment.notEditableButton.setVisibility(View.INVISIBLE);
            sendAmountInvoiceFragment.notEditableDescButton.setVisibility(View.INVISIBLE);
            sendProductInvoiceFragment.clearButton.setVisibility(View.INVISIBLE);
        }

        updateTotalAmount();
        validateInput();
    }

    /**
     * Empties both this screen's selection and the adapter's quantities, then recomputes, which
     * unlocks the amount page.
     */
    public void clearAllItemsClicked(View view) {
        addedItems = new JSONArray();
        itemsAdapter.clearItems();
        itemsAdapter.notifyDataSetChanged();
        itemsAdapter.notifyDataSetInvalidated();

        updateProductAmount();
    }

    /**
     * Asks before dropping the product selection: the positive button keeps everything as it is,
     * and the negative button clears all items.
     */
    public void disabledAmountEditTextClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(NetworkUtil.getLocalisedString(currentLanguage, "clearItemsPopupTitle", this));
        builder.setMessage(NetworkUtil.getLocalisedString(currentLanguage, "clearItemsPopupMessage", this));
        builder.setPositiveButton(NetworkUtil.getLocalisedString(currentLanguage, "clearItemsPopupKeepButton", this), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setNegativeButton(NetworkUtil.getLocalisedString(currentLanguage, "clearItemsPopupClearButton", this), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                clearAllItemsClicked(null);
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Page 1 is the amount page outside test mode.
     */
    public void itemsNextButtonClicked(View view) {
        viewPager.setCurrentItem(1, true);
    }

    /**
     * An empty productID opens the settings screen for a new product. A RESULT_OK for
     * NEW_ITEM_RESULT_CODE reloads the list.
     */
    public void newItemButtonClicked(View view) {
        Intent intent = new Intent(this, InnerSettingsActivity.class);
        intent.putExtra("isProduct", true);
        intent.putExtra("productID", "");
        intent.putExtra("sectionKey", "");
        startActivityForResult(intent, NEW_ITEM_RESULT_CODE);
        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
    }

    /**
     * Opens the settings screen for the tapped product by its product_id; a RESULT_OK for
     * NEW_ITEM_RESULT_CODE reloads the list.
     */
    public void itemClicked(int position) {
        JSONObject item = itemsAdapter.getItem(position);

        Intent intent = new Intent(this, InnerSettingsActivity.class);
        intent.putExtra("isProduct", true);
        try {
            intent.putExtra("productID", item.getString("product_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("sectionKey", "");
        startActivityForResult(intent, NEW_ITEM_RESULT_CODE);
        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
    }

    /**
     * Builds the group bill with NumberOfPayers at -1, the expiry, and the product with its
     * discount and VAT, then opens NumberOfPayersActivity under request code 999. Items are added
     * only when its result comes back. The tutorial layer is hidden and the info container shown
     * before leaving.
     */
    private void validateInputGroupOnClicked(){
       if (validateInput()){

            android.content.SharedPreferences prefs = tap.gocollect.Helpers.SharedPreferences.getInstance().getDefault();

            toBeSharedBill = new JSONObject();
            JSONObject product =  new JSONObject();
            try {
                toBeSharedBill.put("UserID", userID);
                toBeSharedBill.put("AgentID", agentID);
                toBeSharedBill.put("NumberOfPayers", -1);
                toBeSharedBill.put("ExpiryDate", new java.text.SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(expirationDate));

                float discountAmountFloatValue = 0;
                if (!discEditText.getText().toString().equals("")) {
                    try {
                        discountAmountFloatValue = Float.parseFloat(discEditText.getText().toString());
                    } catch (Exception a) {}
                }

                product.put("Description", descEditText.getText().toString());
                product.put("Amount", amountEditText.getText().toString().replaceAll("[^\\d.]", ""));
                product.put("Deposit", 0);
                product.put("Discount", discountAmountFloatValue);
                product.put("isVAT",is_Merchant_Enabled_VAT);
                product.put("VAT_Amount",VAT_Amount);
                product.put("isDiscountPercent", true);
                product.put("CurrencyCode", invoiceSpecs.getJSONArray("Currencies").getJSONObject(selectedCurrencyIndex).getString("Code"));
                toBeSharedBill.put("Product", product);

                toBeSharedBill.put("isVAT",is_Merchant_Enabled_VAT);
                toBeSharedBill.put("VAT_Amount",VAT_Amount);

                Intent intent = new Intent(this, NumberOfPayersActivity.class);
                startActivityForResult(intent, 999);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                tutorialLayout.setAlpha(0);
                sendInvoiceInfoContainerLayout.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            NetworkUtil.showToastMessage(L.sendInvoiceMissingDataMessage.toString(), this);
        }
    }

    /**
     * Maps pages to the two fragments held by the activity rather than creating new ones. Outside
     * test mode page 0 is the product list and page 1 the amount page; in test mode the only page
     * is the amount page.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        private int NUM_ITEMS = 2;

        public MyPagerAdapter(FragmentManager fragmentManager, boolean isTestInvoice) {
            super(fragmentManager);
            // A test invoice reports one page, so the product list is never reachable by swiping.
            if (isTestInvoice) NUM_ITEMS = 1;
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return testInvoice ? sendAmountInvoiceFragment : sendProductInvoiceFragment ;
                case 1:
                    return sendAmountInvoiceFragment;
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
                // The first tab is titled for products outside test mode and with the send title
                // in test mode; the amount tab always uses the send title.
                if (position == 0) {
                    return !testInvoice ?
                            NetworkUtil.getLocalisedString(
                                    currentLanguage,
                                    "sendProductInvoiceHeaderTitle",
                                    SendInvoiceNativeActivity.this) :
                            NetworkUtil.getLocalisedString(
                                    currentLanguage,
                                    "sendBillTouch",
                                    SendInvoiceNativeActivity.this);
                } else {
                    return NetworkUtil.getLocalisedString(
                            currentLanguage,
                            "sendBillTouch",
                            SendInvoiceNativeActivity.this);
                } }
    }
}
