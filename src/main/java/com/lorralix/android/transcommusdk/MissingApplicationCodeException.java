package com.lorralix.android.transcommusdk;

/**
 * Thrown when an SDK activity is started without the "ApplicationCode" extra.
 */
public final class MissingApplicationCodeException extends RuntimeException
{
    private static final long serialVersionUID = 2817359044617393120L;

    public MissingApplicationCodeException(final String message)
    {
        super(message);
    }
}
