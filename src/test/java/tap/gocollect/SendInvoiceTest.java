/*
 * Robolectric tests of SendInvoiceNativeActivity and the client-info, review, payers and success
 * screens it leads to. signIn creates a business and logs in with direct JSON POSTs to the
 * backend, then writes the returned user and agent IDs, currency, English and tutorial flags into
 * preferences, so the screen opens signed in and free of tutorials. The settings and product
 * helpers write server data before a test opens the screen, and open waits for its loads.
 * sendSingle builds each following activity by hand from the intent the previous one started, then
 * hands results back with receiveResult in the reverse order of launch: review to client info,
 * then client info to the send screen.
 */
package tap.gocollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import tap.gocollect.AuthFlow.LanguageActivity;
import tap.gocollect.AuthFlow.SplashScreenActivity;
import tap.gocollect.FrameWork.Localization.Localization;

/** The send-invoice screen, a single bill through client info and review, a group bill. */
@RunWith(RobolectricTestRunner.class)
public class SendInvoiceTest {

    /**
     * Each test gets its own backend, so bills, products and settings created in one test stay out
     * of the others.
     */
    private Backend backend;
    /**
     * The IDs returned by login, which the settings, product and bill-lookup calls send.
     */
    private String userId, agentId;

    @Before
    public void signIn() {
        backend = TestBackend.start();
        // Creates the business on the registration API; call fails the test unless the response
        // code is 0.
        call(backend.buiregBase() + "/Account/CreateAccount", "{profile_name:'Cake Shop',email:'sara@cake.example',first_name:'Sara',"
                + "last_name:'Ali',password:'secret1',mobile_number:'55512345',country_id:'132',business_type:'1'}");
        // Logging in with the same e-mail and password returns the user ID, agent ID and currency
        // code used below.
        JsonObject login = call(backend.collectBase() + "/Application/Login", "{EmailID:'sara@cake.example',Password:'secret1'}");
        userId = login.get("UserID").getAsString();
        agentId = login.get("AgentID").getAsString();
        // The texts as SplashScreenActivity stores them, the sign-in as NewLoginActivity stores it, and the tutorial
        // flags as SuccessActivity leaves them after a first bill.
        RuntimeEnvironment.getApplication().getSharedPreferences("collectPreferences", Context.MODE_PRIVATE).edit().putString("localisations", raw(R.raw.lang))
                .putString("userID", userId).putString("agentID", agentId).putString("country", login.get("CurrencyCD").getAsString())
                .putString("lang", "en").putBoolean("invoiceSentBefore", true)
                .putBoolean("invoiceScreenAmountTutorial", false).putBoolean("invoiceScreenDescTutorial", false).commit();
        // Gives every media source the shadow media player is handed an empty MediaInfo, so
        // playing any sound does not fail under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void screenLoadsSpecsRatesAndProductsAndPricesTheBill() {
        // Turns VAT on with a 5 % rate in the business settings before the screen loads them.
        settings("{Key:'TaxesInfoVATKey',Value:'1'},{Key:'TaxesInfoVATRateKey',Value:'5'}");
        // Creates a 2.500 KWD product on the server and keeps its ID for the row-click check.
        String cakeId = product("Cake", "2.500", "KWD");
        // open waits until the screen has loaded its specs, rates and products.
        SendInvoiceNativeActivity screen = open(new Intent());

        // The currency button shows the symbol of the business currency from login.
        assertEquals("KD", ((TextView) screen.findViewById(R.id.currencyButton)).getText().toString());
        assertEquals("%5.0", text(screen, R.id.vattextviewpercentage));
        // The adapter holds the one product just created.
        assertEquals(1, screen.itemsAdapter.getCount());

        type(screen, R.id.amountEditText, "200");
        type(screen, R.id.descEditText, "Wedding cake");
        type(screen, R.id.discEditText, "15");
        // After Done the amount is shown with three decimals and the discount with two.
        assertEquals("200.000", text(screen, R.id.amountEditText));
        assertEquals("15.00", text(screen, R.id.discEditText));
        assertEquals("KD178.500", total(screen));   // 170.000 after 15 %, plus 5 % VAT 8.500
        // The expiry link is filled in on load with a default date.
        assertTrue(text(screen, R.id.expirationLink).startsWith("Expires on "));

        screen.findViewById(R.id.addItemButton).performClick();
        Intent add = shadowOf(screen).getNextStartedActivity();
        // The add button opens the product editor in product mode with an empty product ID,
        // meaning a new product.
        assertEquals(InnerSettingsActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("isProduct", false));
        assertEquals("", add.getStringExtra("productID"));
        // Clicking the first row opens the same editor with the ID of the cake product.
        row(screen, 0).performClick();
        assertEquals(cakeId, shadowOf(screen).getNextStartedActivity().getStringExtra("productID"));

        // The product screen saved: the list reloads, and the amount typed without products stays.
        ItemCustomAdapter before = screen.itemsAdapter;
        // A RESULT_OK answer with no data makes the screen reload its products; a new adapter
        // object is the sign that the reload has happened.
        shadowOf(screen).receiveResult(add, Activity.RESULT_OK, null);
        TestBackend.waitFor(() -> screen.itemsAdapter != before);
        // The amount and description typed before the reload are kept.
        assertEquals("200.000", text(screen, R.id.amountEditText));
        assertEquals("Wedding cake", text(screen, R.id.descEditText));
    }

