package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Stand-in for the Firebase Realtime Database (not served): a JSON tree held in memory, loaded
 * from firebase-database.json on the class path (stubs/). References address it by slash paths;
 * single and permanent value listeners get the node's value on the main looper, as with the real
 * SDK, and setValue writes into the tree and tells the permanent listeners whose node it touches.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final Map<String, Object> root;
    private final List<Object[]> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private FirebaseDatabase(Map<String, Object> root) {
        this.root = root;
    }

    @SuppressWarnings("unchecked")
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            try (InputStream in = FirebaseDatabase.class.getClassLoader().getResourceAsStream("firebase-database.json")) {
                String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                instance = new FirebaseDatabase((Map<String, Object>) toJava(new JSONObject(json)));
            } catch (Exception e) {
                throw new IllegalStateException("firebase-database.json: " + e, e);
            }
        }
        return instance;
    }

    /** Only a cache switch in the real SDK; this tree lives in memory. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path.replaceAll("^/+|/+$", ""));
    }

    synchronized void deliver(String path, final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(copy(read(path)));
        main.post(() -> listener.onDataChange(snapshot));
    }

    synchronized void listen(String path, ValueEventListener listener) {
        listeners.add(new Object[]{path, listener});
        deliver(path, listener);
    }

    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        String[] keys = path.split("/");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = node.get(keys[i]);
            if (!(next instanceof Map)) {
                next = new HashMap<String, Object>();
                node.put(keys[i], next);
            }
            node = (Map<String, Object>) next;
        }
        // A null value is stored as an entry mapped to null, so a snapshot of the parent still
        // lists the key. The Firebase SDK instead deletes the node, and a parent left empty
        // disappears with it.
        node.put(keys[keys.length - 1], copy(value));
        for (Object[] l : listeners) {
            String p = (String) l[0];
            if (p.equals(path) || path.startsWith(p + "/") || p.startsWith(path + "/")) {
                deliver(p, (ValueEventListener) l[1]);
            }
        }
    }

    private Object read(String path) {
        Object node = root;
        for (String key : path.split("/")) {
            if (key.isEmpty()) continue;
            if (node instanceof Map) node = ((Map<?, ?>) node).get(key);
            else if (node instanceof List && key.matches("\\d+") && Integer.parseInt(key) < ((List<?>) node).size())
                node = ((List<?>) node).get(Integer.parseInt(key));
            else return null;
        }
        return node;
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(String.valueOf(e.getKey()), copy(e.getValue()));
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(copy(o));
            return list;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        return value;
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> it = ((JSONObject) json).keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        if (json == JSONObject.NULL) return null;
        return copy(json);
    }
}
