/*
 * Drives the bills page, MainActivity, and the screens it opens under Robolectric against a
 * backend started before each test, with the prefs a signed-in business would hold. Activities are
 * opened through SplashScreenActivity so they get the app's own intent. Page loads and link taps
 * are simulated by calling the WebView client directly, after which the main looper's clock is
 * advanced so fades, dialogs and network callbacks complete. Started screens are read from each
 * activity's shadow queue, and waitStarted parks unrelated starts in the seen list for later
 * waits. Bills are posted straight to the backend, and pages are fetched over HTTP to extract
 * their links.
 */
package tap.gocollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import tap.gocollect.AuthFlow.AccountListActivity;
import tap.gocollect.AuthFlow.LanguageActivity;
import tap.gocollect.AuthFlow.SplashScreenActivity;
import tap.gocollect.AuthFlow.VideoActivity;
import tap.gocollect.Helpers.FirebaseService;

/** The bills page (MainActivity) and the screens it opens, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Started in signIn and stopped in stop; its base URLs address every request, and its delays
     * map slows chosen endpoints.
     */
    private Backend backend;
    private Application app;
    /**
     * The same "collectPreferences" file the app reads; tests write it to set up state and read it
     * to check what the app stored.
     */
    private SharedPreferences prefs;
    /**
     * The UserID the backend returned at login; page URLs and bill requests embed it.
     */
    private String userID;
    /**
     * Started-activity intents that waitStarted drained from a shadow's queue without matching;
     * kept across calls so a later wait for another screen can still find them.
     */
    private final java.util.List<Intent> seen = new java.util.ArrayList<>();
    /**
     * Captured when the test instance is built, before any screen changes the default, so stop can
     * put it back.
     */
    private final java.util.Locale locale = java.util.Locale.getDefault();

    /** A business registered on the backend and signed in, with the prefs the splash and the sign-in store. */
    @Before
    public void signIn() throws Exception {
        // Started before every test and stopped after it in stop.
        backend = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        // Registration has to come first, since the login below uses these same credentials.
        post(backend.buiregBase() + "/Account/CreateAccount", "{'profile_name':'Cafe Test','email':'cafe@shop.example',"
                + "'first_name':'Sara','last_name':'Ali','password':'secret1','mobile_number':'50000001','country_id':'1',"
                + "'business_type':'1','sector_id':'1'}");   // registered without Instagram: no logo of its own
        // The login answer supplies the UserID, AgentID and CurrencyCD that are stored below.
        JsonObject login = post(backend.collectBase() + "/Application/Login", "{'EmailID':'cafe@shop.example','Password':'secret1'}");
        userID = login.get("UserID").getAsString();
        // The bundled raw lang resource is stored as the localisations pref with lang set to en,
        // so the English texts asserted in the tests resolve from it.
        try (InputStream in = app.getResources().openRawResource(R.raw.lang)) {
            // commit rather than apply writes synchronously, so the values are in place before any
            // screen is built.
            prefs.edit().putString("localisations", new String(in.readAllBytes(), StandardCharsets.UTF_8)).putString("lang", "en")
                    .putString("userID", userID).putString("agentID", login.get("AgentID").getAsString())
                    .putString("country", login.get("CurrencyCD").getAsString()).commit();
        }
    }

    @After
    public void stop() {
        backend.stop();
        java.util.Locale.setDefault(locale);   // the screens set the process-wide locale to the app language
    }

    @Test
    public void loadsTheBillsPageOfTheBusinessReadsItsAccountAndRegistersTheDevice() throws Exception {
        // open goes through the splash, so the URL checked is the one the app builds from the
        // stored prefs.
        MainActivity a = open();
        String url = shadowOf(a.webView).getLastLoadedUrl();
        // With no fingerprint set up, the finger parameter is expected empty; only the prefix up
        // to agentID is pinned.
        assertTrue(url, url.startsWith(backend.url() + "/goCollect1.5/myBills110.html?ver=1&finger=&lang=en&userID=" + userID + "&agentID="));
        // Fetches the page itself from the backend to confirm it belongs to the registered
        // business.
        assertTrue(get(url).contains("Cafe Test"));
        // A Robolectric WebView loads nothing, so the started and finished callbacks are fired by
        // hand to trigger the work that follows a page load.
        pageLoads(a);
        // Both arrive asynchronously after the page finishes, so the test polls until the accounts
        // JSON names this email and an image directory is stored.
        until(() -> prefs.getString("accounts", "").contains("cafe@shop.example") && prefs.contains("profileImageDir"));
        assertTrue(new File(prefs.getString("profileImageDir", ""), "profile.jpg").exists());

        // The service is started rather than run; it is executed by hand below, since Robolectric
        // does not run started services.
        Intent service = shadowOf(a).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        // onHandleIntent is called directly, so the token is stored before the assertion.
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().get().onHandleIntent(service);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getString("FCMToken", ""));
        // Cleared so the next assertion proves that onNewToken itself stores a token.
        prefs.edit().remove("FCMToken").commit();
        // The value passed in is "new", yet the test expects the instance ID's token to be stored,
        // the same as the registration service stores.
        Robolectric.buildService(FirebaseService.class).create().get().onNewToken("new");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getString("FCMToken", ""));
    }

    @Test
    public void theDeviceOfABusinessTheServerNoLongerKnowsIsLoggedOut() {
        // A user ID the backend did not issue, so the server's answer about this business fails.
        prefs.edit().putString("userID", "999999").commit();
        MainActivity a = open();
        // The logout follows a server round trip, so the test polls for the finish instead of
        // asserting at once.
        until(a::isFinishing);
        assertEquals(AccountListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.contains("userID"));
    }

    @Test
    public void thePageLinksOpenTheirScreens() throws Exception {
        // loaded drains the missing-info and partnership starts, so each started call below sees
        // only the screen its tap opened.
        MainActivity a = loaded();
        String page = get(shadowOf(a.webView).getLastLoadedUrl());
        // tap returns whether the client overrode the URL; here the settings link must be handled
        // by the app rather than loaded in the WebView.
        assertTrue(tap(a, link(page, "profilelogo.com")));
        assertEquals("en", started(a, MainSettingsActivity.class).getStringExtra("lang"));
        tap(a, link(page, "sendinvoice"));
        assertFalse(started(a, SendInvoiceNativeActivity.class).getBooleanExtra("testInvoice", true));
        tap(a, link(page, "accountinfo.com"));
        // The account-info link opens a chooser; the share intent inside it carries the text,
        // which must end with the download link.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttp://sharelink.example/download"));
        assertTrue(tap(a, link(page, "contactus.com")));
        // The new-user link carries its own lang parameter, which the tap stores as the app
        // language before registration opens.
        tap(a, "http://newuser.com?lang=ar");
        started(a, RegisterActivity.class);
        assertEquals("ar", prefs.getString("lang", ""));
        tap(a, link(page, "changelanguage.com"));
        started(a, LanguageActivity.class);
    }

    @Test
    public void thePageLinksDriveTheLoaderMessagesGroupsAndFingerprint() throws Exception {
        // Fingerprint hardware and an enrolled finger are needed before the finger links below
        // change anything.
        enrolFingerprint();
        // One pending bill, so the grouping dialog below lists a single CREATED entry.
        sendBill("Coffee beans", "12.500");
        MainActivity a = loaded();
        String page = get(shadowOf(a.webView).getLastLoadedUrl());
        tap(a, "http://showloader");
        // 600 ms of looper time lets the loader's fade-in finish before its alpha is checked.
        idle(600);
        assertEquals(1f, a.loadingView.getAlpha(), 0f);
        tap(a, "http://hideloader");
        // 1100 ms lets the fade-out finish in the same way.
        idle(1100);
        assertEquals(0f, a.loadingView.getAlpha(), 0f);
        // The message arrives URL-encoded, as %20 for spaces, and the toast must show it decoded.
        tap(a, "http://showmessage?message=Saved%20for%20later&color=red");
        assertEquals("Saved for later", ShadowToast.getTextOfLatestToast());

        // The grouping link opens a list of bill groups with their counts; choosing a group
        // reloads the page filtered to it.
        tap(a, link(page, "showgrouping"));
        AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
        // The label is the group name with its bill count: one pending bill gives "CREATED (1)".
        assertEquals("CREATED (1)", shadowOf(groups).getItems()[0].toString());
        shadowOf(groups).clickOnItem(0);
        idle(0);
        assertTrue(shadowOf(a.webView).getLastLoadedUrl().contains("&type=CREATED&id=1&userID=" + userID));

        // Turning the fingerprint on stores the pref and tells the page through a javascript: call
        // rather than a reload.
        tap(a, "http://finger.com?finger=1");
        assertTrue(prefs.getBoolean("finger", false));
        assertEquals("javascript:fingerChange('2')", shadowOf(a.webView).getLastLoadedUrl());
        shadowOf(a.webView).pushEntryToHistory(pageUrl("1"));   // a javascript: call leaves the page where it is
        // After the refresh, the page URL is expected to carry finger=2, now that the pref is on.
        a.onRefresh();
        idle(1100);
        assertTrue(shadowOf(a.webView).getLastLoadedUrl().contains("finger=2&"));
        tap(a, "http://finger.com?finger=2");
        // The finger=2 link turns the pref back off.
        assertFalse(prefs.getBoolean("finger", true));
    }

    @Test
    public void logoutAsksThenSignsTheBusinessOut() throws Exception {
        MainActivity a = loaded();
        // The logout link is taken from the served page, so the test uses the address the page
        // really offers.
        String logout = link(get(shadowOf(a.webView).getLastLoadedUrl()), "logout");
        String accounts = prefs.getString("accounts", "");
        // With two stored accounts, the logout link opens the account switcher in logout mode
        // instead of asking.
        prefs.edit().putString("accounts", "[{},{}]").commit();
        tap(a, logout);
        assertTrue(started(a, AccountsActivity.class).getBooleanExtra("logout", false));
        // Restores the single real account, so the second tap takes the confirm-dialog path.
        prefs.edit().putString("accounts", accounts).commit();
        tap(a, logout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to log out?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the positive button's posted work, which clears the userID and finishes the page.
        idle(0);
        assertTrue(a.isFinishing());
        assertFalse(prefs.contains("userID"));
        started(a, AccountListActivity.class);
    }

    @Test
    public void aPendingBillIsRemindedTrackedCancelledDuplicatedAndReported() throws Exception {
        // A 50.000 bill with a discount of 10, so the duplicate check below can read both values
        // back.
        String bill = sendBill("Coffee beans", "50.000", "10");
        MainActivity a = loaded();
        AlertDialog options = billOptions(a, bill);
        // An unpaid bill offers seven actions; the indices chosen below are 0 remind, 3 track, 5
        // duplicate, 6 report and 4 cancel.
        assertEquals(7, shadowOf(options).getItems().length);

        shadowOf(options).clickOnItem(0);
        idle(0);
        // Reminding asks for confirmation first; the toast appears only after the server answers,
        // hence the wait.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> "The reminder has been sent".equals(ShadowToast.getTextOfLatestToast()));

        choose(a, bill, 3);
        Intent track = started(a, TrackinBillActivity.class);
        assertEquals(bill, track.getStringExtra("billID"));
        // The tracking screen is built from the very intent the bills page sent.
        TrackinBillActivity t = Robolectric.buildActivity(TrackinBillActivity.class, track).setup().get();
        ListView history = t.findViewById(R.id.trackingList);
        // Waits for the history list to load with two entries; after the second reminder and a
        // refresh it must grow to three.
        until(() -> history.getAdapter() != null && history.getAdapter().getCount() == 2);
        // Reset so the wait below cannot match the earlier reminder's identical toast.
        ShadowToast.reset();
        // The confirm here is an androidx AlertDialog, not an android.app one, so it is found
        // through ShadowDialog and cast.
        t.findViewById(R.id.nextButton).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> "The reminder has been sent".equals(ShadowToast.getTextOfLatestToast()));
        t.onRefresh();
        until(() -> history.getAdapter().getCount() == 3);
        t.findViewById(R.id.shareLayout).performClick();
        Intent shareTrack = shadowOf(t).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The tracking screen shares the billShareText extra exactly as it received it.
        assertEquals(track.getStringExtra("billShareText"), shareTrack.getStringExtra(Intent.EXTRA_TEXT));

        choose(a, bill, 5);
        // The duplicate screen is started asynchronously, so the test waits rather than reading
        // the queue at once.
        Intent duplicate = waitStarted(a, SendInvoiceNativeActivity.class);
        backend.delays.put("/Products/ListProducts", 1000L);   // the product list answers after the specs
        SendInvoiceNativeActivity copy = Robolectric.buildActivity(SendInvoiceNativeActivity.class, duplicate).setup().get();
        // The copied fields are read only once the items adapter and its currency exist.
        until(() -> copy.itemsAdapter != null && copy.itemsAdapter.currentCurrency != null);
        assertEquals("50.000", ((TextView) copy.findViewById(R.id.amountEditText)).getText().toString());
        // The discount is shown with two decimals: the 10 sent becomes "10.00".
        assertEquals("10.00", ((TextView) copy.findViewById(R.id.discEditText)).getText().toString());
        assertEquals("Coffee beans", ((TextView) copy.findViewById(R.id.descEditText)).getText().toString());

        choose(a, bill, 6);
        // Reporting first shows a reason list; the first reason is picked, and the toast names the
        // created report.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Choose a reason".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(0);
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Your report ("));

        choose(a, bill, 4);
        // Cancelling asks for a reason, then a confirmation.
        reasonThenConfirm("Why do you want to cancel this bill?");
        until(() -> "The bill has been cancelled".equals(ShadowToast.getTextOfLatestToast()));
        // The page is updated through a javascript: call with the bill number, not reloaded.
        assertTrue(shadowOf(a.webView).getLastLoadedUrl().startsWith("javascript:changeToCancel('" + bill + "',"));
        // billOptions fetches the page from pageUrl because the last URL is a javascript: call;
        // the cancelled bill then offers one action.
        assertEquals(1, shadowOf(billOptions(a, bill)).getItems().length);
    }

    @Test
    public void aPaidBillIsSharedGetsAReceiptAndIsRefunded() throws Exception {
        String bill = sendBill("Coffee beans", "12.500");
        // Marked paid on the server before the page is fetched, so the page lists it as paid.
        backend.markPaid(bill);
        MainActivity a = loaded();
        AlertDialog options = billOptions(a, bill);
        // A paid bill offers six actions; the indices chosen below are 0 share, 1 open, 5 receipt
        // and 3 refund.
        assertEquals(6, shadowOf(options).getItems().length);

        shadowOf(options).clickOnItem(0);
        idle(0);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the bill's public link, /b/ followed by the bill number.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + backend.url() + "/b/" + bill));
        choose(a, bill, 1);
        // Opening the bill goes to the same link with merchant=1 appended.
        assertEquals(backend.url() + "/b/" + bill + "?merchant=1", shadowOf(a).getNextStartedActivity().getDataString());

        choose(a, bill, 5);
        until(() -> "The receipt has been sent.".equals(ShadowToast.getTextOfLatestToast()));

        choose(a, bill, 3);
        reasonThenConfirm("Choose a reason");
        until(() -> "The bill has been refunded".equals(ShadowToast.getTextOfLatestToast()));
        // As with cancelling, the refund updates the page through a javascript: call.
        assertTrue(shadowOf(a.webView).getLastLoadedUrl().startsWith("javascript:changeToRefund('" + bill + "',"));
        AlertDialog refunded = billOptions(a, bill);
        // After the refund, two actions remain; index 1 opens the tracking screen.
        assertEquals(2, shadowOf(refunded).getItems().length);
        shadowOf(refunded).clickOnItem(1);
        idle(0);
        started(a, TrackinBillActivity.class);
    }

    @Test
    public void aFailedBillRequestShowsTheServersMessage() throws Exception {
        String bill = sendBill("Coffee beans", "12.500");
        MainActivity a = loaded();
        // The link is captured while the bill is still pending, so the tap below offers a reminder
        // that the server will then reject.
        String pendingLink = link(get(shadowOf(a.webView).getLastLoadedUrl()), "http://wwww." + bill + "##");
        // Paid on the server only after the page was read.
        backend.markPaid(bill);
        tap(a, pendingLink);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The toast must show the text the server returned for the rejected request.
        until(() -> "Only an unpaid bill can be reminded".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void landscapeShowsTheBalanceWithItsChartAndLegend() throws Exception {
        // One paid bill of 12.500 and one pending bill of 3.000 give the chart two data sets.
        String bill = sendBill("Coffee beans", "12.500");
        backend.markPaid(bill);
        sendBill("Tea", "3.000");
        // The controller is kept so the configuration can be changed later.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, fromLauncher()).setup();
        MainActivity a = c.get();
        pageLoads(a);
        // Waits until the stored account data, containing ADMIN, is there before rotating.
        until(() -> prefs.getString("accounts", "").contains("ADMIN"));
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        backend.delays.put("GetBusinessAccountBalance", 1500L);   // the chart comes before the balance
        c.configurationChange(land);
        until(() -> a.findViewById(R.id.balanceChangeDataButton).isEnabled());
        a.findViewById(R.id.balanceChangeDataButton).performClick();   // nothing to change to yet
        // The header first shows the paid total, 12.500 from the coffee bill.
        until(() -> a.balanceHeaderTextView.getText().toString().startsWith("Paid - 12.500"));
        assertEquals(android.view.View.VISIBLE, a.balanceLayout.getVisibility());
        ListView legend = a.findViewById(R.id.balanceEnglishCheckMarkTableView);
        assertEquals(4, legend.getAdapter().getCount());
        until(() -> a.findViewById(R.id.balancePieChart).getAlpha() == 1f);
        assertEquals(1f, a.findViewById(R.id.pieChartImageView).getAlpha(), 0f);
        TextView first = legend.getAdapter().getView(0, null, legend).findViewById(R.id.balanceCellTextView);
        // The first legend row reads "Delivered".
        assertEquals("Delivered", first.getText().toString());
        // The button is disabled while data is switched, so the test waits for it before pressing
        // it again.
        until(() -> a.findViewById(R.id.balanceChangeDataButton).isEnabled());
        a.findViewById(R.id.balanceChangeDataButton).performClick();
        // The second press switches the header to the pending total, 3.000 from the tea bill.
        assertTrue(a.balanceHeaderTextView.getText().toString().startsWith("Pending - 3.000"));

        Configuration port = new Configuration(land);
        port.orientation = Configuration.ORIENTATION_PORTRAIT;
        c.configurationChange(port);
        // Back in portrait, the balance panel is hidden.
        assertEquals(android.view.View.GONE, a.balanceLayout.getVisibility());
    }

    @Test
    public void theFingerprintLockOpensThePageOrLogsOut() {
        enrolFingerprint();
        // With the pref on, opening the page sends finger=2 and starts the lock screen.
        prefs.edit().putBoolean("finger", true).commit();
        MainActivity a = open();
        assertTrue(shadowOf(a.webView).getLastLoadedUrl().contains("finger=2&"));
        Intent lock = started(a, FingerPrintActivity.class);
        FingerPrintActivity f = Robolectric.buildActivity(FingerPrintActivity.class, lock).setup().get();
        // A successful fingerprint finishes the lock screen with RESULT_OK.
        fingerprints().authenticationSucceeds();
        assertTrue(f.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        // receiveResult delivers the lock's result to the bills page; RESULT_OK leaves it open.
        shadowOf(a).receiveResult(lock, Activity.RESULT_OK, shadowOf(f).getResultIntent());
        assertFalse(a.isFinishing());

        // A second lock screen covers the other path: its log-out button returns RESULT_CANCELED,
        // which makes the bills page sign out and finish.
        FingerPrintActivity g = Robolectric.buildActivity(FingerPrintActivity.class, lock).setup().get();
        g.findViewById(R.id.fingerPrintLogOutButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(g).getResultCode());
        shadowOf(a).receiveResult(lock, Activity.RESULT_CANCELED, shadowOf(g).getResultIntent());
        assertTrue(a.isFinishing());
        assertFalse(prefs.contains("userID"));
    }

    @Test
    public void afterTheOverviewTheBankPartnerAndTheMissingBankInfoAreShown() {
        MainActivity a = open();
        pageLoads(a);
        Intent popup = waitStarted(a, PartnershipPopupActivity.class);
        // The partnership popup's JSON_DATA extra is expected to mention BANK.
        assertTrue(popup.getStringExtra("JSON_DATA").contains("BANK"));
        Intent missing = waitStarted(a, MissingInfoActivity.class);
        // The missing-info screen is flagged as missing bank information, and its text and button
        // follow from that flag.
        assertTrue(missing.getBooleanExtra("missingBankInfo", false));
        MissingInfoActivity m = Robolectric.buildActivity(MissingInfoActivity.class, missing).setup().get();
        assertEquals("Add your bank details to receive your payments.",
                ((TextView) m.findViewById(R.id.missingInfoTextView)).getText().toString());
        m.findViewById(R.id.missingInfoCompleteButton).performClick();
        // Completing opens settings at the bank section through the missingSectionKey extra.
        assertEquals("bankSettingsSectionKey", started(m, MainSettingsActivity.class).getStringExtra("missingSectionKey"));
    }

    @Test
    public void theAnnouncementIsSharedAsAnImage() throws Exception {
        MainActivity a = loaded();
        // Granted before the tap, so the image share can write its picture.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(a, link(get(shadowOf(a.webView).getLastLoadedUrl()), "announcegocollect.com"));
        Intent announce = started(a, AnnounceActivity.class);
        AnnounceActivity s = Robolectric.buildActivity(AnnounceActivity.class, announce).setup().get();
        // The announcement fades in; sharing is tried only once it is fully shown.
        until(() -> s.findViewById(R.id.announcementView).getAlpha() == 1f);
        s.findViewById(R.id.announceShare).performClick();
        Intent share = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The image is shared as a PNG stream, and the caption goes to the clipboard, as the toast
        // says.
        assertEquals("The caption is copied. Paste it when you post the picture.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAConnectionTheNoInternetScreenShowsUntilItIsBack() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Remembered so the connection can be restored later in the test.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        MainActivity a = open();
        // The connection is dropped only after the page opened, so the next page load finds it
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        pageLoads(a);
        // After the offline screen, the remaining queued starts are drained so later checks see
        // only new starts.
        Intent offline = started(a, NoInternetActivity.class);
        while (shadowOf(a).getNextStartedActivity() != null) ;
        assertEquals("en", offline.getStringExtra("lang"));
        NoInternetActivity n = Robolectric.buildActivity(NoInternetActivity.class, offline).setup().get();
        n.findViewById(R.id.noInternetRetryButton).performClick();
        // A retry while still offline keeps the screen open; once the network is back, a retry
        // finishes it.
        assertFalse(n.isFinishing());
        shadowOf(cm).setActiveNetworkInfo(online);
        n.findViewById(R.id.noInternetRetryButton).performClick();
        assertTrue(n.isFinishing());

        // The page loads again while online, then the connection drops just before the about tap.
        pageLoads(a);
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(a, "http://aboutabout");
        // Offline, the about link shows this toast instead of opening its screen.
        assertEquals("No internet connection. Please check your connection and try again.", ShadowToast.getTextOfLatestToast());
        // The overview's missing-info screen may still arrive; the about screen must not.
        for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; )
            assertNotEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void shakingOnTheBillsPageSendsAnInvoice() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, fromLauncher()).setup();
        MainActivity a = c.get();
        pageLoads(a);
        // Both screens the overview starts are consumed first, so the shake's start is the next
        // one in the queue.
        waitStarted(a, MissingInfoActivity.class);
        waitStarted(a, PartnershipPopupActivity.class);
        a.hearShake();
        assertFalse(started(a, SendInvoiceNativeActivity.class).getBooleanExtra("testInvoice", true));
        // Once the page is paused, a shake starts nothing.
        c.pause();
        a.hearShake();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aboutShowsTheAppAndPlaysItsVideo() throws Exception {
        MainActivity a = open();
        tap(a, link(get(shadowOf(a.webView).getLastLoadedUrl()), "aboutabout"));
        ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class, started(a, AboutActivity.class)).setup();
        AboutActivity about = c.get();
        assertTrue(((TextView) about.findViewById(R.id.aboutText)).getText().toString().startsWith("Send bills to your customers"));
        // The version text is expected exactly, "Version 1.6.6".
        assertEquals("Version 1.6.6", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
        about.findViewById(R.id.playBut).performClick();
        idle(0);   // ButterKnife's debounced click takes the next click again once the looper runs
        started(about, VideoActivity.class);
        // Runs the about screen through pause, stop and destroy, so its teardown also runs with
        // the video started.
        c.pause().stop().destroy();
    }

    @Test
    public void theShakePageLoadsAndPlaysItsSound() throws Exception {
        // Robolectric's MediaPlayer needs media info for each source; every source gets a duration
        // of 1000 ms and no preparation delay, so it can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = new Intent(app, ShakingActivity.class).putExtra("lang", "en").putExtra("userID", userID).putExtra("agentID", "1");
        ShakingActivity s = Robolectric.buildActivity(ShakingActivity.class, intent).setup().get();
        String page = shadowOf(s.webView).getLastLoadedUrl();
        // The shake page's address starts with the backend URL, followed by
        // goCollect1.3/shake.html?x=.
        assertTrue(page.startsWith(backend.url() + "/goCollect1.3/shake.html?x="));
        // The playsound link must be handled by the app, and it starts the intro sound.
        assertTrue(shadowOf(s.webView).getWebViewClient().shouldOverrideUrlLoading(s.webView, link(get(page), "playsound")));
        assertTrue(s.mpintro.isPlaying());
    }

    // ---------------------------------------------------------------- helpers

    /** Opened as the app opens it for a signed-in business: from the launcher. */
    private MainActivity open() {
        // Built from the splash's own intent, so MainActivity gets the extras the app gives it.
        return Robolectric.buildActivity(MainActivity.class, fromLauncher()).setup().get();
    }

    private Intent fromLauncher() {
        // The splash decides where a signed-in business goes; the MainActivity intent it starts is
        // reused.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        return waitStarted(splash, MainActivity.class);
    }

    /** Opened, with the bills page loaded as the WebView reports it and the checks after it done. */
    private MainActivity loaded() {
        // Neither popup is asserted here; they are only consumed, so tests that start screens do
        // not see them first.
        MainActivity a = open();
        pageLoads(a);
        waitStarted(a, MissingInfoActivity.class);
        waitStarted(a, PartnershipPopupActivity.class);
        return a;
    }

    private static void pageLoads(MainActivity a) {
        // Fires the callbacks a real WebView would send for the last URL, then gives the looper
        // 1100 ms for the fades and requests they set off.
        String url = shadowOf(a.webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        client.onPageStarted(a.webView, url, null);
        client.onPageFinished(a.webView, url);
        idle(1100);
    }

    @SuppressWarnings("deprecation")
    private static boolean tap(MainActivity a, String url) {
        boolean handled = shadowOf(a.webView).getWebViewClient().shouldOverrideUrlLoading(a.webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private AlertDialog billOptions(MainActivity a, String bill) throws Exception {
        tap(a, link(get(shadowOf(a.webView).getLastLoadedUrl().startsWith("javascript") ? pageUrl("") : shadowOf(a.webView).getLastLoadedUrl()),
                "http://wwww." + bill + "##"));
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's title must be the bill number, which shows it belongs to this bill.
        assertEquals(bill, shadowOf(options).getTitle().toString());
        return options;
    }

    private void choose(MainActivity a, String bill, int option) throws Exception {
        // Option numbers are positions in the bill's action list, so they differ between pending
        // and paid bills; idle(0) runs the click's posted work.
        shadowOf(billOptions(a, bill)).clickOnItem(option);
        idle(0);
    }

    /**
     * Builds the exact page URL for a given finger value, with the agentID and country stored at
     * sign-in.
     */
    private String pageUrl(String finger) {
        return backend.url() + "/goCollect1.5/myBills110.html?ver=1&finger=" + finger + "&lang=en&userID=" + userID + "&agentID=" + prefs.getString("agentID", "")
                + "&country=" + prefs.getString("country", "");
    }

    /**
     * Waits for the reason dialog by its title, picks the first reason, then presses the positive
     * button of the dialog that follows.
     */
    private static void reasonThenConfirm(String title) {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /**
     * Strict: the very next started activity must be of the given class; a different start fails
     * the test.
     */
    private static Intent started(Activity a, Class<?> screen) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** A screen of that class started by the activity, once its asynchronous work has started it; other starts are kept. */
    private Intent waitStarted(Activity a, Class<?> screen) {
        // A one-element array, so the lambda can record the match.
        Intent[] found = new Intent[1];
        until(() -> {
            // Each poll moves every newly queued start into seen, so none is lost while waiting.
            for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; ) seen.add(next);
            for (Intent i : seen)
                if (found[0] == null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            return found[0] != null;
        });
        // Only the matched intent is removed; the other starts stay for later waits.
        seen.remove(found[0]);
        return found[0];
    }

    /** Runs the main looper, its clock going on, until the condition holds (10 s at most). */
    private static void until(java.util.function.BooleanSupplier condition) {
        // Each poll first advances the looper clock by 50 ms, so timed posts and animations
        // progress while the test thread waits.
        TestBackend.waitFor(() -> {
            idle(50);
            return condition.getAsBoolean();
        });
    }

    private static void idle(long millis) {
        // Runs every main-looper task due within that span of Robolectric's clock, moving the
        // clock on by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ShadowFingerprintManager fingerprints() {
        // The shadow of the application's FingerprintManager, used both to enrol fingers and to
        // fire authentication.
        return Shadow.extract(app.getSystemService(FingerprintManager.class));
    }

    private void enrolFingerprint() {
        // Sets the system feature, hardware detection and one enrolled finger, so the device looks
        // fingerprint-capable.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
    }

    private String sendBill(String description, String amount) throws Exception {
        // A bill without a discount sends "0".
        return sendBill(description, amount, "0");
    }

    private String sendBill(String description, String amount, String discount) throws Exception {
        // Posts straight to the backend as this business's agent; the single-quoted JSON is
        // accepted by JsonParser and sent as standard JSON by post.
        JsonObject sent = post(backend.collectBase() + "/Bills/SendBill", "{'UserID':'" + userID + "','AgentID':'" + prefs.getString("agentID", "")
                + "','Amount':'" + amount + "','Discount':'" + discount + "','Description':'" + description + "','FirstName':'Omar','PhoneNumber':'50000002'}");
        // The invoice number is the bill's ID, which bill links, dialog titles and share links
        // contain.
        return sent.get("InvoiceNo").getAsString();
    }

    /** The first link of the page whose address contains the text. */
    private static String link(String html, String contains) {
        // Matches only single-quoted href attributes of a tags, in page order.
        Matcher m = Pattern.compile("<a [^>]*href='([^']*)'").matcher(html);
        while (m.find()) {
            // Undoes the &amp; and &#39; escapes so the URL is what a link click would pass:
            // ?a=1&amp;b=2 becomes ?a=1&b=2.
            String href = m.group(1).replace("&amp;", "&").replace("&#39;", "'");
            if (href.contains(contains)) return href;
        }
        // Fails the test when no link on the page matches.
        throw new AssertionError("no link with " + contains);
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A plain GET whose whole body is read as UTF-8.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JsonObject post(String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Enabling output turns the request into a POST carrying the JSON body.
        c.setDoOutput(true);
        c.getOutputStream().write(JsonParser.parseString(json).toString().getBytes(StandardCharsets.UTF_8));
        // The response must be a JSON object, or getAsJsonObject throws.
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
