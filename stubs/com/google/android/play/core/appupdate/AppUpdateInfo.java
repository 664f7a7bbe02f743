package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

/** Part of the Play Core stand-in (see AppUpdateManager): no update is ever available. */
public class AppUpdateInfo {

    public int updateAvailability() {
        return UpdateAvailability.UPDATE_NOT_AVAILABLE;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return false;
    }
}
