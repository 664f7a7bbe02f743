/*
 * Keeps one shared country list, filled by an asynchronous GET to Country/GetCountries on the
 * registration base with the license code header, and resolves the current country from
 * preferences. getInstance(listener) replaces the single listener that hears success or failure,
 * so the latest caller wins. getCountryList must succeed before getCurrentCountry can match a
 * stored code against the list. A successful parse swaps in a new list, and data that yields no
 * array goes down the failure path.
 */
package tap.gocollect.Network;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import tap.gocollect.FrameWork.URLRequest.JSON;
import tap.gocollect.FrameWork.URLRequest.URLRequest;
import tap.gocollect.Helpers.SharedPreferences;
import tap.gocollect.Types.Country;

/**
 * Loads the country list from Country/GetCountries and gives the current country: the one chosen in
 * CountryCodesActivity (pref userCountry), else the one whose code is pref chosen_country_code, else
 * KW.
 */
public class CountryManager extends BaseManager implements URLRequest.URLRequestDelegate {

    public interface CountryManagerListener {
        void didGetCountries();

        void didGetCountriesFail();
    }

    /**
     * Built eagerly; both getInstance methods return this one object, so the list and the listener
     * are shared by every screen.
     */
    private static final CountryManager INSTANCE = new CountryManager();

    private CountryManagerListener listener;
    private ArrayList<Country> countries = new ArrayList<>();

    public static CountryManager getInstance(CountryManagerListener listener) {
        // Overwrites any earlier listener, so a screen that registered before stops receiving
        // callbacks.
        INSTANCE.listener = listener;
        return INSTANCE;
    }

    public static CountryManager getInstance() {
        return INSTANCE;
    }

    public void getCountryList() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("AppLicenseCode", SharedPreferences.getInstance().getApplicationLicenseCode());
        new URLRequest(baseUrl() + "Country/GetCountries", "", headers, this, "GET");
    }

    public ArrayList<Country> countries() {
        return countries;
    }

    public Country getCurrentCountry() {
        android.content.SharedPreferences prefs = SharedPreferences.getInstance().getDefault();
        String chosen = prefs.getString("userCountry", "");
        // A stored userCountry JSON wins over the list and is parsed fresh on each call, so it
        // works even before the list has loaded.
        if (!chosen.isEmpty()) {
            return new Country(JSON.makeObjectFromString(chosen));
        }
        // Falls back to the stored code (KW when the key is absent), compared case-insensitively;
        // returns null when the list is empty or has no match, e.g. before getCountryList has
        // succeeded.
        String code = prefs.getString("chosen_country_code", "KW");
        for (Country country : countries) {
            if (country.getCountry_code().equalsIgnoreCase(code)) {
                return country;
            }
        }
        return null;
    }

    @Override
    public void URLRequestSuccessForUrlandResponseData(String url, String data) {
        JSONArray array = JSON.makeArrayFromString(data);
        // When the data yields no array, the listener hears didGetCountriesFail instead of getting
        // an empty list.
        if (array == null) {
            URLRequestFailForUrlwithError(url, data);
            return;
        }
        ArrayList<Country> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new Country(JSON.getObjectFromJSON(array, i)));
        }
        // The list is replaced as a whole, so a caller still holding the list from countries()
        // keeps the old entries.
        countries = list;
        if (listener != null) {
            listener.didGetCountries();
        }
    }

    @Override
    public void URLRequestFailForUrlwithError(String url, String error) {
        if (listener != null) {
            listener.didGetCountriesFail();
        }
    }

    @Override
    public void URLRequestProgressForUrlwithError(String url, int progress) {
    }
}
