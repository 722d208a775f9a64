// Stand-in for Firebase Authentication's FirebaseAuth (com.google.firebase:firebase-auth): email and
// password accounts kept in memory, one service per process.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The sign-in service. Accounts are kept by email. Each sign-in and sign-out tells every auth state
 * listener, on the main thread.
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /**
     * Accounts last only while the process runs, unlike Firebase, which keeps them on its servers.
     */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    /**
     * This is told of the signed-in user each time it changes, and once when it is added.
     */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * This is null while no one is signed in.
     */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * An unknown email fails with FirebaseAuthInvalidUserException, a wrong password with
     * FirebaseAuthInvalidCredentialsException.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null)
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no user with the email " + email));
        if (!user.password.equals(password))
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid"));
        // The user is set and the Task is already complete when this returns; Firebase completes
        // it after a round trip to its servers.
        setCurrentUser(user);
        return Tasks.forResult(null);
    }

    /**
     * This makes an account with a new uid and signs it in. A taken email fails with
     * FirebaseAuthUserCollisionException.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // No email format or password strength check is made here; Firebase fails a password under
        // six characters with FirebaseAuthWeakPasswordException.
        if (accounts.containsKey(email))
            return Tasks.forException(new FirebaseAuthUserCollisionException("The email " + email + " is already in use"));
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString(), password);
        accounts.put(email, user);
        setCurrentUser(user);
        return Tasks.forResult(null);
    }

    /**
     * No mail is sent; the reset fails for an email that has no account.
     */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email))
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no user with the email " + email));
        return Tasks.forResult(null);
    }

    public void signOut() {
        setCurrentUser(null);
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners)
            tell(listener);
    }

    /**
     * The call is posted to the main thread and skipped if the listener was removed meanwhile.
     */
    private void tell(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener))
                    listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
