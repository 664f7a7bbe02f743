package com.facebook;

import android.content.Context;

/** Stand-in for the Facebook SDK (app-events service; the served one clashes with AndroidX): sets nothing up. */
public class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }

    public static void setIsDebugEnabled(boolean enabled) {
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }
}
