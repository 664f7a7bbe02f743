/*
 * Holds the app-wide language state as one lazily created instance: the chosen language code, an
 * Android Configuration carrying that locale, the list of offered codes, per-language string
 * tables and a language-to-flag-name map. defineDefaultLocale and the setLocaleFrom methods change
 * the code through setCurrentLocaleString. That method also updates the JVM default Locale and the
 * shared Configuration, so applyLocale and getConfiguredContext use whatever choice was made
 * before they are called. The language list should be set before defineDefaultLocale or
 * setLocaleFromIndex, since both read it.
 */
package tap.gocollect.FrameWork.Localization;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import tap.gocollect.AuthFlow.BaseActivity;

public class Localization {

    private BaseActivity baseActivity;
    private String currentLocaleString;
    private Configuration currentConfiguration = new Configuration();

    private String defaultLocale;
    private boolean useDefault;

    private HashMap<String, HashMap<String, String>> localesMap = new HashMap<>();
    private HashMap<String, String> languageImages;
    private ArrayList<String> languages = new ArrayList<>();


    /**
     * Holder-class singleton: the JVM creates INSTANCE once, on the first getInstance call, and
     * class initialisation is thread-safe.
     */
    private static class InstanceHelper {
        private static final Localization INSTANCE = new Localization();
    }

    private Localization() {
        languageImages = new HashMap<>();
        // Starts in English until defineDefaultLocale or a setter picks another code.
        setCurrentLocaleString("en");
    }

    public static Localization getInstance() {
        return InstanceHelper.INSTANCE;
    }

    public BaseActivity getBaseActivity() {
        return baseActivity;
    }

    public void setLanguages(ArrayList<String> strings) {
        languages = strings;
    }

    public ArrayList<String> getLanguages() {
        return languages;
    }

    /**
     * Returns -1 when the current code is not in the list, for example before setLanguages has
     * been called.
     */
    public int getCurrentLocaleIndex() {
        return languages.indexOf(currentLocaleString);
    }

    public void setLanguageImages(HashMap<String, String> images) {
        languageImages = images;
    }

    /**
     * Reduces the device locale to its language part, e.g. "en_US" becomes "en"; a language not in
     * the list, such as "fr" when only "en" and "ar" are offered, falls back to "en".
     */
    public void defineDefaultLocale(Context context) {
        String deviceLanguage;

        // getLocales exists from API 24 (N); earlier versions expose only the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            deviceLanguage = context.getResources().getConfiguration().getLocales().get(0).toString();
        } else {
            deviceLanguage = context.getResources().getConfiguration().locale.toString();
        }

        defaultLocale = deviceLanguage.split("_")[0];

        if (!languages.contains(defaultLocale)) {
            defaultLocale = "en";
        }

        setCurrentLocaleString(defaultLocale);
    }

    /**
     * Keeps the activity for getBaseActivity; applyOverrideConfiguration must run before the
     * activity's resources are first used, so call this early in the activity's setup.
     */
    public void applyLocale(BaseActivity base) {
        baseActivity = base;
        baseActivity.applyOverrideConfiguration(currentConfiguration);
    }

    public void setLayoutDirection(View v) {
        if (isRTL()) {
            v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            v.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

    /**
     * Returns a new Context whose resources use the locale held in the shared configuration.
     */
    public Context getConfiguredContext(Context context) {
        return context.createConfigurationContext(currentConfiguration);
    }

    /**
     * Every locale change goes through here: it rewrites the process-wide default Locale, which
     * affects formatting everywhere, and mutates the single Configuration object the other methods
     * hand to Android.
     */
    private void setCurrentLocaleString(String language) {
        currentLocaleString = language;
        Locale locale = new Locale(currentLocaleString);
        Locale.setDefault(locale);

        currentConfiguration.setLocale(locale);
    }

    public String getCurrentLocaleString() {
        return currentLocaleString;
    }

    /**
     * Names the language in that language itself, e.g. "en" gives "English".
     */
    public String getCurrentLocaleLanguage(String localeString) {
        Locale locale = new Locale(localeString);
        return locale.getDisplayLanguage(locale);
    }

    public boolean isLocaleCurrent(String languageString) {

        // When useDefault is true the device-derived defaultLocale is compared instead of the
        // current code; either way the comparison ignores case.
        String currentLocale = useDefault ? defaultLocale : currentLocaleString;
        return currentLocale.equalsIgnoreCase(languageString);
    }

    /**
     * Only indices at or beyond the end are clamped to 0, e.g. 5 with three languages selects the
     * first; an empty list or a negative index still makes get throw.
     */
    public void setLocaleFromIndex(int index) {

        if (index >= getLanguages().size()) {
            index = 0;
        }

        String currentLanguage = getLanguages().get(index);
        setCurrentLocaleString(currentLanguage);
    }

    public void setLocaleFromString(String localeString) {
        setCurrentLocaleString(localeString);
    }

    /**
     * Only Arabic counts as right-to-left; this check ignores case, while isRTLLocaleString needs
     * an exact lowercase "ar".
     */
    public boolean isRTL() {
        return isLocaleCurrent("ar");
    }

    public boolean isRTLLocaleString(String locale) {
        return locale.equals("ar");
    }

    public void setLocalesMap(HashMap<String, HashMap<String, String>> locales) {
        localesMap = locales;
    }

    /**
     * Maps the language to a country name and opens the asset flags/<name in lowercase>.png, e.g.
     * "ar" mapped to "SA" reads flags/sa.png; returns null when no name is mapped or the file
     * cannot be opened.
     */
    public Bitmap getImageForLanguage(String language, Context context) {
        Bitmap bitmap = null;
        try {

            String countryName = languageImages.get(language);

            if (countryName != null) {
                InputStream fileInputStream = context.getAssets().open("flags/" + countryName.toLowerCase() + ".png");
                bitmap = BitmapFactory.decodeStream(fileInputStream);
                fileInputStream.close();
            }


        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * A null table, an absent language, an absent key and an empty value all yield
     * "TEXT IS MISSING". Placeholders written as "%@" become "%s" so the result can go to
     * String.format.
     */
    public String getLocalizedStringForKey(String key) {

        String result = "TEXT IS MISSING";

        if (localesMap != null) {

            // The lookup uses the current code directly, regardless of useDefault.
            HashMap<String, String> langMap = localesMap.get(currentLocaleString);
            result = langMap != null ? langMap.get(key) : null;

            if (result != null) {

                if (result.isEmpty()) {
                    result = "TEXT IS MISSING";
                }

            } else {
                result = "TEXT IS MISSING";
            }
        }

        result = result.replace("%@", "%s");
        return result;

    }

}
