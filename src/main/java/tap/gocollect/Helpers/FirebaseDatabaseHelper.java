/*
 * Loads five paths from the Firebase Realtime Database, passes each snapshot's value to one
 * callback, and signals once every path has loaded. The constructor binds each enum item to its
 * reference and marks it not ready. setupDataBase stores the callback and starts a one-shot read
 * per item. Each successful read calls setResponse and marks its item ready, and the flip of the
 * last flag fires databaseInitStatus(true). setPermanentListener then re-reads an item whenever it
 * changes, so later updates reach setResponse the same way. setupDataBase must run first, because
 * every read result calls the stored callback.
 */
package tap.gocollect.Helpers;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

public class FirebaseDatabaseHelper {

    /**
     * Each key is a path from the database root, so "s_langs/langs" names a nested node. Because
     * enum constants are shared, each new helper reassigns their references.
     */
    public enum DB_Helper_Items {

        Localization("loc"),
        SupportedLangs("s_langs/langs"),
        SupportedLangsImages("s_langs/images"),
        Countries("Countries"),
        Errors("errors");

        private String key;
        private DatabaseReference databaseReference;

        DB_Helper_Items(String key) {
            this.key = key;
        }
    }

    private DatabaseCallback callbackListener;
    /**
     * Holds one flag per enum item, all false at construction, and only processResponse sets a
     * flag to true.
     */
    private HashMap<DB_Helper_Items, Boolean> initStatusMap;

    public FirebaseDatabaseHelper() {

        FirebaseDatabase db = FirebaseDatabase.getInstance();

        for (DB_Helper_Items item : DB_Helper_Items.values()) {
            item.databaseReference = db.getReference(item.key);
        }

        initStatusMap = new HashMap<>();

        for (DB_Helper_Items item : DB_Helper_Items.values()) {
            initStatusMap.put(item, false);
        }
    }

    public interface DatabaseCallback {
        void databaseInitStatus(boolean ready);

        void setResponse(DB_Helper_Items item, Object data);
    }

    public void setupDataBase(DatabaseCallback callback) {
        lo.g("DB start at: " + System.currentTimeMillis());
        callbackListener = callback;
        for (DB_Helper_Items item : DB_Helper_Items.values()) {
            setSingleEventListener(item);
        }
    }

    private void setSingleEventListener(final DB_Helper_Items item) {
        // A cancelled read leaves its item not ready and, until the database is ready, reports
        // databaseInitStatus(false).
        item.databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                processResponse(item, dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (!isDatabaseReady())
                    callbackListener.databaseInitStatus(false);
            }
        });
    }

    private void processResponse(DB_Helper_Items item, DataSnapshot dataSnapshot) {

        lo.g("DB " + item + " at: " + System.currentTimeMillis());

        Object data = dataSnapshot.getValue();

        callbackListener.setResponse(item, data);

        setInitParam(item, true);
    }

    private void setInitParam(DB_Helper_Items item, boolean status) {
        // Readiness is checked only when a flag changes. If four items are ready and the fifth
        // arrives, the callback fires once, and later re-reads of an already ready item do not
        // fire it again.
        if (initStatusMap.get(item) != status) {
            initStatusMap.put(item, status);
            if (isDatabaseReady()) {
                callbackListener.databaseInitStatus(true);
            }
        }
    }

    public void setPermanentListener() {

        lo.g("DB setPermanentListener at: " + System.currentTimeMillis());

        for (DB_Helper_Items item : DB_Helper_Items.values()) {
            setOnChangeListener(item);
        }
    }

    /**
     * Returns true only when every item's flag is true.
     */
    private boolean isDatabaseReady() {
        boolean ready = true;
        for (Boolean flag : initStatusMap.values()) {
            if (!flag) {
                ready = false;
                break;
            }
        }
        return ready;
    }

    private void setOnChangeListener(final DB_Helper_Items item) {
        // A value listener fires with the current data and again on each change, so each item gets
        // at least one more one-shot read and is reported again through setResponse.
        item.databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                setSingleEventListener(item);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Writes an empty string at addLocalization/key/value, using both arguments as path segments.
     */
    public static void postUnsupportedKey(String key, String value) {
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        db.getReference("addLocalization").child(key).child(value).setValue("");
    }

}
