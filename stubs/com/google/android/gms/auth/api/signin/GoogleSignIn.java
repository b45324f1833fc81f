/*
 * Stand-in for Google Sign-In's GoogleSignIn (com.google.android.gms.auth.api.signin, of
 * play-services-auth, which no registry here serves; GoogleSignInOptions and GoogleSignInAccount
 * are the real ones of play-services-base). Plain stand-in: the sign-in activity (Google's account
 * picker) is the host's part. Its result Intent carries the chosen account's email under
 * AccountManager.KEY_ACCOUNT_NAME ("authAccount"); a result without one is a failed sign-in, as
 * when the user backs out of the picker.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;

public final class GoogleSignIn {
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED of the real library. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The account the sign-in activity answered with: an already completed Task. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        // The library's own factory (as its fromAccount uses): id, ID token, email, display,
        // given and family name, photo, expiry, obfuscated id, granted scopes.
        return Tasks.forResult(GoogleSignInAccount.zaa(null, idToken(email), email, null, null, null,
                null, 0L, email, new HashSet<>()));
    }

    /** As Google's ID token, a JWT whose payload carries the "email" claim; this one is unsigned. */
    private static String idToken(String email) {
        try {
            return part(new JSONObject().put("alg", "none")) + "." + part(new JSONObject().put("email", email)) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String part(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
