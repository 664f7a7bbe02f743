/*
 * Static helpers for status bar and screen measurements. The status bar height comes from the
 * platform's status_bar_height dimension resource and is 0 when that resource is absent or the API
 * level is below KITKAT. Screen size and dp conversion read the system display metrics rather than
 * an activity's.
 */
package tap.gocollect.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtils {

    private static int getStatusBarHeightResource(Context context) {
        int result = 0;
        // getIdentifier returns 0 when no such resource exists, which leaves the result at 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = context.getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * Below KITKAT the window is left alone and 0 is returned; otherwise the window is made
     * translucent and the caller gets the height it now overlaps.
     */
    public static int setTranslucentStatusBar(Activity activity) {
        int statusHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusHeight = getStatusBarHeightResource(activity);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        return statusHeight;
    }

    public static void clearTranslucentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Clears FLAG_LAYOUT_NO_LIMITS too, even though setTranslucentStatusBar never sets it;
            // clearing a flag that is not set has no effect.
            activity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public static int getStatusBarHeight(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? getStatusBarHeightInternal(activity)
                : 0;
    }

    private static int getStatusBarHeightInternal(Activity activity) {
        int result = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = activity.getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    public static int getScreenWidthPixels() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeightPixels() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(int DP) {
        // Scales by densityDpi over 160, then truncates: 10dp at 480 dpi gives 30px, and 3dp at
        // 240 dpi gives 4.5, which becomes 4.
        float px = (float) DP * ((float) Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return (int) px;
    }
}