    @Test
    public void singleBillGoesThroughClientInfoAndReviewToSuccess() {
        SendInvoiceNativeActivity screen = open(new Intent());
        type(screen, R.id.amountEditText, "12.5");
        type(screen, R.id.descEditText, "Birthday cake");
        assertFalse(((Switch) screen.findViewById(R.id.vatSwitch)).isChecked());   // this business has no VAT
        ((EditText) screen.findViewById(R.id.referenceEditText)).setText("ORD-7");

        // Sends to a client with Arabic chosen as the bill's language.
        Intent success = sendSingle(screen, "Omar", "omar@mail.example", "ar");
        // A normal bill closes the send screen once the success screen has started.
        assertTrue(screen.isFinishing());
        // The bill language did not change the app's language, neither in preferences nor in
        // Localization.
        assertEquals("en", RuntimeEnvironment.getApplication().getSharedPreferences("collectPreferences", Context.MODE_PRIVATE).getString("lang", ""));
        assertEquals("en", Localization.getInstance().getCurrentLocaleString());
        SuccessActivity done = Robolectric.buildActivity(SuccessActivity.class, success).setup().get();
        // The success intent carries the server's answer as JSON under "sentBill".
        JsonObject sent = JsonParser.parseString(success.getStringExtra("sentBill")).getAsJsonObject();
        assertEquals(sent.get("Link").getAsString(), text(done, R.id.successLinkTextView));
        // One second of looper time lets the success screen start its share chooser; the share
        // intent sits inside the chooser as EXTRA_INTENT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent share = shadowOf(done).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the server's ShareText, a newline and the bill link.
        assertEquals(sent.get("ShareText").getAsString() + "\n" + sent.get("Link").getAsString(), share.getStringExtra(Intent.EXTRA_TEXT));

        // Reads the stored bill back from the backend by its invoice number.
        JsonObject bill = call(backend.collectBase() + "/Bills/LoadSingleBill", "{UserID:'" + userId + "',AgentID:'" + agentId
                + "',InvoiceNo:'" + sent.get("InvoiceNo").getAsString() + "'}").getAsJsonObject("BillDetails");
        // The amount typed as 12.5 is stored with three decimals.
        assertEquals("12.500", bill.get("Amount").getAsString());
        assertEquals("ORD-7", bill.get("Reference").getAsString());
        // The default expiry is one month after today, written as dd/MM/yyyy.
        java.util.Calendar inAMonth = java.util.Calendar.getInstance();
        inAMonth.add(java.util.Calendar.MONTH, 1);
        assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy").format(inAMonth.getTime()), bill.get("ExpiryDate").getAsString());
        assertEquals("omar@mail.example", bill.get("Email").getAsString());
    }

