package com.google.firebase.database;

/** Part of the Firebase Realtime Database stand-in (see FirebaseDatabase): a node's value at one moment. */
public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** HashMap for an object, ArrayList for an array, String, Long, Double or Boolean; null when the node is absent. */
    public Object getValue() {
        return value;
    }
}
