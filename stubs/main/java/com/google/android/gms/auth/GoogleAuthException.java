package com.google.android.gms.auth;

// Stand-in for Google Play services sign-in (not on this machine): the sign-in failure that
// GoogleAccountCredential catches.
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
