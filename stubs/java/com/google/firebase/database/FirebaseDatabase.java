// Stand-in for the Firebase Realtime Database's FirebaseDatabase (com.google.firebase:firebase-database):
// one tree of values in memory per process, shared by every screen as the server would be.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This holds the tree and the value listeners. A value is null, a String, a Number, a Boolean or a
 * Map of key to value; a map is never empty. Paths are kept as their keys, each followed by "/".
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private Object root;
    private final List<Listening> listenings = new ArrayList<>();

    /**
     * One value listener on one path. It is compared by identity, so a callback already posted
     * for a listener that was removed and added again is skipped.
     */
    private static class Listening {
        final String path;
        final ValueEventListener listener;

        Listening(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        // The path's keys are not checked, as in DatabaseReference.child; Firebase rejects the
        // same characters here.
        return new DatabaseReference(this, path);
    }

    Object get(String path) {
        Object node = root;
        for (String key : path.split("/"))
            if (!key.isEmpty())
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    /**
     * This stores a tree value (already converted) at path, then tells the listeners at, above
     * and below it.
     */
    void set(String path, Object value) {
        root = put(root, path.split("/"), 0, value);
        // Every listener on an overlapping path is told, even when its value did not change;
        // Firebase raises a value event only when the data at that path changes.
        for (Listening listening : listenings)
            if (listening.path.startsWith(path) || path.startsWith(listening.path))
                tell(listening, false);
    }

    /**
     * This gives node with value put at keys[i..]; a map that ends up empty gives null.
     */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length || keys[i].isEmpty())
            return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new LinkedHashMap<String, Object>();
        Object child = put(map.get(keys[i]), keys, i + 1, value);
        if (child == null)
            map.remove(keys[i]);
        else
            map.put(keys[i], child);
        return map.isEmpty() ? null : map;
    }

    void listen(String path, ValueEventListener listener, boolean once) {
        Listening listening = new Listening(path, listener);
        if (!once)
            listenings.add(listening);
        tell(listening, once);
    }

    void stopListening(String path, ValueEventListener listener) {
        for (int i = listenings.size() - 1; i >= 0; i--)
            if (listenings.get(i).path.equals(path) && listenings.get(i).listener == listener)
                listenings.remove(i);
    }

    /**
     * The snapshot is a copy of the value now; the call is posted to the main thread and skipped
     * if the listening has ended meanwhile.
     */
    private void tell(final Listening listening, final boolean once) {
        final DataSnapshot snapshot = new DataSnapshot(Values.toTree(get(listening.path)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (once || listenings.contains(listening))
                    listening.listener.onDataChange(snapshot);
            }
        });
    }
}
