// Stand-in for the Firebase Realtime Database's DatabaseReference (com.google.firebase:firebase-database):
// a path in the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

/**
 * The path is kept as its keys, each followed by "/" ("" is the root), so one path is under
 * another when it starts with it.
 */
public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    /**
     * This is told on the main thread once a write has been stored; the error is null then.
     */
    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        StringBuilder keys = new StringBuilder();
        for (String key : path.split("/"))
            if (!key.isEmpty())
                keys.append(key).append('/');
        this.path = keys.toString();
    }

    public DatabaseReference child(String path) {
        // Keys are not checked here; Firebase throws DatabaseException for a path containing '.',
        // '#', '$', '[' or ']'.
        return new DatabaseReference(database, this.path + path);
    }

    public FirebaseDatabase getDatabase() {
        return database;
    }

    /**
     * A value that can't be written throws DatabaseException here, before anything is stored.
     */
    public void setValue(Object value, final CompletionListener listener) {
        database.set(path, Values.toTree(value));
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(null, DatabaseReference.this);
                }
            });
    }

    /**
     * The listener is told the value now and after every write at, above or below this path,
     * until it is removed.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.stopListening(path, listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(path, listener, true);
    }
}
