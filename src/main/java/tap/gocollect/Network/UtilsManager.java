/*
 * Turns a deep-link request token into an app destination. getDeepLink sends a GET with the shared
 * headers plus user and agent ids. On a successful reply, the screen id, bill id and merchant link
 * are taken from the reply's "action" object and the listener is told. getScreenName, getBillID
 * and getBillLink then read those stored values. A failed reply leaves the values from the last
 * success in place. The single instance reports to the listener last given to getInstance.
 */
package tap.gocollect.Network;

import java.util.HashMap;

import org.json.JSONObject;

import tap.gocollect.AuthFlow.ViewAvailabilityCallback;
import tap.gocollect.FrameWork.Localization.Localization;
import tap.gocollect.FrameWork.URLRequest.JSON;
import tap.gocollect.FrameWork.URLRequest.URLRequest;
import tap.gocollect.Helpers.SharedPreferences;
import tap.gocollect.Helpers.lo;
import tap.gocollect.NetworkUtil;

public class UtilsManager extends BaseManager implements URLRequest.URLRequestDelegate {


    public interface UtilsManagerListener {
        void UtilsManagerSuccess();

        void UtilsManagerFailWithError(String error);
    }

    private UtilsManagerListener listener;
    /**
     * Filled from the "action" object of each successful reply and overwritten by the next one.
     */
    private int screenID;
    private String billLink;
    private String billID;


    private static class UtilsManagerHelper {
        static final UtilsManager INSTANCE = new UtilsManager();
    }

    /**
     * The listener must also implement ViewAvailabilityCallback. It is stored before the cast, so
     * it remains stored even when the cast fails.
     */
    public static UtilsManager getInstance(UtilsManagerListener listener) {

        UtilsManagerHelper.INSTANCE.listener = listener;
        try {
            UtilsManagerHelper.INSTANCE.responseView = (ViewAvailabilityCallback) listener;
        } catch (ClassCastException e) {
            throw new BaseManager.ListenerCannotBeCastedToViewException();
        }
        return UtilsManagerHelper.INSTANCE;
    }

    /**
     * Throws unless a listener was set earlier through getInstance(listener).
     */
    public static UtilsManager getInstance() {
        if (UtilsManagerHelper.INSTANCE.listener == null) {
            throw new ListenerIsMissingException();
        }
        return UtilsManagerHelper.INSTANCE;
    }

    private HashMap<String, String> headersMap() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("LangCode", Localization.getInstance().getCurrentLocaleString().toUpperCase());
        headers.put("AppLicenseCode", SharedPreferences.getInstance().getApplicationLicenseCode());
        headers.put("APPVersion", NetworkUtil.getAppVersion());
        return headers;
    }


    /**
     * The user and agent ids go into this call's own header map, not the shared headers. The token
     * is appended without URL-encoding.
     */
    public void getDeepLink(String request_token, String user_id, String agent_id) {
        HashMap<String, String> headers = headersMap();
        headers.put("UserID", user_id);
        headers.put("AgentID", agent_id);
        new URLRequest(baseUrl() + "Account/GetDeepLink?request_token=" + request_token, "", headers, this, "GET");
    }


    @Override
    public void URLRequestProgressForUrlwithError(String url, int mProgress) {

    }

    @Override
    public void URLRequestSuccessForUrlandResponseData(String url, String data) {
        JSONObject response = JSON.makeObjectFromString(data);


        // Failure is a non-empty response_message other than "SUCCESS" in any case. For example,
        // an empty message or "success" both take the success branch.
        if (JSON.getStringfromJSON(response, "response_message").length() > 0 && !JSON.getStringfromJSON(response, "response_message").equalsIgnoreCase("SUCCESS")) {
            listener.UtilsManagerFailWithError(JSON.getStringfromJSON(response, "response_message"));
        } else {
            JSONObject action = JSON.getObjectFromJSON(response, "action");
            screenID = JSON.getIntegerFromJSON(action, "screenID");
            billID = JSON.getStringfromJSON(action, "billID");

            billLink = JSON.getStringfromJSON(action, "merchantLink");

            listener.UtilsManagerSuccess();
        }
    }

    @Override
    public void URLRequestFailForUrlwithError(String url, String error) {
        // The error is logged and then forwarded unchanged.
        lo.g(error);
        listener.UtilsManagerFailWithError(error);
    }

    // Maps the deep link's numeric screen id to the app's screen key
    public String getScreenName() {
        // Any id outside 1 to 8 falls to default and returns an empty string. For example, 3 gives
        // "sendbill" and 9 gives "".
        String s = "";

        switch (screenID) {
            case 1:
                s = "bankInfo";
                break;

            case 2:
                s = "busInfo";
                break;

            case 3:
                s = "sendbill";
                break;

            case 4:
                s = "pendingbills";
                break;

            case 5:
                s = "settingsInfo";
                break;

            case 6:
                s = "announce";
                break;

            case 7:
                s = "talktous";
                break;
            case 8:
                s = "viewbill";
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * Stays null until the first successful deep-link reply.
     */
    public String getBillID() {
        return billID;
    }

    public String getBillLink() {
        return billLink;
    }

}
