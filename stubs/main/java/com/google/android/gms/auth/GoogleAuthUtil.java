package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

// Stand-in for Google Play services sign-in (not on this machine), called by google-api-client-android's
// GoogleAccountCredential: the token is "token-" followed by the account name, so a local Drive stand-in can tell
// who calls.
public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return "token-" + accountName;
    }

    public static void invalidateToken(Context context, String token) {
    }
}
