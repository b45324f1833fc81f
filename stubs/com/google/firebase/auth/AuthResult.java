/*
 * Stand-in for Firebase Authentication's AuthResult (see FirebaseAuth in this folder): the result
 * type of a sign-in; the app reads only whether the sign-in succeeded.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
