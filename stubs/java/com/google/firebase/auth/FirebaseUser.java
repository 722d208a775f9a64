// Stand-in for Firebase Authentication's FirebaseUser (com.google.firebase:firebase-auth): one
// email and password account of the in-memory FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;

/**
 * An account, made by FirebaseAuth.createUserWithEmailAndPassword.
 */
public class FirebaseUser {

    private final String uid;
    String password;

    FirebaseUser(String uid, String password) {
        this.uid = uid;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    /**
     * The ids of the providers that the account signs in with: only email and password here.
     */
    public List<String> getProviderData() {
        // Firebase returns UserInfo objects, not id strings.
        return Collections.singletonList("password");
    }

    public Task<Void> updatePassword(String password) {
        // No checks; Firebase may require a recent sign-in.
        this.password = password;
        return Tasks.forResult(null);
    }
}