    @Test
    public void testInvoiceFromRegistrationReturnsTheCustomerDetails() {
        // The extras that mark a test bill sent during registration, carrying the business
        // details.
        SendInvoiceNativeActivity screen = open(new Intent().putExtra("testInvoice", true).putExtra("busName", "Cake Shop")
                .putExtra("busInstagram", "cakeshop").putExtra("busSector", "3").putExtra("busLogo", ""));
        // The header changes for a test bill.
        assertEquals("Send a test bill", text(screen, R.id.headerTitle));
        type(screen, R.id.amountEditText, "1");
        type(screen, R.id.descEditText, "Test");

        Intent success = sendSingle(screen, "Sara", "sara@cake.example", "en");
        // Unlike a normal bill, the test-bill screen stays open, waiting for the success screen's
        // result.
        assertFalse(screen.isFinishing());
        SuccessActivity done = Robolectric.buildActivity(SuccessActivity.class, success).setup().get();
        assertEquals(View.VISIBLE, done.findViewById(R.id.completeRegistationButton).getVisibility());
        // The complete-registration button is shown only for test bills; clicking it sets the
        // success screen's result.
        done.findViewById(R.id.completeRegistationButton).performClick();
        shadowOf(screen).receiveResult(success, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        // The send screen passes the client's first name and e-mail back as its own RESULT_OK
        // result.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Sara", shadowOf(screen).getResultIntent().getStringExtra("firstName"));
        assertEquals("sara@cake.example", shadowOf(screen).getResultIntent().getStringExtra("email"));

        // A second test-bill screen that is never sent.
        SendInvoiceNativeActivity left = open(new Intent().putExtra("testInvoice", true).putExtra("busName", "Cake Shop"));
        left.onBackPressed();   // its only tab: back closes it
        assertTrue(left.isFinishing());
    }

    @Test
    public void groupBillAsksForPayersAndSharesTheProduct() {
        SendInvoiceNativeActivity screen = open(new Intent());
        type(screen, R.id.amountEditText, "30");
        type(screen, R.id.descEditText, "Team lunch");
        // The group button starts the payers screen for a result; one second of looper time lets
        // that start happen.
        screen.findViewById(R.id.groupButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(NumberOfPayersActivity.class.getName(), ask.getComponent().getClassName());

        NumberOfPayersActivity payers = Robolectric.buildActivity(NumberOfPayersActivity.class, ask).setup().get();
        ((EditText) payers.findViewById(R.id.payersEditText)).setText("3");
        payers.findViewById(R.id.payersDoneButton).performClick();
        // The payers screen's result is handed back to the send screen, which then sends the group
        // bill.
        shadowOf(screen).receiveResult(ask, shadowOf(payers).getResultCode(), shadowOf(payers).getResultIntent());

        // Sending is a server call, so this waits until the success screen has been started.
        Intent success = waitForStart(screen, SuccessActivity.class);
        SuccessActivity done = Robolectric.buildActivity(SuccessActivity.class, success).setup().get();
        assertEquals("Your group bill has been sent", text(done, R.id.successHeaderTextView));
        JsonObject sent = JsonParser.parseString(success.getStringExtra("sentBill")).getAsJsonObject();
        // The server's answer records the three payers in BillDetails.
        assertEquals(3, sent.getAsJsonObject("BillDetails").get("NumberOfPayers").getAsInt());
        assertEquals(sent.get("Link").getAsString(), text(done, R.id.successLinkTextView));
    }

    // ------------------------------------------------------------------ branches

    @Test
    public void missingAmountOrDescriptionIsRefused() {
        // A description without an amount is refused with a toast.
        SendInvoiceNativeActivity screen = open(new Intent());
        type(screen, R.id.descEditText, "No amount");
        screen.findViewById(R.id.groupButton).performClick();
        assertEquals("Please enter the amount and the description.", ShadowToast.getTextOfLatestToast());
        // The send button part is dimmed to 0.62 alpha while the fields are incomplete.
        assertEquals(0.62f, screen.findViewById(R.id.sendInvoiceButton).findViewById(R.id.nextSendRelativeLayout).getAlpha(), 0.001f);

        // An amount without a description is refused as well: two toasts in all, and no screen is
        // started.
        type(screen, R.id.amountEditText, "5");
        type(screen, R.id.descEditText, "");
        screen.findViewById(R.id.groupButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aFailedProductListStillHidesTheLoader() {
        // The product list request now answers with a 500 and a plain-text body.
        backend.answers.put("/Products/ListProducts", new java.util.AbstractMap.SimpleEntry<>(500, "Server error"));
        // Built directly rather than through open, so the test does not rely on the adapter state
        // that open waits for.
        SendInvoiceNativeActivity screen = Robolectric.buildActivity(SendInvoiceNativeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SendInvoiceNativeActivity.class).putExtra("lang", "en").putExtra("duplicate", false)).setup().get();
        // Polls in 100 ms steps until the loader's alpha has reached 0 despite the failed list.
        TestBackend.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return screen.findViewById(R.id.loadingView).getAlpha() == 0f;
        });
    }

    @Test
    public void anArabicScreenSendsTheExpiryInLatinDigits() {
        // Arabic is set both in preferences and in the launch extras.
        RuntimeEnvironment.getApplication().getSharedPreferences("collectPreferences", Context.MODE_PRIVATE).edit().putString("lang", "ar").commit();
        SendInvoiceNativeActivity screen = open(new Intent().putExtra("lang", "ar"));
        type(screen, R.id.amountEditText, "20");
        type(screen, R.id.descEditText, "Flowers");
        screen.findViewById(R.id.nextButton).performClick();
        // The next button starts client info with the bill to send as JSON under "toBeSentBill".
        JsonObject bill = JsonParser.parseString(shadowOf(screen).getNextStartedActivity().getStringExtra("toBeSentBill")).getAsJsonObject();
        // The expiry must be two digits, two digits and four digits in ASCII; the failure message
        // shows the value that was actually sent.
        assertTrue(bill.get("ExpiryDate").getAsString(), bill.get("ExpiryDate").getAsString().matches("\\d\\d/\\d\\d/\\d{4}"));
    }

    @Test
    public void changingTheCurrencyConvertsOrKeepsTheAmount() {
        SendInvoiceNativeActivity screen = open(new Intent());
        type(screen, R.id.amountEditText, "100");
        // Picking a new currency asks whether to convert the amount.
        pickCurrency(screen, "SAR");
        clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE);   // convert: 100 KD at 0.307 KD/USD and 3.75 SR/USD
        assertEquals("SR", ((TextView) screen.findViewById(R.id.currencyButton)).getText().toString());
        // 100 KD divided by 0.307 is about 325.73 USD, and times 3.75 that is 1221.50 SR, shown
        // with two decimals.
        assertEquals("1221.50", text(screen, R.id.amountEditText));

        pickCurrency(screen, "AED");
        // The negative button keeps the figure, so 1221.50 is now read as AED.
        clickLatestDialogButton(AlertDialog.BUTTON_NEGATIVE);   // keep the same figure in the new currency
        assertEquals("AED", ((TextView) screen.findViewById(R.id.currencyButton)).getText().toString());
        assertEquals("1221.50", text(screen, R.id.amountEditText));
    }

