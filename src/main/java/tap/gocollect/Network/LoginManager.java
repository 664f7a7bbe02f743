/*
 * Runs a phone-number sign-in against two server addresses. verifyMobile checks the number and,
 * when the reply has no message, requests an activation code by itself. confirmCode then sends
 * that code and, on success, loads the linked business profiles, sorts them by name and saves the
 * mobile and country in app preferences. One shared instance keeps the mobile, the country and the
 * type of the latest request. The success callback branches on that type, so each reply must
 * arrive before the next request starts. Results go to whichever listener was last passed to
 * getInstance.
 */
package tap.gocollect.Network;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tap.gocollect.AuthFlow.SignUpPhoneActivity;
import tap.gocollect.AuthFlow.SplashScreenActivity;
import tap.gocollect.AuthFlow.ViewAvailabilityCallback;
import tap.gocollect.FrameWork.Localization.Localization;
import tap.gocollect.FrameWork.URLRequest.JSON;
import tap.gocollect.FrameWork.URLRequest.URLRequest;
import tap.gocollect.Helpers.D;
import tap.gocollect.Helpers.SharedPreferences;
import tap.gocollect.NetworkUtil;
import tap.gocollect.Types.Country;

public class LoginManager extends BaseManager implements URLRequest.URLRequestDelegate {


    /**
     * Kinds of pending request. Each request method sets one before sending, and
     * URLRequestSuccessForUrlandResponseData reads it to decide how to parse the reply.
     */
    public enum RequestType {verify, getCode, confirmCode, login, getAccounts}

    public interface LoginManagerListener {
        void LoginManagerSuccess();

        void LoginManagerFail(String message);

        void LoginManagerSuccessWithObject(JSONObject response);
    }

    private LoginManagerListener listener;
    private RequestType type;
    /**
     * Set by verifyMobile or setMobile and reused by resendCode, confirmCode and the verify reply,
     * so one of those must run before the later steps.
     */
    private String mobile_;
    /**
     * Read through getID() by requestCodeForMobile and confirmCode, so it must be non-null by then
     * or those calls throw NullPointerException.
     */
    private Country country_;
    /**
     * Stays null until a successful confirmCode or getAccounts reply, or until clearBusinesses
     * runs. Each of those replaces the whole list rather than appending to it.
     */
    private ArrayList<JSONObject> businesses;
    private JSONObject currentBusiness;

    /**
     * The holder class is initialised on first use, so the single instance is created lazily, and
     * JVM class initialisation makes that creation thread-safe.
     */
    private static class LoginManagerHelper {
        static final LoginManager INSTANCE = new LoginManager();
    }

    /**
     * Replaces the listener for every caller of the singleton. The listener must also implement
     * ViewAvailabilityCallback. The field is assigned before the cast, so a failing cast still
     * leaves the new listener stored. A null listener passes the cast and is stored as null.
     */
    public static LoginManager getInstance(LoginManagerListener listener) {

        LoginManagerHelper.INSTANCE.listener = listener;
        try {
            LoginManagerHelper.INSTANCE.responseView = (ViewAvailabilityCallback) listener;
        } catch (ClassCastException e) {
            throw new BaseManager.ListenerCannotBeCastedToViewException();
        }
        return LoginManagerHelper.INSTANCE;
    }

    /**
     * Returns the instance with whatever listener was last set, possibly none, in which case any
     * callback would throw NullPointerException.
     */
    public static LoginManager getInstance() {
        return LoginManagerHelper.INSTANCE;
    }

