package com.github.ajalt.reprint.core;

// Stand-in for the Reprint fingerprint library (no registry serves it): the result callback of Reprint.authenticate.
public interface AuthenticationListener {

    void onSuccess(int moduleTag);

    void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage,
                   int moduleTag, int errorCode);
}
