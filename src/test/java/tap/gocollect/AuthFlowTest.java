/*
 * Robolectric tests that drive the app from the launcher through the welcome pages, phone sign-up,
 * SMS code, business choice and sign-in, with a backend started and stopped around each test.
 * Screens are built by hand from the intents the app records: started() drains the shadow
 * application's queue into a local list, and next() removes the first matching intent, waiting
 * through until(), which advances the main looper clock so delayed work runs. Helpers create
 * businesses on the backend over HTTP, deliver SMS broadcasts as PDUs, and read a business's
 * device data out of the backend by reflection.
 */
package tap.gocollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import tap.gocollect.AuthFlow.AccountListActivity;
import tap.gocollect.AuthFlow.CountryCodesActivity;
import tap.gocollect.AuthFlow.LanguageActivity;
import tap.gocollect.AuthFlow.LoadingActivity;
import tap.gocollect.AuthFlow.NewLoginActivity;
import tap.gocollect.AuthFlow.SignUpPhoneActivity;
import tap.gocollect.AuthFlow.SplashScreenActivity;
import tap.gocollect.AuthFlow.VideoActivity;
import tap.gocollect.AuthFlow.WelcomeActivity;
import tap.gocollect.FrameWork.Localization.Localization;
import tap.gocollect.Helpers.D;
import tap.gocollect.Helpers.L;
import tap.gocollect.Network.CountryManager;
import tap.gocollect.Types.Country;

