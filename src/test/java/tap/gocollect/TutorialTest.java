/*
 * Checks that the send-invoice screen shows the currency coach mark to a newly registered
 * business, and that tapping the mark's target opens the currency picker. In setUp, an account is
 * created on the registration backend, and its ids, the bundled texts, the language and the
 * country are stored so the screen starts as that signed-in user. The test then polls the window
 * for the overlay, taps through it and inspects the dialog and preferences.
 */
package tap.gocollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wooplr.spotlight.SpotlightView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** Tutorial's coach marks where the send-invoice screen shows them to a business that has sent no bill yet. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        // Form-encoded sign-up fields, with the email's @ escaped as %40.
        String form = "business_type=corp&first_name=Sara&last_name=Ali&mobile_number=96550001234&password=secret1"
                + "&sector_id=1&country_id=132&profile_name=Blue+Cafe&email=cafe%40example.com";
        HttpURLConnection c = (HttpURLConnection) new URL(backend.buiregBase() + "/Account/CreateAccount").openConnection();
        c.setDoOutput(true);
        // The registration call sends the API code that TestBackend.start stored.
        c.setRequestProperty("AppLicenseCode", prefs().getString("AppLicenseCode", ""));
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // The reply supplies tap_account_id and tap_agent_id, which become userID and agentID
        // below.
        JSONObject created = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The localisations come from the app's raw lang resource, so the coach mark's heading
        // matches the bundled English text.
        try (InputStream lang = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.lang)) {
            prefs().edit().putString("localisations", new String(lang.readAllBytes(), StandardCharsets.UTF_8)).putString("lang", "en")
                    .putString("userID", created.getString("tap_account_id")).putString("agentID", created.getString("tap_agent_id"))
                    .putString("country", "KWD").commit();
        }
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void currencyCoachMarkOpensThePickerWhenItsTargetIsTapped() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendInvoiceNativeActivity.class).putExtra("lang", "en").putExtra("duplicate", false);
        SendInvoiceNativeActivity screen = Robolectric.buildActivity(SendInvoiceNativeActivity.class, intent).setup().get();
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        // Polls until a SpotlightView has been added directly to the decor view, advancing the
        // looper 200 ms per pass.
        TestBackend.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return spotlight(decor) != null;
        });
        SpotlightView coachMark = spotlight(decor);
        // The heading is read as the first child of the overlay's first child.
        TextView heading = (TextView) ((ViewGroup) coachMark.getChildAt(0)).getChildAt(0);
        assertEquals("Tap here to change the currency", heading.getText().toString());
        // No dialog may be open before the tap, so the picker seen later must come from it.
        assertNull(ShadowDialog.getLatestDialog());

        View currency = screen.findViewById(R.id.currencyButton);
        int[] at = new int[2], overlay = new int[2];
        currency.getLocationInWindow(at);
        coachMark.getLocationInWindow(overlay);
        // Converts the button's centre into the overlay's coordinates: with the button at (100,
        // 300), size 80×40, and the overlay at (0, 0), the tap lands at (140, 320).
        float x = at[0] - overlay[0] + currency.getWidth() / 2f, y = at[1] - overlay[1] + currency.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A full down-then-up pair, 50 ms apart, is sent to the overlay rather than the button, so
        // the coach mark has to pass the tap on.
        coachMark.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        coachMark.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));

        assertNull(spotlight(decor));
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // The default of true means a missing key fails the check, so the flag must really have
        // been stored as false.
        assertEquals(false, prefs().getBoolean("invoiceScreenCurrencyTutorial", true));
    }

    /**
     * Looks only at the decor's direct children and returns the first SpotlightView, or null when
     * none is shown.
     */
    private static SpotlightView spotlight(ViewGroup decor) {
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof SpotlightView) return (SpotlightView) decor.getChildAt(i);
        }
        return null;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
    }
}
