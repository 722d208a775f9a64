// Stand-in for the Firebase Realtime Database's DatabaseException (com.google.firebase:firebase-database).
package com.google.firebase.database;

/**
 * This is thrown when a value can't be written to the tree or read as the asked class.
 */
public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
