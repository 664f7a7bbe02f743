package com.google.firebase.database;

/** Part of the Firebase Realtime Database stand-in (see FirebaseDatabase): a path in the tree. */
public class DatabaseReference {

    private final FirebaseDatabase db;
    final String path;

    DatabaseReference(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    /**
     * No character of the path is checked here, whereas the Firebase SDK rejects a path containing
     * '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.deliver(path, listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(path, listener);
        return listener;
    }

    public void setValue(Object value) {
        db.write(path, value);
    }
}