    /**
     * Headers sent with every baseUrl2 request: the locale string in upper case, the stored
     * licence code and the app version. verifyMobile sends none of them.
     */
    private HashMap<String, String> headersMap() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("LangCode", Localization.getInstance().getCurrentLocaleString().toUpperCase());
        headers.put("AppLicenseCode", SharedPreferences.getInstance().getApplicationLicenseCode());
        headers.put("APPVersion", NetworkUtil.getAppVersion());
        return headers;
    }

    public void verifyMobile(String mobile, Country country) {
        type = RequestType.verify;
        mobile_ = mobile;
        country_ = country;
        // Only the mobile number is URL-encoded. The country code is appended as is, and the
        // language code keeps its original case, unlike the upper-cased LangCode header.
        String urlString = baseUrl() + "Mobile/ValidateMobile?mobile_number=" + Uri.encode(mobile) + "&country_code=" + country.getCountry_code() + "&language_code=" + Localization.getInstance().getCurrentLocaleString();
        new URLRequest(urlString, "", this, "POST", true);
    }

    /**
     * Reached after a verify reply with no message, or from resendCode. If a put fails, the stack
     * trace is printed and the request is still sent with the fields added so far.
     */
    private void requestCodeForMobile(String mobile, Country country) {
        type = RequestType.getCode;
        JSONObject jsb = new JSONObject();
        try {
            jsb.put("mobile", mobile);
            jsb.put("CountryID", country.getID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new URLRequest(baseUrl2() + "Application/RegisterMobile", jsb.toString(), headersMap(), this, "POST");
    }

    /**
     * Repeats the code request with the stored mobile and country rather than taking new ones.
     */
    public void resendCode() {
        requestCodeForMobile(mobile_, country_);
    }

    /**
     * On success the reply's Profiles become the business list, and the stored mobile and country
     * are written to preferences.
     */
    public void confirmCode(String code) {
        type = RequestType.confirmCode;
        JSONObject jsb = new JSONObject();
        try {
            jsb.put("activationcode", code);
            jsb.put("mobile", mobile_);
            jsb.put("CountryID", country_.getID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new URLRequest(baseUrl2() + "Application/VerifyMobile", jsb.toString(), headersMap(), this, "POST");
    }

    /**
     * On success the whole reply object is handed to LoginManagerSuccessWithObject instead of
     * being parsed here.
     */
    public void login(String emailid, String password, String user_id, String agent_id) {
        type = RequestType.login;
        JSONObject jsb = new JSONObject();
        try {
            jsb.put("EmailID", emailid);
            jsb.put("Password", password);
            jsb.put("UserID", user_id);
            jsb.put("AgentID", agent_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new URLRequest(baseUrl2() + "Application/Login", jsb.toString(), headersMap(), this, "POST");
    }

    /**
     * Uses the mobile and country id passed in, not the stored ones, and unlike confirmCode saves
     * nothing to preferences.
     */
    public void getAccounts(String mobile, String country_id) {
        type = RequestType.getAccounts;
        JSONObject jsb = new JSONObject();
        try {
            jsb.put("mobile", mobile);
            jsb.put("CountryID", country_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new URLRequest(baseUrl2() + "Application/GetLinkedAccounts", jsb.toString(), headersMap(), this, "POST");
    }

    @Override
    public void URLRequestProgressForUrlwithError(String url, int mProgress) {

    }

    @Override
    public void URLRequestSuccessForUrlandResponseData(String url, String data) {
        JSONObject response = JSON.makeObjectFromString(data);
        if (type == RequestType.verify) {
            // For verify, any non-empty response_message counts as a failure, even "Success". Only
            // an empty message continues on to requestCodeForMobile.
            if (JSON.getStringfromJSON(response, "response_message").length() > 0) {
                listener.LoginManagerFail(JSON.getStringfromJSON(response, "response_message"));
            } else {
                requestCodeForMobile(mobile_, country_);
            }
        } else if (type == RequestType.getCode) {
            String error = JSON.getStringfromJSON(JSON.getObjectFromJSON(response, "Response"), "Message");
            // Success is an empty Message or "Success" in any case. For example, "success" goes to
            // LoginManagerSuccess, while "Invalid number" goes to LoginManagerFail.
            if (error.length() > 0 && !error.equalsIgnoreCase("Success")) {
                listener.LoginManagerFail(error);
            } else {
                listener.LoginManagerSuccess();
            }
        } else if (type == RequestType.confirmCode) {
            String error = JSON.getStringfromJSON(JSON.getObjectFromJSON(response, "Response"), "Message");
            if (error.length() > 0 && !error.equalsIgnoreCase("Success")) {
                listener.LoginManagerFail(error);
            } else {
                businesses = new ArrayList<>();
                JSONArray responseArray = JSON.getJSONArrayfromJSON(response, "Profiles");
                for (int i = 0; i < responseArray.length(); i++) {
                    JSONObject json = JSON.getObjectFromJSON(responseArray, i);
                    businesses.add(json);
                }
                // The flag is cleared only after the list has been rebuilt from the reply.
                D.needUpdateAccountList = false;

                // The comparison ignores case, so profiles named "beta" and "Alpha" end up as
                // Alpha, beta.
                Collections.sort(businesses, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject lhs, JSONObject rhs) {
                        return JSON.getStringfromJSON(lhs, "Name").compareToIgnoreCase(JSON.getStringfromJSON(rhs, "Name"));
                    }
                });

                // Depends on the static SplashScreenActivity.self being set. The stored values
                // come from the fields, so they match what confirmCode sent.
                android.content.SharedPreferences.Editor editor = SplashScreenActivity.self.getSharedPreferences("collectPreferences", Context.MODE_PRIVATE).edit();

                editor.putString("user_mobile", mobile_);
                editor.putString("user_country", country_.getID());
                editor.apply();
                listener.LoginManagerSuccess();
            }
        } else if (type == RequestType.login) {
            String error = JSON.getStringfromJSON(JSON.getObjectFromJSON(response, "Response"), "Message");
            if (error.length() > 0 && !error.equalsIgnoreCase("Success")) {
                listener.LoginManagerFail(error);
            } else {
                listener.LoginManagerSuccessWithObject(response);
            }
        } else if (type == RequestType.getAccounts) {
            String error = JSON.getStringfromJSON(JSON.getObjectFromJSON(response, "Response"), "Message");
            if (error.length() > 0 && !error.equalsIgnoreCase("Success")) {
                listener.LoginManagerFail(error);
            } else {

                businesses = new ArrayList<>();
                JSONArray responseArray = JSON.getJSONArrayfromJSON(response, "Profiles");
                for (int i = 0; i < responseArray.length(); i++) {
                    JSONObject json = JSON.getObjectFromJSON(responseArray, i);
                    businesses.add(json);
                }
                D.needUpdateAccountList = false;

                Collections.sort(businesses, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject lhs, JSONObject rhs) {
                        return JSON.getStringfromJSON(lhs, "Name").compareToIgnoreCase(JSON.getStringfromJSON(rhs, "Name"));
                    }
                });

                listener.LoginManagerSuccess();
            }
            android.content.SharedPreferences.Editor editor = SplashScreenActivity.self.getSharedPreferences("collectPreferences", Context.MODE_PRIVATE).edit();
            editor.apply();
        }

    }

    @Override
    public void URLRequestFailForUrlwithError(String url, String error) {

        // When a code request fails, the number typed on the sign-up screen is cleared if that
        // screen is present. Every failure is then forwarded to the listener.
        if (type == RequestType.getCode && SignUpPhoneActivity.self != null) {
            SignUpPhoneActivity.self.mEnteredPhoneNumber = "";
        }
        listener.LoginManagerFail(error);

    }

    public String getMobile() {
        return mobile_;
    }

    public void setMobile(String mobile) {
        mobile_ = mobile;
    }

    public void setCountry(Country mCountry) {
        country_ = mCountry;
    }

    public Country getCountry() {
        return country_;
    }

    public ArrayList<JSONObject> getBusinesses() {
        return businesses;
    }

    /**
     * Sets an empty list rather than null, so callers of getBusinesses can iterate without a null
     * check.
     */
    public void clearBusinesses() {
        businesses = new ArrayList<>();
    }

    public JSONObject getCurrentBusiness() {
        return currentBusiness;
    }

    /**
     * Only stored here. Nothing in this class reads it.
     */
    public void setCurrentBusiness(JSONObject business) {
        currentBusiness = business;
    }

}
