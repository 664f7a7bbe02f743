package tap.gocollect.Network;

import tap.gocollect.AuthFlow.ViewAvailabilityCallback;
import tap.gocollect.Helpers.SharedPreferences;

/**
 * Base of the network managers: the two backend bases from collectPreferences and the screen that
 * waits for the answer.
 */
public class BaseManager {

    protected ViewAvailabilityCallback responseView;

    public static class ListenerIsMissingException extends RuntimeException {
    }

    public static class ListenerCannotBeCastedToViewException extends RuntimeException {
    }

    /** The registration (buireg) base, ending in "/". */
    protected String baseUrl() {
        return SharedPreferences.getInstance().getBuiRegURL() + "/";
    }

    /** The Collect base, ending in "/". */
    protected String baseUrl2() {
        return SharedPreferences.getInstance().getBaseURL() + "/";
    }
}
