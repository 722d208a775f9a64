// Stand-in for Firebase Authentication's AuthResult (com.google.firebase:firebase-auth), the result
// type of the sign-in Tasks; the code reads nothing from it.
package com.google.firebase.auth;

public interface AuthResult {
}
