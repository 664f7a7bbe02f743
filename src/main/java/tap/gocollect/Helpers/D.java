/*
 * Holds process-wide static state and helpers. It keeps static flags shared across screens, the
 * current activity and fragment, and the deep-link screen names. It also has helpers for the
 * language preference, the soft keyboard, support email and country flags. loadLanguage and
 * saveLanguage move the language between the stored preference and Localization in opposite
 * directions.
 */
package tap.gocollect.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import tap.gocollect.BuildConfig;
import tap.gocollect.FrameWork.Localization.Localization;

/**
 * App-wide state and small helpers shared by the screens.
 */
public class D {

    /**
     * Both flags follow the build type, so debug and develop behaviour switch together.
     */
    public static final boolean IS_DEBUG = BuildConfig.DEBUG;
    public static final boolean IS_DEVELOP = BuildConfig.DEBUG;
    /**
     * A shared pool for background work, used instead of a new thread for each task.
     */
    public static final Executor threadPoolExecutor = AsyncTask.THREAD_POOL_EXECUTOR;

    public static boolean needUpdateAccountList;
    public static boolean registrationFinished;
    /**
     * Starts as an empty string, so it can be read or concatenated before any number is stored.
     */
    public static String phone_number = "";
    public static String video_url_en = "https://video.example/intro.mp4";
    /** The screens a view link may flag; MainActivity opens the flagged one once the account loads. */
    public static final List<String> deepLinkScreens = Arrays.asList("sendbill", "pendingbills", "talktous", "announce", "settingsInfo", "busInfo", "bankInfo");

    private static Activity currentActivity;
    private static Fragment currentFragment;

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    /** Applies the language stored under "lang" to Localization. */
    public static void loadLanguage() {
        Localization.getInstance().setLocaleFromString(SharedPreferences.getInstance().getLanguage());
    }

    /** Stores Localization's current language under "lang". */
    public static void saveLanguage() {
        SharedPreferences.getInstance().getDefault().edit().putString("lang", Localization.getInstance().getCurrentLocaleString()).apply();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Falls back to the decor view when nothing has focus, since hiding needs only a window
        // token from the same window.
        hideKeyboard(activity, view != null ? view : activity.getWindow().getDecorView());
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, View view) {
        // Focus comes first so the input method attaches to this view; SHOW_IMPLICIT lets the
        // system decline when the user did not ask for a keyboard.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void sendEmailSupport(Activity activity, String subject, String message) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@collect.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    /** Shows the flag asset flags/<country code>.png; leaves the view as it is when there is none. */
    public static void setFlag(Context context, String countryCode, ImageView imageView) {
        try {
            // The code is lowercased, so KW and kw both open flags/kw.png.
            InputStream stream = context.getAssets().open("flags/" + countryCode.toLowerCase() + ".png");
            imageView.setImageBitmap(BitmapFactory.decodeStream(stream));
        } catch (IOException e) {
            // A missing asset is only logged, and the ImageView keeps its previous image.
            lo.g("No flag for " + countryCode);
        }
    }
}
