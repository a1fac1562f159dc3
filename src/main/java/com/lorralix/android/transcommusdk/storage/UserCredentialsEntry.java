/*
 * Immutable holder for one username and password pair, as returned by
 * TransCommuStorage.getUserCredentials.
 */
package com.lorralix.android.transcommusdk.storage;

/**
 * A stored TransCommu username and password.
 */
public final class UserCredentialsEntry
{
    private final String username;
    private final String password;

    public UserCredentialsEntry(final String username, final String password)
    {
        this.username = username;
        this.password = password;
    }

    public String getUsername()
    {
        return this.username;
    }

    public String getPassword()
    {
        return this.password;
    }
}
