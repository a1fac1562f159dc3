/*
 * Keeps one username and password pair in a SharedPreferences file named "TransCommu". Every
 * instance opens the same file, so a pair written through one instance is read by any other.
 * LoginActivity writes the pair after a successful login or account creation.
 */
package com.lorralix.android.transcommusdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's private store on the device: the logged-in user's credentials, in SharedPreferences.
 */
public final class TransCommuStorage
{
    private static final String PREFERENCES_NAME = "TransCommu";
    private static final String USERNAME_KEY = "Username";
    private static final String PASSWORD_KEY = "Password";

    private final SharedPreferences preferences;

    public TransCommuStorage(final Context context)
    {
        // MODE_PRIVATE keeps the file readable only by this app.
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored credentials, or null when nobody is logged in
     */
    public UserCredentialsEntry getUserCredentials()
    {
        final String username = this.preferences.getString(USERNAME_KEY, null);
        final String password = this.preferences.getString(PASSWORD_KEY, null);
        // Both keys must be present; if either is missing the result is null, as if nobody were
        // logged in.
        if(username == null || password == null){
            return null;
        }
        return new UserCredentialsEntry(username, password);
    }

    public void setUserCredentials(final String username, final String password)
    {
        // Both keys go in one edit; commit writes them synchronously before returning.
        this.preferences.edit()
            .putString(USERNAME_KEY, username)
            .putString(PASSWORD_KEY, password)
            .commit();
    }

    public void deleteUserCredentials()
    {
        // Removes both keys in one edit, after which getUserCredentials returns null.
        this.preferences.edit()
            .remove(USERNAME_KEY)
            .remove(PASSWORD_KEY)
            .commit();
    }
}
