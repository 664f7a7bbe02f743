package tap.gocollect;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** Test helper: starts the replacement backend and points the app at it; waits on the main looper. */
final class TestBackend {

    /** Starts the server, sets the app's settings to it, and stores an API code issued as the splash would get it. */
    static Backend start() {
        Backend backend = Backend.start();
        backend.pointAppHere();
        RuntimeEnvironment.getApplication().getSharedPreferences("collectPreferences", Context.MODE_PRIVATE).edit()
                .putString("goCollectBaseUrl", backend.collectBase())
                .putString("goCollectBuiregBaseUrl", backend.buiregBase())
                .putString("AppLicenseCode", licenseCode(backend))
                .commit();
        return backend;
    }

    static String licenseCode(Backend backend) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(backend.collectBase() + "/Application/GetAppLicenseCode").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write("{\"LangCode\":\"EN\"}".getBytes(StandardCharsets.UTF_8));
            return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonObject("Response").getAsJsonObject("AppSecure").get("AppLicenseCode").getAsString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles the main looper and sleeps a little until the condition holds; fails after 10 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met within 10 s");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
