// Stand-in for the Firebase Realtime Database's ValueEventListener (com.google.firebase:firebase-database).
package com.google.firebase.database;

/**
 * This is told the value at a path, on the main thread.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
