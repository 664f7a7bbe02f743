/*
 * Robolectric tests of the stored-accounts screen, run against a backend that is started for each
 * test. setUp creates two businesses on that backend through its CreateAccount endpoint, stores
 * them as the accounts list in collectPreferences and signs the first one in, so each test begins
 * with two accounts and row 0 active. Helpers open the screen with the extras its callers pass,
 * simulate a right-to-left swipe on a row, drain the main looper, and read the same preferences
 * file the app uses.
 */
package tap.gocollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import tap.gocollect.AuthFlow.AccountListActivity;
import tap.gocollect.AuthFlow.NewLoginActivity;
import tap.gocollect.AuthFlow.SplashScreenActivity;
import tap.gocollect.Helpers.D;
import tap.gocollect.Network.LoginManager;

/** The stored accounts, as the settings and the bills page open them. */
@RunWith(RobolectricTestRunner.class)
public class AccountsActivityTest {

    private Backend backend;
    private JSONObject cafe, shop;

    @Before
    public void setUp() throws Exception {
        // The backend is started before any preference is written, so createAccount can reach its
        // registration base.
        backend = TestBackend.start();
        // Gives the shadowed default Bluetooth adapter a fixed name before any screen runs.
        BluetoothAdapter.getDefaultAdapter().setName("Test phone");
        cafe = createAccount("Blue Cafe", "cafe@example.com");
        shop = createAccount("Red Shop", "shop@example.com");
        // userID and agentID match the first created account, which is why row 0 starts checked.
        prefs().edit().putString("accounts", new JSONArray().put(cafe).put(shop).toString())
                .putString("userID", cafe.getString("user_id")).putString("agentID", cafe.getString("agent_id"))
                .putString("country", "KWD").putString("user_mobile", "96550001234").putString("user_country", "132").commit();
    }

    @After
    public void tearDown() {
        // Each test gets its own backend, so this one is stopped here.
        backend.stop();
    }

    @Test
    public void selectsSwipesOutAddsAndSwitchesAccounts() throws Exception {
        // The app started again from its launcher (a new process: nothing loaded), signed in: it opens the home page.
        D.needUpdateAccountList = false;
        // Clearing the businesses and the update flag sets up the state of a new process, so the
        // launcher has to load everything before it routes.
        LoginManager.getInstance().clearBusinesses();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Polls while advancing the main looper clock in 100 ms steps, so the launcher's delayed
        // steps run, until MainActivity has been started.
        TestBackend.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(splash).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
        AccountsActivity screen = open(false);
        ListView list = screen.findViewById(R.id.accountsList);
        // Two rows, one per stored account, with the signed-in first account checked.
        assertEquals(2, list.getCount());
        assertTrue(checked(list, 0));

        // Picking row 1 moves the check mark; the switch itself is applied when the screen is
        // left.
        shadowOf(list).performItemClick(1);
        idle();
        assertTrue(checked(list, 1));

        // The swipe opens a popup whose first child removes the row's account from both the list
        // and the stored accounts.
        swipe(list, 0);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) menu.getContentView()).getChildAt(0).performClick();
        idle();
        assertEquals(1, list.getCount());
        assertEquals(1, new JSONArray(prefs().getString("accounts", "")).length());

        // In the non-logout mode, the floating button starts AccountListActivity for a result, to
        // add a business.
        screen.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AccountListActivity.class.getName(), add.getComponent().getClassName());
        ListView businesses = Robolectric.buildActivity(AccountListActivity.class, add).setup().get().findViewById(R.id.accountsList);
        // Both businesses were created with the stored mobile, so the test waits until the list
        // holds two.
        TestBackend.waitFor(() -> businesses.getAdapter() != null && businesses.getAdapter().getCount() == 2);   // the mobile's businesses

        // Going back commits the pick: the remaining shop account becomes userID, and the screen
        // finishes with RESULT_OK.
        screen.onBackPressed();
        assertEquals(shop.getString("user_id"), prefs().getString("userID", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void logsTheSelectedAccountOut() throws Exception {
        // With logout true, the same floating button signs the checked account out instead of
        // adding one.
        AccountsActivity screen = open(true);
        screen.findViewById(R.id.fab).performClick();
        idle();
        JSONArray left = new JSONArray(prefs().getString("accounts", ""));
        assertEquals(1, left.length());
        assertEquals(shop.getString("user_id"), left.getJSONObject(0).getString("user_id"));
        // The remaining account becomes the active one, and the caller gets "logout" in the res
        // extra.
        assertEquals(shop.getString("user_id"), prefs().getString("userID", ""));
        assertEquals("logout", shadowOf(screen).getResultIntent().getStringExtra("res"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anAccountTheServerNoLongerKnowsIsSignedOut() throws Exception {
        // The id 999 was never created on the backend, so the server does not know this account.
        JSONObject gone = new JSONObject().put("user_id", "999").put("agent_id", "999").put("country", "KWD").put("profile_name", "Closed");
        prefs().edit().putString("accounts", new JSONArray().put(gone).toString()).putString("userID", "999").putString("agentID", "999").commit();
        AccountsActivity screen = open(false);
        screen.onBackPressed();
        // Leaving the screen checks the account with the server; the unknown id clears the stored
        // accounts and the user and starts sign-in.
        TestBackend.waitFor(() -> !prefs().contains("accounts"));
        assertEquals("", prefs().getString("userID", ""));
        Intent signIn = shadowOf(screen).getNextStartedActivity();
        assertEquals(NewLoginActivity.class.getName(), signIn.getComponent().getClassName());
    }

    private AccountsActivity open(boolean logout) {
        // The extras MainActivity.manageAccounts and MainSettingsActivity.manageAccounts pass.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountsActivity.class)
                .putExtra("lang", "en").putExtra("logout", logout);
        // setup runs create, start and resume, and idle then drains whatever the screen queued on
        // the main looper.
        AccountsActivity screen = Robolectric.buildActivity(AccountsActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    private static boolean checked(ListView list, int row) {
        return ((RadioButton) list.getChildAt(row).findViewById(R.id.radioButton)).isChecked();
    }

    private static void swipe(ListView list, int row) {
        View cell = list.getChildAt(row);
        // The touch starts 10 px from the right edge at the row's vertical centre and ends at x
        // 10, a right-to-left swipe across nearly the whole width.
        float y = cell.getTop() + cell.getHeight() / 2f, x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 100 ms after the down event, with no move events between them.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y, 0));
    }

    private static void idle() {
        // Runs the tasks that are due on the main looper without advancing its clock, unlike the
        // polling loop in the first test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A business made on the server as the sign-up wizard makes it, in the form the accounts list stores. */
    private JSONObject createAccount(String name, String email) throws Exception {
        // The profile name and email are URL-encoded so that the space in a name such as "Blue
        // Cafe" survives the form encoding.
        String form = "business_type=corp&first_name=Sara&last_name=Ali&mobile_number=96550001234&password=secret1"
                + "&sector_id=1&country_id=132&profile_name=" + URLEncoder.encode(name, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(backend.buiregBase() + "/Account/CreateAccount").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Sends the license code already stored in preferences, or an empty value when none is
        // stored.
        c.setRequestProperty("AppLicenseCode", prefs().getString("AppLicenseCode", ""));
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        JSONObject created = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The reply's tap_account_id and tap_agent_id become the user_id and agent_id the accounts
        // list stores; country and profile_name are filled in locally.
        return new JSONObject().put("user_id", created.getString("tap_account_id")).put("agent_id", created.getString("tap_agent_id"))
                .put("country", "KWD").put("profile_name", name);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
    }
}
