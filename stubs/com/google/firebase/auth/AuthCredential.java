/*
 * Stand-in for Firebase Authentication's AuthCredential (see FirebaseAuth in this folder): a Google
 * ID token. As a real one, the token is a JWT whose payload carries the account's "email" claim;
 * this stand-in reads the claim and checks no signature.
 */
package com.google.firebase.auth;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class AuthCredential {
    private final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }

    /** The email claim of the token, or null when the token carries none. */
    String email() {
        String[] parts = idToken == null ? new String[0] : idToken.split("\\.", -1);
        if (parts.length < 2) {
            return null;
        }
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            return claims.optString("email", "").isEmpty() ? null : claims.getString("email");
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }
}
