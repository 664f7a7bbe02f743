package com.google.firebase.database;

/** Part of the Firebase Realtime Database stand-in (see FirebaseDatabase): the local tree never cancels a read. */
public class DatabaseError {
}
