package com.google.android.play.core.install.model;

/** Part of the Play Core stand-in (see appupdate.AppUpdateManager). */
public class UpdateAvailability {

    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;
}
