package tap.gocollect.Helpers;

import android.content.Context;
import android.util.Log;

/**
 * Debug log, tagged with the app's package name once init has run.
 */
public class lo {

    private static String tag = "lo";

    public static void init(Context context) {
        tag = context.getPackageName();
    }

    public static void g(String message) {
        Log.d(tag, String.valueOf(message));
    }
}
