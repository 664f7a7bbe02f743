package com.google.firebase;

import android.content.Context;

/** Stand-in for the Firebase app handle (SDK not served): nothing to set up, the other stand-ins need no options. */
public class FirebaseApp {

    private static final FirebaseApp INSTANCE = new FirebaseApp();

    public static FirebaseApp initializeApp(Context context) {
        return INSTANCE;
    }
}
