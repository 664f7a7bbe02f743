/*
 * Robolectric tests of PartnershipPopupActivity against a test backend that is started fresh for
 * each test. setUp writes the app's raw localisation texts, with Arabic as the language, into the
 * "collectPreferences" store before any activity exists, so the popup reads them when it is
 * created. Each test builds the popup through open, which packs a BANK partnership as JSON into
 * the launch intent. settle then drives the main looper while the logo download answers from a
 * background thread. The second test also runs ImageDownloader on its own over a batch of two
 * missing URLs and counts its failure callbacks.
 */
package tap.gocollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;
import tap.gocollect.Helpers.ImageDownloader;

/** The bank partner popup that the bills page and the settings open. */
@RunWith(RobolectricTestRunner.class)
public class PartnershipPopupActivityTest {

    /**
     * Started in setUp and stopped in tearDown, so no test sees another's server; its url() is the
     * prefix of every logo address used here.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // The backend must be running before the popup is built, because the popup requests its
        // logo while it is being set up.
        backend = TestBackend.start();
        // try-with-resources closes the raw resource stream; readAllBytes takes the whole file,
        // which is then decoded as UTF-8 into one string.
        try (InputStream lang = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.lang)) {
            // commit writes synchronously rather than in the background as apply does, so the
            // activity built later in the test already sees both values.
            RuntimeEnvironment.getApplication().getSharedPreferences("collectPreferences", Context.MODE_PRIVATE).edit()
                    .putString("localisations", new String(lang.readAllBytes(), StandardCharsets.UTF_8)).putString("lang", "ar").commit();
        }
    }

    @After
    public void tearDown() {
        // Stopping here frees the server even when an assertion in the test has failed.
        backend.stop();
    }

    @Test
    public void showsThePartnerAndOpensItsPage() throws Exception {
        // The logo path is one the backend serves; setup() takes the activity through create,
        // start and resume, which starts the logo download.
        ActivityController<PartnershipPopupActivity> controller = open(backend.url() + "/img/partner_1.png");
        PartnershipPopupActivity popup = controller.get();
        // The text container reaches full opacity only after its fade-in, which this test expects
        // once the logo has arrived.
        settle(() -> popup.findViewById(R.id.textContainer).getAlpha() == 1f);
        // A BitmapDrawable in the image view shows that the downloaded bitmap itself was set, not
        // merely a placeholder.
        assertTrue(((ImageView) popup.findViewById(R.id.partnershipPopupImageView)).getDrawable() instanceof BitmapDrawable);
        // In the language the app stores.
        assertEquals("افتح حسابا بنكيا تجاريا لاستلام مدفوعاتك.",
                ((TextView) popup.findViewById(R.id.partnershipPopupHeaderTextView)).getText().toString());

        // The next button opens the partner's page in a browser.
        popup.findViewById(R.id.nextButton).performClick();
        // getNextStartedActivity also removes the intent from the shadow's queue, so a later call
        // would not see it again.
        Intent browser = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://bank.example/business-account", browser.getDataString());
        // Pausing and resuming stands in for leaving to the browser and coming back; after another
        // 500 ms of looper time the popup must be closing.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void closesWhenThePartnerLogoCannotBeHad() throws Exception {
        // The backend has no file at this path, so the logo download fails.
        PartnershipPopupActivity popup = open(backend.url() + "/uploads/missing.png").get();
        settle(popup::isFinishing);
        // The text must not have faded in, because the logo never loaded.
        assertFalse(popup.findViewById(R.id.textContainer).getAlpha() == 1f);

        // A batch with two missing images fails once.
        int[] failed = {0};
        // The ArrayList copy gives ImageDownloader the type it takes; List.of alone would be an
        // immutable List.
        new ImageDownloader(new ArrayList<>(List.of(backend.url() + "/uploads/a.png", backend.url() + "/uploads/b.png")), new ImageDownloader.Callback() {
            public void imagesLoaded(ArrayList<Bitmap> bitmaps) {}
            // The count sits in a one-element array because the anonymous class can only capture
            // effectively final locals.
            public void downloadFailed() { failed[0]++; }
        }).startDownload();
        // Waits until at least one failure has been reported.
        settle(() -> failed[0] > 0);
        // Sleeping and then idling gives any second failure time to be posted and run, so that the
        // assertion of exactly one report means something.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failed[0]);
    }

    /** As MainActivity.showPartnershipPopup opens it: the BANK item of the overview's partnerships. */
    private static ActivityController<PartnershipPopupActivity> open(String logo) throws Exception {
        // The "popup" field carries the logo URL the activity downloads; the other fields mirror
        // one partnership item.
        JSONObject bank = new JSONObject().put("type", PartnershipType.BANK.toString()).put("id", "1").put("name", "Partner bank").put("popup", logo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PartnershipPopupActivity.class)
                .putExtra(PartnershipPopupActivity.jsonDataIntentKey, bank.toString());
        // setup() runs the whole lifecycle up to resume, so the popup is already loading when the
        // controller returns.
        return Robolectric.buildActivity(PartnershipPopupActivity.class, intent).setup();
    }

    /**
     * Each poll moves the main looper clock 200 ms forward, so fades and posted callbacks run, and
     * then checks the condition; TestBackend.waitFor repeats the poll until it holds.
     */
    private static void settle(java.util.function.BooleanSupplier condition) {
        TestBackend.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }
}
