// Stand-in for Firebase Realtime Database, which can't be had here: one in-memory tree shared by
// the whole process, with value listeners that hear changes at, above or below their path.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Map<String, Object> tree = new HashMap<>();
    private final List<String> listenerPaths = new ArrayList<>();
    private final List<ValueEventListener> listeners = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        // Any key is accepted, whereas Firebase rejects paths that hold . # $ [ or ].
        String[] keys = path.split("/");
        Map<String, Object> node = tree;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(node.get(keys[i]) instanceof Map)) {
                node.put(keys[i], new HashMap<String, Object>());
            }
            node = (Map<String, Object>) node.get(keys[i]);
        }
        if (value == null) {
            node.remove(keys[keys.length - 1]);
        } else {
            node.put(keys[keys.length - 1], value);
        }
        // Every write touching the path fires the listener, even when the value is unchanged,
        // whereas Firebase raises a value event only when the data there changes.
        for (int i = 0; i < listeners.size(); i++) {
            String listenerPath = listenerPaths.get(i);
            if (listenerPath.equals(path) || listenerPath.startsWith(path + "/") || path.startsWith(listenerPath + "/")) {
                deliver(listenerPath, listeners.get(i));
            }
        }
    }

    synchronized void listen(String path, ValueEventListener listener, boolean persistent) {
        if (persistent) {
            listenerPaths.add(path);
            listeners.add(listener);
        }
        deliver(path, listener);
    }

    synchronized void unlisten(String path, ValueEventListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i) == listener && listenerPaths.get(i).equals(path)) {
                listeners.remove(i);
                listenerPaths.remove(i);
            }
        }
    }

    /** Like the real client, hands each listener a snapshot of that moment on the main thread. */
    private void deliver(String path, ValueEventListener listener) {
        Object value = tree;
        for (String key : path.split("/")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        if (value instanceof Map && ((Map<?, ?>) value).isEmpty()) {
            value = null;
        }
        DataSnapshot snapshot = new DataSnapshot(DatabaseReference.MAPPER.convertValue(value, Object.class));
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }
}
