/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth), a Google sign-in service whose
 * client no registry here serves. Plain stand-in: signing in with a Google credential makes the
 * account named by its ID token (the one the Google Sign-In stand-in handed over) the current user
 * until signOut(). Tasks are the real play-services-tasks ones, already completed.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Fails when the credential's ID token names no account. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String email = credential.email();
        if (email == null) {
            return Tasks.forException(new IllegalArgumentException("The ID token names no account"));
        }
        synchronized (this) {
            currentUser = new FirebaseUser(email);
        }
        return Tasks.forResult(new AuthResult() {
        });
    }
}
