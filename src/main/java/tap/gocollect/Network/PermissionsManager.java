/*
 * Holds the listener and response view for a permissions exchange as a lazily created singleton.
 * Only the getInstance variants act here, and they differ in how they treat a missing listener.
 */
package tap.gocollect.Network;

import tap.gocollect.AuthFlow.ViewAvailabilityCallback;

public class PermissionsManager extends BaseManager {

    public interface PermissionsManagerListener {
        void sendPermissionsSuccess();

        void sendPermissionsFail();
    }

    private PermissionsManagerListener listener;

    private static class PermissionsManagerHelper {
        static final PermissionsManager INSTANCE = new PermissionsManager();
    }

    /**
     * Throws only when both the new listener and the stored one are null. A null listener passed
     * while one is stored clears it, so a later no-argument getInstance will throw.
     */
    public static PermissionsManager getInstance(PermissionsManagerListener listener, ViewAvailabilityCallback responseView) {

        if (listener != null || PermissionsManagerHelper.INSTANCE.listener != null) {
            PermissionsManagerHelper.INSTANCE.listener = listener;
            PermissionsManagerHelper.INSTANCE.responseView = responseView;
        } else {
            throw new BaseManager.ListenerIsMissingException();
        }
        return PermissionsManagerHelper.INSTANCE;
    }

    /**
     * Stores the listener before casting it, so a listener that is not a ViewAvailabilityCallback
     * stays stored even though the exception is thrown.
     */
    public static PermissionsManager getInstance(PermissionsManagerListener listener) {
        PermissionsManagerHelper.INSTANCE.listener = listener;
        try {
            PermissionsManagerHelper.INSTANCE.responseView = (ViewAvailabilityCallback) listener;
        } catch (ClassCastException e) {
            throw new BaseManager.ListenerCannotBeCastedToViewException();
        }
        return PermissionsManagerHelper.INSTANCE;
    }

    /**
     * Needs a listener set by an earlier call.
     */
    public static PermissionsManager getInstance() {
        if (PermissionsManagerHelper.INSTANCE.listener == null) {
            throw new BaseManager.ListenerIsMissingException();
        }
        return PermissionsManagerHelper.INSTANCE;
    }
}