/** Start and sign-in from the launcher, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class AuthFlowTest {

    Application app;
    Backend backend;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh backend for each test.
        backend = TestBackend.start();
        prefs = app.getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        // Grants SMS read and receive permissions before any screen checks for them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    // The launcher fetches the API code, stores the texts, reads Remote Config, loads the
    // countries and sends a new user to the welcome pages.
    @Test
    public void launcherPreparesTheAppAndWelcomesANewUser() {
        // Removing the license code and emptying the shared country list make the launcher fetch
        // both again.
        prefs.edit().remove("AppLicenseCode").commit();
        CountryManager.getInstance().countries().clear();
        launch(null);
        next(WelcomeActivity.class);
        assertFalse(prefs.getString("AppLicenseCode", "").isEmpty());
        // The backend's two bases end up in preferences under these two keys.
        assertEquals(backend.collectBase(), prefs.getString("goCollectBaseUrl", ""));
        assertEquals(backend.buiregBase(), prefs.getString("goCollectBuiregBaseUrl", ""));
        // L.Start_Paying resolves through the texts the launcher stored.
        assertEquals("Start", L.Start_Paying.toString());
        // The countries arrive asynchronously, possibly after routing, so the test waits for them.
        until(() -> !CountryManager.getInstance().countries().isEmpty());
        // A language without texts gives the missing-text placeholder.
        Localization.getInstance().setLocaleFromString("fr");
        assertEquals("TEXT IS MISSING", Localization.getInstance().getLocalizedStringForKey("retry"));
        // Localization is shared across tests, so the locale is set back to English.
        Localization.getInstance().setLocaleFromString("en");
    }

    @Test
    public void launcherRoutesAKnownMobileToItsBusinessesAndASignedInUserHome() {
        // A stored mobile and country without a userID: a known mobile that has not signed in.
        prefs.edit().putString("lang", "en").putString("user_mobile", "50000001").putString("user_country", "132").commit();
        SplashScreenActivity splash = launch(null);
        next(AccountListActivity.class);
        assertTrue(splash.isFinishing());   // back does not return to the launcher
        // Adding userID and agentID turns the same launch into a signed-in start.
        prefs.edit().putString("userID", "1001").putString("agentID", "5001").commit();
        launch(null);
        next(MainActivity.class);
    }

    @Test
    public void deepLinksAndPushesReachTheirScreens() {
        prefs.edit().putString("lang", "en").putString("userID", "1001").putString("agentID", "5001").commit();
        // A token the backend makes for user 1001 and agent 5001; the launcher resolves it over
        // the network.
        String token = backend.deepLinkToken("1001", "5001", 1, null);
        launch(view("https://backend.example/userID/" + token));
        // The screen named by the token reaches MainActivity as the screenName extra.
        assertEquals("bankInfo", next(MainActivity.class).getStringExtra("screenName"));

        // The query parameters are joined with && here, and the notification extras ride on this
        // launch.
        launch(view("https://backend.example/open?userID=1001&&agentID=5001&&screenName=busInfo")
                .putExtra("notification", true).putExtra("notify_screen", 3));
        next(MainActivity.class);
        // A known screen name is stored as a boolean flag under its own key.
        assertTrue(prefs.getBoolean("busInfo", false));
        launch(view("https://backend.example/open?userID=1001&&agentID=5001&&screenName=profile"));   // a name the app has no screen for
        next(MainActivity.class);
        // An unknown screen name writes no flag.
        assertFalse(prefs.contains("profile"));
        launch(view("https://backend.example/open?screenName=busInfo"));   // no user in the link: ignored
        next(MainActivity.class);
        // The push extras from the second link were stored in the default SharedPreferences, not
        // in collectPreferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notify_push", false));
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("notify_screen", 0));

        // With no userID and a temp_mobile set, a code link sends the code to the phone sign-up
        // step as sms_code.
        prefs.edit().remove("userID").putString("temp_mobile", "50000002").commit();
        launch(view("https://backend.example/code/123456"));
        assertEquals("123456", next(SignUpPhoneActivity.class).getStringExtra("sms_code"));

        // The server cannot be reached for a link: the launcher still goes home.
        prefs.edit().putString("userID", "1001").commit();
        launch(view("https://backend.example/userID/" + token));
        // Stopped right after launch, before routing, so the token lookup cannot reach the server.
        backend.stop();
        next(MainActivity.class);
    }

    // The welcome pages and dots, the intro video, the language picker and Start.
    @Test
    public void welcomePagesPlayTheVideoChangeTheLanguageAndStartSignUp() {
        launch(null);
        WelcomeActivity welcome = open(WelcomeActivity.class, next(WelcomeActivity.class));
        ViewPager pages = welcome.findViewById(R.id.vpWelcomeScreens);
        // Six welcome pages; tapping the fourth dot selects page index 3 and makes that dot fully
        // opaque.
        assertEquals(6, pages.getAdapter().getCount());
        click(welcome.findViewById(R.id.iv_page4));
        assertEquals(3, pages.getCurrentItem());
        assertEquals(1f, welcome.findViewById(R.id.iv_page4).getAlpha(), 0f);
        // Back to the first page, where the play button is looked up.
        click(welcome.findViewById(R.id.iv_page1));

        click(pages.findViewById(R.id.bPlay));
        VideoActivity video = open(VideoActivity.class, next(VideoActivity.class));
        // The English video path, because the language is still en at this point.
        assertEquals(D.video_url_en, shadowOf((VideoView) video.findViewById(R.id.videoView)).getVideoPath());

        click(welcome.findViewById(R.id.languagePanel));
        Intent pick = next(LanguageActivity.class);
        LanguageActivity languages = open(LanguageActivity.class, pick);
        ListView list = languages.findViewById(R.id.lvLanguages);
        // The row position comes from Localization's language list, so the test does not depend on
        // the list order.
        int arabic = Localization.getInstance().getLanguages().indexOf("ar");
        list.performItemClick(list.getAdapter().getView(arabic, null, list), arabic, arabic);
        assertEquals(Activity.RESULT_OK, shadowOf(languages).getResultCode());
        // The picker's result is handed to the welcome screen by hand, because these activities
        // were built separately.
        shadowOf(welcome).receiveResult(pick, Activity.RESULT_OK, shadowOf(languages).getResultIntent());
        assertEquals("ar", prefs.getString("lang", ""));
        assertTrue(Localization.getInstance().isRTL());
        assertEquals("ابدأ", ((TextView) welcome.findViewById(R.id.tvStart)).getText().toString());
        // Resets the shared locale for the later steps and tests.
        Localization.getInstance().setLocaleFromString("en");

        View start = welcome.findViewById(R.id.bStart);
        // Start is pressed with a raw down and up touch pair at (1,1), which goes through the
        // view's touch handling.
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        next(SignUpPhoneActivity.class);
    }

    // The phone number with a picked country code, the SMS code, and the linked businesses.
    @Test
    public void signUpByPhoneReachesTheLinkedBusinesses() throws Exception {
        // Two businesses on the same mobile, with country id 208.
        account("Alpha Cafe", "alpha@shop.example", "secret1", "50000003", "208");
        account("Beta Store", "beta@shop.example", "secret2", "50000003", "208");
        SignUpPhoneActivity signUp = signUp();
        click(signUp.findViewById(R.id.tvCountryCode));
        Intent pick = next(CountryCodesActivity.class);
        CountryCodesActivity codes = open(CountryCodesActivity.class, pick);
        ListView list = codes.findViewById(R.id.lvCountryCodes);
        // The country list loads asynchronously; more than one entry means it has arrived.
        until(() -> list.getAdapter().getCount() > 1);
        int saudi = 0;
        while (!((Country) list.getAdapter().getItem(saudi)).getCountry_code().equals("SA")) saudi++;
        list.performItemClick(null, saudi, saudi);
        assertTrue(codes.isFinishing());
        shadowOf(signUp).receiveResult(pick, Activity.RESULT_OK, shadowOf(codes).getResultIntent());
        // The picked country's dial code replaces the earlier one in the code field.
        assertEquals("+966", ((TextView) signUp.findViewById(R.id.tvCountryCode)).getText().toString());

        // Fixes the code the backend sends next.
        backend.nextSmsCode = "012345";
        ((EditText) signUp.findViewById(R.id.etPhoneNumber)).setText("50000003");
        click(signUp.findViewById(R.id.buttonNext));
        // Waits until the backend has issued a code for this number and the code step's field
        // exists.
        until(() -> backend.smsCode("50000003") != null && signUp.findViewById(R.id.etConfirmCode) != null);
        // The SMS arrives, and the catcher fills in the code and sends it.
        String code = backend.smsCode("50000003");
        sms("Hello");   // another SMS first: ignored
        sms("Your code: https://sms.example/code/" + code);
        idle();
        // The received code is now in the field and was submitted, which opened the business list.
        assertEquals(code, ((EditText) signUp.findViewById(R.id.etConfirmCode)).getText().toString());
        Intent businesses = next(AccountListActivity.class);
        // needRegister is false because businesses exist for this mobile.
        assertFalse(businesses.getBooleanExtra("needRegister", false));
        assertEquals("50000003", prefs.getString("user_mobile", ""));
        // The mobile and the picked country's id are stored for later launches.
        assertEquals("208", prefs.getString("user_country", ""));
    }

    /** An SMS arrives as the system broadcasts it. */
    void sms(String text) {
        byte[] body = SmsMessage.getSmsPdu(1, SmsManager.STATUS_ON_ICC_READ, null, "+96550000000",
                text, System.currentTimeMillis()).encodedMessage;
        byte[] pdu = new byte[body.length + 1];   // led by an empty service-centre address
        // Copying from index 1 leaves byte 0 at zero, the length of that empty address.
        System.arraycopy(body, 0, pdu, 1, body.length);
        // Broadcast as a single PDU in 3gpp format under the standard received-SMS action, the
        // extras a receiver decodes with SmsMessage.createFromPdu.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
    }

    @Test
    public void aWrongSmsCodeIsRefusedAndAMobileWithoutBusinessesRegisters() {
        SignUpPhoneActivity signUp = signUp();
        // Returns a code that differs from the one the backend sent, whichever it was: 000000, or
        // 111111 when 000000 was the real code.
        enterCode(signUp, "50000004", backend -> "000000".equals(backend.smsCode("50000004")) ? "111111" : "000000");
        until(() -> "The activation code is not correct".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code starts no screen.
        assertTrue(started().isEmpty());

        ((EditText) signUp.findViewById(R.id.etConfirmCode)).setText(backend.smsCode("50000004"));
        click(signUp.findViewById(R.id.buttonNext));
        Intent register = next(AccountListActivity.class);
        // needRegister is true because this mobile has no businesses.
        assertTrue(register.getBooleanExtra("needRegister", false));
        open(AccountListActivity.class, register);
        // The business list in register mode moves straight on to RegisterActivity.
        next(RegisterActivity.class);
        idle();
        // Nothing besides RegisterActivity was started.
        assertTrue(started().isEmpty());
    }

    // Pick a business and sign in; the device is registered.
    @Test
    public void pickABusinessAndSignIn() throws Exception {
        account("Alpha Cafe", "alpha@shop.example", "secret1", "50000005", "132");
        // Only the second business's user id is kept, since row 1 is the one picked.
        String userId = account("Beta Store", "beta@shop.example", "secret2", "50000005", "132");
        prefs.edit().putString("lang", "en").putString("user_mobile", "50000005").putString("user_country", "132").commit();
        launch(null);
        AccountListActivity accounts = open(AccountListActivity.class, next(AccountListActivity.class));
        ListView list = accounts.findViewById(R.id.accountsList);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Row 1 opens the login screen, which shows that business's profile name and hides the
        // email field.
        list.performItemClick(null, 1, 1);
        NewLoginActivity login = open(NewLoginActivity.class, next(NewLoginActivity.class));
        assertEquals("Beta Store", ((TextView) login.findViewById(R.id.profileName)).getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.emailField).getVisibility());

        // The adapter name set here is what the backend is checked for as the device Name at the
        // end.
        android.bluetooth.BluetoothAdapter.getDefaultAdapter().setName("Test phone");
        ((EditText) login.findViewById(R.id.passwordField)).setText("secret2");
        click(login.findViewById(R.id.signIn));
        next(MainActivity.class);
        assertEquals(userId, prefs.getString("userID", ""));
        assertFalse(prefs.getString("agentID", "").isEmpty());
        assertEquals("KWD", prefs.getString("country", ""));
        // Device registration completes asynchronously after sign-in, so its Name is polled.
        until(() -> "Test phone".equals(device(userId).get("Name")));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        account("Gamma Shop", "gamma@shop.example", "secret3", "50000006", "132");
        // This mobile has one business, so the code step leads straight to the login screen.
        NewLoginActivity login = login("50000006");
        ((EditText) login.findViewById(R.id.passwordField)).setText("wrong");
        click(login.findViewById(R.id.signIn));
        // The refusal shows as a toast; no screen starts and userID stays empty.
        until(() -> "Incorrect email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(started().isEmpty());
        assertEquals("", prefs.getString("userID", ""));
    }

    // Forgotten password, from the login screen with the business email.
    @Test
    public void forgottenPasswordAsksTheServerForAReset() throws Exception {
        account("Delta Shop", "delta@shop.example", "secret4", "50000007", "132");
        NewLoginActivity login = login("50000007");
        click(login.findViewById(R.id.forgotPassword));
        Intent forget = next(ForgetPasswordActivity.class);
        // The forgot link passes the business email as user_email, and the reset form is prefilled
        // with it.
        assertEquals("delta@shop.example", forget.getStringExtra("user_email"));
        ForgetPasswordActivity screen = open(ForgetPasswordActivity.class, forget);
        assertEquals("delta@shop.example", ((EditText) screen.findViewById(R.id.emailField)).getText().toString());
        click(screen.findViewById(R.id.sendButton));
        // The screen finishes once the server has accepted the reset request.
        until(screen::isFinishing);
    }

    // The loading screen is shown while a screen waits for the server and hidden on its reply.
    @Test
    public void theLoadingScreenShowsAndHides() throws Exception {
        account("Epsilon", "epsilon@shop.example", "secret5", "50000008", "132");
        NewLoginActivity login = login("50000008");
        click(login.findViewById(R.id.forgotPassword));
        ForgetPasswordActivity screen = open(ForgetPasswordActivity.class, next(ForgetPasswordActivity.class));
        // performClick without idle, so the LoadingActivity start is caught before the reply is
        // handled.
        screen.findViewById(R.id.sendButton).performClick();
        LoadingActivity loading = open(LoadingActivity.class, next(LoadingActivity.class));
        // The shown loading screen is listed in LoadingActivity.selfs.
        assertTrue(LoadingActivity.selfs.contains(loading));
        // The loading screen finishes once the reply has been handled.
        until(loading::isFinishing);
    }

    // ---------------------------------------------------------------- shared steps

    interface Code {
        /**
         * Picks the code to type, given the backend and the codes it has issued.
         */
        String of(Backend backend);
    }

    /** The launcher, run until it has routed. */
    SplashScreenActivity launch(Intent intent) {
        // setClass aims a view intent at the launcher; a null intent builds the launcher with its
        // default intent.
        if (intent != null) intent.setClass(app, SplashScreenActivity.class);
        // setup runs create, start and resume, so the launcher's routing begins here.
        return Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
    }

    static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Screens started and not yet taken by next(). */
    final List<Intent> started = new ArrayList<>();

    /** The first screen of that class started and not yet taken. */
    Intent next(Class<?> screen) {
        // A one-element array lets the lambda pass the found intent out.
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent i : started())
                if (i.getComponent().getClassName().equals(screen.getName())) return started.remove(found[0] = i);
            return false;
        });
        return found[0];
    }

    List<Intent> started() {
        // getNextStartedActivity hands back the latest intent first, so inserting each one at the
        // old size restores start order: if A then B started, B goes in first and A lands before
        // it.
        int oldest = started.size();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(oldest, i);
        return started;
    }

    SignUpPhoneActivity signUp() {
        // Goes as far as the welcome pages through the launcher, then opens the phone sign-up
        // screen directly.
        launch(null);
        next(WelcomeActivity.class);
        return open(SignUpPhoneActivity.class, new Intent(app, SignUpPhoneActivity.class));
    }

    /** Sends the mobile from the phone step and types the code the server made into the code step. */
    void enterCode(SignUpPhoneActivity signUp, String mobile, Code code) {
        ((EditText) signUp.findViewById(R.id.etPhoneNumber)).setText(mobile);
        click(signUp.findViewById(R.id.buttonNext));
        // Waits for the server's code and for the code step's field.
        until(() -> backend.smsCode(mobile) != null && signUp.findViewById(R.id.etConfirmCode) != null);
        ((EditText) signUp.findViewById(R.id.etConfirmCode)).setText(code.of(backend));
        click(signUp.findViewById(R.id.buttonNext));
    }

    /** The login screen for the one business of this mobile, as the code step opens it. */
    NewLoginActivity login(String mobile) {
        SignUpPhoneActivity signUp = signUp();
        // Types the code the backend actually sent.
        enterCode(signUp, mobile, backend -> backend.smsCode(mobile));
        return open(NewLoginActivity.class, next(NewLoginActivity.class));
    }

    /** Creates a business on the server, as registration does; returns its user id. */
    String account(String name, String email, String password, String mobile, String countryId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.buiregBase() + "/Account/CreateAccount").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Spaces in the name become +, the form encoding of a space; the other fields are sent
            // unencoded, so they must not contain & or =.
            out.write(("profile_name=" + name.replace(' ', '+') + "&email=" + email + "&first_name=Sam&password=" + password
                    + "&mobile_number=" + mobile + "&country_id=" + countryId).getBytes(StandardCharsets.UTF_8));
        }
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Pulls tap_account_id out of the JSON text with a regex; if the key is absent, replaceAll
        // returns the whole body unchanged.
        return body.replaceAll("(?s).*\"tap_account_id\"\\s*:\\s*\"([^\"]*)\".*", "$1");
    }

    /** The device data the server holds for a business. */
    Map<?, ?> device(String userId) {
        try {
            // Reads Backend's private accounts list and each entry's userId and device fields by
            // name; renaming any of them makes this helper throw IllegalStateException.
            Field accounts = Backend.class.getDeclaredField("accounts");
            accounts.setAccessible(true);
            for (Object a : (List<?>) accounts.get(backend)) {
                Field id = a.getClass().getDeclaredField("userId"), device = a.getClass().getDeclaredField("device");
                id.setAccessible(true);
                device.setAccessible(true);
                if (userId.equals(id.get(a))) return (Map<?, ?>) device.get(a);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // An unknown user yields an empty map, so get("Name") returns null and the polling in
        // pickABusinessAndSignIn keeps waiting.
        return Map.of();
    }

    static void click(View view) {
        view.performClick();
        // Drains the main looper so the work the click posted runs before the caller continues.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Like TestBackend.waitFor, but lets the screens' delayed steps (the launcher's 1.3 s and 1 s) run too. */
    static void until(BooleanSupplier condition) {
        // Checks once before polling, so a condition that already holds returns without advancing
        // the clock.
        if (condition.getAsBoolean()) return;
        TestBackend.waitFor(() -> {
            // Each poll advances the looper clock by 100 ms, running the delayed posts that fall
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
