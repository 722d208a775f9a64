// Stand-in for the Firebase Realtime Database's DatabaseError (com.google.firebase:firebase-database).
// The in-memory tree never fails, so nothing here makes one.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
