package com.google.firebase.crashlytics;

/** Stand-in for Firebase Crashlytics (crash reporting service, not served): collects and sends nothing. */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }
}
