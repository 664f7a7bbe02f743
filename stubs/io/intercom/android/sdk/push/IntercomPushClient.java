package io.intercom.android.sdk.push;

import android.app.Application;

/** Part of the Intercom stand-in (see io.intercom.android.sdk.Intercom): the push token goes nowhere. */
public class IntercomPushClient {

    public void sendTokenToIntercom(Application application, String token) {
    }
}
