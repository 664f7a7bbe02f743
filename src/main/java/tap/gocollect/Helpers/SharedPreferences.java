/*
 * Wraps one private Android preferences file as a lazily created singleton. It offers typed
 * getters, each with a fallback default, and setters for bill language, bill flag resource and
 * accounts JSON. Every read and write reopens the file through TapApplication.getContext(), so
 * TapApplication.onCreate must have run first. Setters use apply, so later reads in the same
 * process see the new value before it reaches disk.
 */
package tap.gocollect.Helpers;

import android.content.Context;

public final class SharedPreferences {

    /**
     * Name holds the preferences file name and Key holds the entry names used inside it.
     */
    private static final class Name {
        private static final String collect = "collectPreferences";
    }

    private static final class Key {
        private static final String appLicenseCode = "AppLicenseCode";
        private static final String baseURL = "goCollectBaseUrl";
        private static final String buiRegURL = "goCollectBuiregBaseUrl";
        private static final String language = "lang";
        private static final String billLanguage = "billLang";
        private static final String billLanguageFlag = "billLangFlag";
        private static final String userID = "userID";
        private static final String agentID = "agentID";
        private static final String fcmToken = "FCMToken";
        private static final String accounts = "accounts";

    }

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile SharedPreferences shSelf = null;
    private static final String baseURLDefaultData = "https://payments.example/goCollect/V1.1.4/Collect";
    private static final String buiRegBaseURLDefaultData = "https://www.payments.example/buireg/V1.3/api";

    /**
     * Throws once an instance exists, so only the first construction, made inside getInstance,
     * succeeds.
     */
    private SharedPreferences() {
        if (SharedPreferences.shSelf != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public android.content.SharedPreferences getDefault() {
        return getSharedPreferences(Name.collect);
    }

    public String getApplicationLicenseCode() {
        return getDefault().getString(Key.appLicenseCode, "");
    }

    public String getBaseURL() {
        return getDefault().getString(Key.baseURL, baseURLDefaultData);
    }

    public String getBuiRegURL() {
        return getDefault().getString(Key.buiRegURL, buiRegBaseURLDefaultData);
    }

    public String getLanguage() {
        return getDefault().getString(Key.language, "en");
    }

    public String getBillLanguage() {
        // Until setBillLanguage is called, the bill language follows the app language, for example
        // "en" when nothing is stored.
        return getDefault().getString(Key.billLanguage, getLanguage());
    }

    public int getBillLanguageFlagResource() {
        Context context = TapApplication.getContext();
        String language = getLanguage();
        String RESOURCES = "drawable";
        // For language "en" this looks up "drawable/en" in the app package; a missing drawable
        // yields 0.
        String NAME = RESOURCES + "/" + language;
        int resource = context.getResources().getIdentifier(NAME, null, context.getPackageName());
        // A flag stored by setBillLanguageFlagResource takes precedence over the drawable matched
        // from the language.
        return getDefault().getInt(Key.billLanguageFlag, resource);
    }

    public String getUserID() {
        return getDefault().getString(Key.userID, "");
    }

    public String getAgentID() {
        return getDefault().getString(Key.agentID, "");
    }

    public String getFCMToken() {
        return getDefault().getString(Key.fcmToken, "");
    }

    public String getAccountsJSON() {
        // When nothing is stored, an empty JSON array string is returned.
        return getDefault().getString(Key.accounts, "[]");
    }

    public void setBillLanguage(String billLanguage) {
        android.content.SharedPreferences.Editor editor = getEditor();
        editor.putString(Key.billLanguage, billLanguage);
        editor.apply();
    }

    public void setBillLanguageFlagResource(int billLanguageFlagResource) {
        android.content.SharedPreferences.Editor editor = getEditor();
        editor.putInt(Key.billLanguageFlag, billLanguageFlagResource);
        editor.apply();
    }

    public void setAccountsJSON(String accounts) {
        android.content.SharedPreferences.Editor editor = getEditor();
        editor.putString(Key.accounts, accounts);
        editor.apply();
    }

    //region Private Methods

    private android.content.SharedPreferences getSharedPreferences(String name) {
        // MODE_PRIVATE keeps the file readable only by this app.
        android.content.SharedPreferences prefs = TapApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        return prefs;
    }

    private android.content.SharedPreferences.Editor getEditor() {
        return getDefault().edit();
    }

    //endregion Private Methods

    public static SharedPreferences getInstance() {
        // The outer check skips locking once the instance exists, and the inner check stops two
        // threads that both passed it from each creating one.
        if (SharedPreferences.shSelf == null) {
            synchronized (SharedPreferences.class) {
                if (SharedPreferences.shSelf == null) {
                    SharedPreferences.shSelf = new SharedPreferences();
                }
            }
        }
        return SharedPreferences.shSelf;
    }
}
