/*
 * Static helpers shared by the screens: localised text lookup backed by a cached parse of the
 * localisations preference, toasts and OK dialogs, a connectivity check, mapping of bill status
 * numbers to a colour and a drawable, decimal rounding, thousands grouping, and posting work to
 * the main thread. The localisation cache lives in two static fields, so lookups from any screen
 * share one parsed table, which is rebuilt only when the stored string changes.
 */
package tap.gocollect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Shared helpers: localised texts, messages, connectivity, bill status colours and icons, number
 * formatting.
 */
public class NetworkUtil {

    /**
     * Public and mutable; request code in this document reads it directly for the APPVersion
     * header and the app_version field.
     */
    public static String appversion = BuildConfig.VERSION_NAME;

    /**
     * The raw text that was last parsed; it is compared on each lookup to decide whether
     * localisations is stale.
     */
    private static String localisationsText;
    private static JSONObject localisations;

    public static String getAppVersion() {
        return appversion;
    }

    /**
     * Reads the `localisations` JSON ({lang: {key: text}}) stored in collectPreferences. Falls back to
     * English, then to "".
     */
    public static String getLocalisedString(String lang, String key, Context context) {
        String text = context.getSharedPreferences("collectPreferences", Context.MODE_PRIVATE).getString("localisations", "{}");
        // The first call parses because localisationsText starts null and equals(null) is false;
        // after that, a parse happens only when the stored text differs.
        if (!text.equals(localisationsText)) {
            try {
                localisations = new JSONObject(text);
            } catch (JSONException e) {
                // Malformed JSON leaves an empty table, so every key then resolves to "".
                localisations = new JSONObject();
            }
            localisationsText = text;
        }
        JSONObject table = localisations.optJSONObject(lang);
        // has is checked so that a key missing from the requested language falls through to
        // English rather than returning "".
        if (table != null && table.has(key)) {
            return table.optString(key);
        }
        table = localisations.optJSONObject("en");
        // Example: lang "fr" with no fr table and key "retry" present under "en" returns the
        // English text; with neither, the result is "".
        return table != null ? table.optString(key, "") : "";
    }

    public static void showToastMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows an AlertDialog with an OK button rather than a toast; onDismiss runs when OK is
     * pressed.
     */
    public static void showToastMessage(String message, Context context, DialogInterface.OnClickListener onDismiss) {
        getBuilder(context).setMessage(message).setPositiveButton(android.R.string.ok, onDismiss).show();
    }

    public static boolean getConnectivityStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network means no connection at all.
        return info != null && info.isConnected();
    }

    public static AlertDialog.Builder getBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static String getBillStatusColor(int status) {
        // Statuses 2 to 9 each get their own colour; any other value, including 1, 0 or a
        // negative, gets the default.
        switch (status) {
            case 2: return "#00ACC1";
            case 3: return "#8E24AA";
            case 4: return "#546E7A";
            case 5: return "#FB8C00";
            case 6: return "#E53935";
            case 7: return "#43A047";
            case 8: return "#757575";
            case 9: return "#6D4C41";
            default: return "#1E88E5";
        }
    }

    public static int getBillStatusImage(int status) {
        // Uses the same status cases as getBillStatusColor, with bill_status_1 as the default, so
        // a status's colour and icon stay paired.
        switch (status) {
            case 2: return R.drawable.bill_status_2;
            case 3: return R.drawable.bill_status_3;
            case 4: return R.drawable.bill_status_4;
            case 5: return R.drawable.bill_status_5;
            case 6: return R.drawable.bill_status_6;
            case 7: return R.drawable.bill_status_7;
            case 8: return R.drawable.bill_status_8;
            case 9: return R.drawable.bill_status_9;
            default: return R.drawable.bill_status_1;
        }
    }

    public static JSONObject getBillStatusColorAndImage(int status) {
        JSONObject result = new JSONObject();
        try {
            result.put("color", getBillStatusColor(status));
            result.put("drawable", getBillStatusImage(status));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getShareTextForLanguage(String lang, Context context) {
        return getLocalisedString(lang, "How_about_you_share_your_experience_with_friends", context);
    }

    public static double round(double value, int places) {
        // BigDecimal.valueOf uses the double's shortest decimal string, so round(2.675, 2) gives
        // 2.68 rather than the 2.67 that rounding the binary value would give.
        return roundButReturnBigDecimal(value, places).doubleValue();
    }

    public static BigDecimal roundButReturnBigDecimal(double value, int places) {
        // HALF_UP rounds ties away from zero: -1.005 at 2 places gives -1.01.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP);
    }

    /**
     * Groups the whole part in thousands: "1234567.5" gives "1,234,567.5".
     */
    public static String addComma(String number) {
        // The limit of 2 keeps everything after the first dot as the fraction, which grouping
        // leaves untouched.
        String[] parts = number.split("\\.", 2);
        // The lookahead puts a comma after a digit only when a multiple of three digits follows it
        // to the end: "1234567" becomes "1,234,567", and "-1234" becomes "-1,234" because the
        // minus sign is not a digit.
        String whole = parts[0].replaceAll("(\\d)(?=(\\d{3})+$)", "$1,");
        return parts.length > 1 ? whole + "." + parts[1] : whole;
    }

    public static void runOnMain(Runnable runnable) {
        // The runnable is posted even when the caller is already on the main thread, so it runs
        // later, not inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
