package com.google.android.gms.auth;

import android.content.Intent;

// Stand-in for Google Play services sign-in (not on this machine): a sign-in failure the user can fix through
// the screen its intent opens.
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
