/*
 * Starts ChromeActivity under Robolectric with a URL in the "urlToLoad" extra. After the full
 * create-start-resume setup, it checks that the WebView loaded exactly that URL with the fixed
 * user agent and that the loading view ended at zero alpha.
 */
package tap.gocollect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChromeActivityTest {

    @Test
    public void showsTheGivenUrlFullScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChromeActivity.class)
                .putExtra("urlToLoad", "http://127.0.0.1/terms");
        ChromeActivity activity = Robolectric.buildActivity(ChromeActivity.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.myWebView);
        assertEquals("http://127.0.0.1/terms", shadowOf(webView).getLastLoadedUrl());
        assertEquals("mobile-version-an", webView.getSettings().getUserAgentString());
        // A delta of zero means the alpha must be exactly 0, not merely close to it.
        assertEquals(0f, activity.findViewById(R.id.loadingView).getAlpha(), 0f);
    }
}
