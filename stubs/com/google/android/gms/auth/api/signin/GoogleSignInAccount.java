/*
 * Stand-in for Google Sign-In's GoogleSignInAccount (see GoogleSignIn in this folder). Its ID token
 * is, as a real one, a JWT whose payload carries the account's "email" claim; it is not signed.
 */
package com.google.android.gms.auth.api.signin;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getIdToken() {
        try {
            String header = part(new JSONObject().put("alg", "none").toString());
            return header + "." + part(new JSONObject().put("email", email).toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