    @Test
    public void productQuantitiesMakeTheAmountInTheBillCurrency() {
        // The cake is priced in the bill currency and the candles in another currency.
        product("Cake", "2.500", "KWD");
        product("Candles", "3.75", "SAR");
        SendInvoiceNativeActivity screen = open(new Intent());

        // Rows are built fresh from the adapter each time; the clicks reach the adapter's buttons.
        row(screen, 0).findViewById(R.id.realItemIncrementButton).performClick();
        row(screen, 0).findViewById(R.id.realItemIncrementButton).performClick();
        row(screen, 1).findViewById(R.id.realItemIncrementButton).performClick();   // 3.75 SR is 0.307 KD
        // Two cakes at 2.500 make 5.000, plus one candle at 0.307 KD, so 5.307.
        assertEquals("5.307", text(screen, R.id.amountEditText));
        // While products are chosen, the description counts the items and the amount field is
        // locked.
        assertEquals("3 items added", text(screen, R.id.descEditText));
        assertFalse(screen.findViewById(R.id.amountEditText).isEnabled());

        row(screen, 0).findViewById(R.id.realItemDecrementButton).performClick();
        // Taking one cake away leaves 2.500 plus 0.307, so 2.807.
        assertEquals("2.807", text(screen, R.id.amountEditText));
        screen.findViewById(R.id.clearItemsButton).performClick();
        assertEquals("", text(screen, R.id.amountEditText));
        // Clearing the items empties the amount and unlocks the field for typing.
        assertTrue(screen.findViewById(R.id.amountEditText).isEnabled());
    }

