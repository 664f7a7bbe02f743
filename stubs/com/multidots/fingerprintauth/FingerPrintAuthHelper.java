/*
 * Stand-in for fingerprint-auth's helper (com.multidots.fingerprintauth is not served): hands on to
 * the platform FingerprintManager and reports to the callback. A read that is not recognised is
 * reported with error code -1; help and error codes are the platform's.
 */
package com.multidots.fingerprintauth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

public class FingerPrintAuthHelper {
    private final Context context;
    private final FingerPrintAuthCallback callback;

    private FingerPrintAuthHelper(Context context, FingerPrintAuthCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static FingerPrintAuthHelper getHelper(Context context, FingerPrintAuthCallback callback) {
        return new FingerPrintAuthHelper(context, callback);
    }

    public void startAuth() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onBelowMarshmallow();
            return;
        }
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        if (manager == null || !manager.isHardwareDetected()) {
            callback.onNoFingerPrintHardwareFound();
        } else if (!manager.hasEnrolledFingerprints()) {
            callback.onNoFingerPrintRegistered();
        } else {
            // The read starts without a CryptoObject, so result.getCryptoObject() is null and
            // onAuthSuccess always receives null from this stub.
            manager.authenticate(null, new CancellationSignal(), 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    callback.onAuthSuccess(result.getCryptoObject());
                }

                @Override
                public void onAuthenticationFailed() {
                    callback.onAuthFailed(-1, "Fingerprint not recognised.");
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    callback.onAuthFailed(helpCode, String.valueOf(helpString));
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    callback.onAuthFailed(errorCode, String.valueOf(errString));
                }
            }, null);
        }
    }
}
