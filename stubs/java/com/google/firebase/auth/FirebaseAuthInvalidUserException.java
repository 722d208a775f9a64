// Stand-in for Firebase Authentication's FirebaseAuthInvalidUserException (com.google.firebase:firebase-auth).
package com.google.firebase.auth;

/**
 * An auth Task fails with this when there is no account with the email.
 */
public class FirebaseAuthInvalidUserException extends Exception {

    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}