    @Test
    public void vatIsAddedUntilSwitchedOffAndTravelsWithTheBill() {
        // VAT is turned on at 10 %.
        settings("{Key:'TaxesInfoVATKey',Value:'1'},{Key:'TaxesInfoVATRateKey',Value:'10'}");
        SendInvoiceNativeActivity screen = open(new Intent());
        type(screen, R.id.amountEditText, "20");
        type(screen, R.id.descEditText, "Flowers");
        // 10 % of 20 is 2.000, so the total on the send button is 22.000.
        assertEquals("2.000", text(screen, R.id.vattextviewvalue));
        assertEquals("KD22.000", total(screen));

        ((Switch) screen.findViewById(R.id.vatSwitch)).setChecked(false);
        // Symbols are stripped from the total before parsing; with VAT off the figure is back to
        // 20.
        assertEquals(20.0, Double.parseDouble(total(screen).replaceAll("[^\\d.]", "")), 0);
        screen.findViewById(R.id.nextButton).performClick();
        JsonObject bill = JsonParser.parseString(shadowOf(screen).getNextStartedActivity().getStringExtra("toBeSentBill")).getAsJsonObject();
        // The bill sent on records that VAT is off, and its VAT amount is 0.
        assertFalse(bill.get("isVAT").getAsBoolean());
        assertEquals(0, bill.get("VAT_Amount").getAsDouble(), 0);
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the screen as MainActivity does (or with RegisterActivity's test-invoice extras) and waits for its three loads. */
    private SendInvoiceNativeActivity open(Intent extras) {
        // The caller's extras are added last, so they replace the default "lang" and "duplicate"
        // values when the same key is given.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendInvoiceNativeActivity.class)
                .putExtra("lang", "en").putExtra("duplicate", false).putExtras(extras);
        SendInvoiceNativeActivity screen = Robolectric.buildActivity(SendInvoiceNativeActivity.class, intent).setup().get();
        // Half a second of looper time lets the screen's startup callbacks run before the wait for
        // its loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The screen is ready once the items adapter exists and has a currency, which requires the
        // products and rates to have loaded.
        TestBackend.waitFor(() -> screen.itemsAdapter != null && screen.itemsAdapter.currentCurrency != null);
        return screen;
    }

    /** Types into a field of the amount page and presses Done, as the keyboard does. */
    private static void type(Activity screen, int id, String value) {
        // Setting the text alone does not reformat it; the Done action triggers the screen's
        // editor handling, and idling runs whatever that posts.
        TextView field = screen.findViewById(id);
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The total on the amount page's send button (the products page has its own nextTextView). */
    private static String total(Activity screen) {
        // The lookup starts from the send button's view, so it finds that nextTextView rather than
        // the products page's.
        return ((TextView) screen.findViewById(R.id.sendInvoiceButton).findViewById(R.id.nextTextView)).getText().toString();
    }

    private static View row(SendInvoiceNativeActivity screen, int position) {
        ListView list = screen.findViewById(R.id.itemsList);
        // getView with no recycled view builds the row at that position straight from the adapter.
        return screen.itemsAdapter.getView(position, null, list);
    }

    /**
     * Next → client info (names, e-mail) → review, switched to Arabic for this bill only when asked (the flag, the
     * language list) → back with the reviewed bill → sent; returns the success intent.
     */
    private Intent sendSingle(SendInvoiceNativeActivity screen, String firstName, String email, String billLang) {
        // The next button starts client info for a result; its intent is taken from the shadow's
        // queue and the activity built from it.
        screen.findViewById(R.id.nextButton).performClick();
        Intent toClient = shadowOf(screen).getNextStartedActivityForResult().intent;
        ClientInfoActivity client = Robolectric.buildActivity(ClientInfoActivity.class, toClient).setup().get();
        ((EditText) client.findViewById(R.id.clientFirstNameEditText)).setText(firstName);
        ((EditText) client.findViewById(R.id.clientLastNameEditText)).setText("Test");
        ((EditText) client.findViewById(R.id.clientEmailEditText)).setText(email);
        // Next on client info starts the review screen for a result.
        client.findViewById(R.id.nextButton).performClick();

        Intent toReview = shadowOf(client).getNextStartedActivityForResult().intent;
        BillReviewActivity review = Robolectric.buildActivity(BillReviewActivity.class, toReview).setup().get();
        WebView page = review.findViewById(R.id.reviewBillWebView);
        // The review page is ready once the WebView has been given its HTML.
        TestBackend.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        if (billLang.equals("ar")) {
            // Building the splash screen runs the app's start, and waiting until its database is
            // ready lets the language list load.
            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            TestBackend.waitFor(splash::isDatabaseReady);   // the app's start, which the language list needs
            // The bill-language button on the review screen opens the language picker.
            review.findViewById(R.id.englishBillLangButton).performClick();
            Intent pick = shadowOf(review).getNextStartedActivityForResult().intent;
            LanguageActivity languages = Robolectric.buildActivity(LanguageActivity.class, pick).setup().get();
            ListView list = languages.findViewById(R.id.lvLanguages);
            // The row to click is the language's index in Localization's language list.
            int row = Localization.getInstance().getLanguages().indexOf(billLang);
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            // The picker's result goes back to the review screen, which then asks whether the
            // change applies to this bill only.
            shadowOf(review).receiveResult(pick, shadowOf(languages).getResultCode(), shadowOf(languages).getResultIntent());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);   // this bill only
            // The review HTML is reloaded, with right-to-left direction for Arabic.
            TestBackend.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains("dir='rtl'"));
        }
        // The HTML direction follows the bill language, and the page shows the client's first
        // name.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("dir='" + (billLang.equals("ar") ? "rtl" : "ltr") + "'"));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(firstName));
        // Next on the review screen sets its result: the bill, with its language code in upper
        // case.
        review.findViewById(R.id.nextButton).performClick();
        assertEquals(billLang.toUpperCase(), JsonParser.parseString(shadowOf(review).getResultIntent().getStringExtra("toBeSentBill"))
                .getAsJsonObject().get("BillLangCode").getAsString());

        // Results travel back in reverse order: review to client info, which then finishes and
        // hands its result to the send screen.
        shadowOf(client).receiveResult(toReview, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
        TestBackend.waitFor(client::isFinishing);
        shadowOf(screen).receiveResult(toClient, shadowOf(client).getResultCode(), shadowOf(client).getResultIntent());
        // Handing the result to the send screen makes it send the bill and start the success
        // screen.
        return waitForStart(screen, SuccessActivity.class);
    }

    private static Intent waitForStart(Activity screen, Class<?> target) {
        Intent[] started = new Intent[1];
        // peek reads the next started intent without removing it; the loop ends once that intent
        // targets the given class.
        TestBackend.waitFor(() -> (started[0] = shadowOf(screen).peekNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(target.getName()));
        // Only then is the intent taken off the queue and returned.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void pickCurrency(SendInvoiceNativeActivity screen, String code) {
        screen.findViewById(R.id.currencyButton).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks every row whose text starts with the code and a space, so one code does not match
        // the start of another.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().startsWith(code + " ")) list.performItemClick(null, i, i);
        // Idling runs the dialog handling that the item click posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickLatestDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test with a clear message if no dialog has been shown.
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void settings(String fields) {
        // Writes key and value pairs to the business settings on the registration API.
        call(backend.buiregBase() + "/BusinessSettings/UpdateBusinessSettings", "{UserID:'" + userId + "',AgentID:'" + agentId
                + "',UpdatedFields:[" + fields + "]}");
    }

    private String product(String name, String price, String currency) {
        // Creates a new product (empty product_id) on the collect API and returns the ID the
        // server gave it.
        return call(backend.collectBase() + "/Products/CreateUpdateProduct", "{user_id:'" + userId + "',agent_id:'" + agentId
                + "',product_id:'',UpdatedFields:[{Key:'productNameKey',Value:'" + name + "'},{Key:'productPriceKey',Value:'" + price
                + "'},{Key:'productCurrencyKey',Value:'" + currency + "'}]}").get("product_id").getAsString();
    }

    private static String raw(int id) {
        // Reads a raw resource as UTF-8 text; an IOException becomes an unchecked exception, so
        // callers need no throws clause.
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JSON POST as the app's other screens make it, with the API code the test holds. */
    private static JsonObject call(String url, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            // Sends the AppLicenseCode stored in preferences, or an empty header when none is
            // stored.
            c.setRequestProperty("AppLicenseCode", RuntimeEnvironment.getApplication().getSharedPreferences("collectPreferences", Context.MODE_PRIVATE)
                    .getString("AppLicenseCode", ""));
            // Gson parses the single-quoted test bodies leniently and writes them back out as
            // standard JSON.
            c.getOutputStream().write(JsonParser.parseString(body).toString().getBytes(StandardCharsets.UTF_8));
            JsonObject answer = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
            // Any Response.Code other than 0 fails the test, with the whole answer as the failure
            // message.
            assertEquals(answer.toString(), 0, answer.getAsJsonObject("Response").get("Code").getAsInt());
            return answer;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
