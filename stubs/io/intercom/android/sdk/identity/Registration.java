package io.intercom.android.sdk.identity;

/** Part of the Intercom stand-in (see io.intercom.android.sdk.Intercom). */
public class Registration {

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        return this;
    }
}
