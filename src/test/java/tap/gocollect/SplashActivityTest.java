/*
 * Runs the splash screen under Robolectric against a local test backend and checks where it
 * routes: with empty preferences it must fetch the API code and open sign-in, and with a stored
 * user it must open the bills page. Each test gets a fresh backend from setUp, and tearDown stops
 * it.
 */
package tap.gocollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import tap.gocollect.AuthFlow.NewLoginActivity;

/** The older start screen fetches the API code and routes to sign-in or to the bills page. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = TestBackend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void firstStartFetchesTheApiCodeAndOpensSignIn() {
        // Wipes everything that TestBackend.start stored, so the splash has to fetch the API code,
        // texts and base URL itself.
        prefs().edit().clear().commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Each pass advances the main looper by 200 ms so the splash's delayed steps run, and
        // waitFor keeps polling while the network reply arrives, for up to 10 s.
        TestBackend.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return splash.isFinishing();
        });
        assertFalse(prefs().getString("AppLicenseCode", "").isEmpty());
        assertTrue(prefs().getString("localisations", "").contains("internetToastMessage"));
        // Because preferences were cleared, this only passes if the base URL was written back
        // during startup.
        assertEquals(backend.collectBase(), prefs().getString("goCollectBaseUrl", ""));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(NewLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signedInUserGoesToTheBillsPage() {
        // Preferences are not cleared here, so the API code stored in setUp remains and no fetch
        // is needed.
        prefs().edit().putString("lang", "en").putString("userID", "1001").putString("agentID", "5001").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A single 1100 ms idle must be enough for the splash to finish, since this test does not
        // poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Uses the same preferences file that TestBackend.start fills and the app reads.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
    }
}
