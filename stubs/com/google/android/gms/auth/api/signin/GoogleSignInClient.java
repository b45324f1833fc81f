/*
 * Stand-in for Google Sign-In's GoogleSignInClient (see GoogleSignIn in this folder).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    /** Starts the sign-in activity (the host's account picker). */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /** Nothing is cached here between sign-ins: an already completed Task. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
