/*
 * Stand-in for Firebase Authentication's GoogleAuthProvider (see FirebaseAuth in this folder).
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    /** A credential for Google's ID token; the access token is not used by this stand-in. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
