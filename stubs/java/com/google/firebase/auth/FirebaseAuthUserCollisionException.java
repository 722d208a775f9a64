// Stand-in for Firebase Authentication's FirebaseAuthUserCollisionException (com.google.firebase:firebase-auth).
package com.google.firebase.auth;

/**
 * An auth Task fails with this when the email is taken by another account.
 */
public class FirebaseAuthUserCollisionException extends Exception {

    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
