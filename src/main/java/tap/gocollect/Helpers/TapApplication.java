/*
 * Application subclass that sets up logging, Firebase Database offline persistence, fonts,
 * Intercom and analytics loggers once per process. It exposes the application context statically
 * for helpers that have none of their own. Its event helpers return this, so calls chain after
 * app(activity). It also keeps a static visibility flag that callers set and read.
 */
package tap.gocollect.Helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;

import io.intercom.android.sdk.Intercom;

public class TapApplication extends MultiDexApplication {
    /**
     * Null until onCreate runs.
     */
    private static Context context;
    Thread.UncaughtExceptionHandler myHandler = null;
    public static Context getContext() {
        return context;
    }
    public static FirebaseAnalytics mFirebaseAnalytics;
    public static AppEventsLogger appEventsLogger;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the other setup calls, so any that reach getContext find it set.
        TapApplication.context = getApplicationContext();
        lo.init(this);
        // Firebase requires this before any other use of the database instance.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        FontHelper.getInstance().init(this);
        //set intercom
        Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        appEventsLogger = AppEventsLogger.newLogger(this);
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }

    /**
     * Logs "openController" with the controller name as item ID; mFirebaseAnalytics is null until
     * onCreate.
     */
    public TapApplication openController(String controllerName)
    {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, controllerName);

        mFirebaseAnalytics.logEvent("openController", params);
        return this;
    }

    public TapApplication postAction(String screenName, String screenClass, String actionName) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, screenName);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, screenClass);
        mFirebaseAnalytics.logEvent(actionName, params);
        return this;
    }

    public static TapApplication app(Activity activity) {
        // Throws ClassCastException unless the manifest's application class is TapApplication;
        // setCrashLogger only returns this.
        TapApplication app = (TapApplication) activity.getApplication();

        app.setCrashLogger(activity);
        return app;
    }

    public TapApplication setCrashLogger(Activity activity){
        return this;
    }

    public TapApplication postFacebookEvents(String screenName, String screenClass,String eventName) {
        Bundle params = new Bundle();
        // The screen name is the parameter key: ("Home", "HomeActivity", "view") logs event "view"
        // with {Home: HomeActivity}.
        params.putString(screenName, screenClass);
        appEventsLogger.logEvent(eventName, params);
        return this;
    }

    /**
     * Holds whatever setIsAppVisible last received, and is false before the first call.
     */
    private static boolean activityVisible;

    public static void setIsAppVisible(boolean activityVisible) {
        TapApplication.activityVisible = activityVisible;
    }

    public static boolean isAppVisible() {
        return activityVisible;
    }
}
