package com.google.android.play.core.appupdate;

import android.content.Context;

/** Part of the Play Core stand-in (see AppUpdateManager). */
public class AppUpdateManagerFactory {

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
