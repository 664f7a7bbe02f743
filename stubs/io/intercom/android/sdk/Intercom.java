package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

/** Stand-in for the Intercom messenger (support chat service, not served): keeps no user and shows no messenger. */
public class Intercom {

    private static final Intercom CLIENT = new Intercom();

    public static void initialize(Application application, String apiKey, String appId) {
    }

    public static Intercom client() {
        return CLIENT;
    }

    public void registerIdentifiedUser(Registration registration) {
    }

    public void updateUser(UserAttributes attributes) {
    }

    public void displayMessenger() {
    }

    public void reset() {
    }
}
