package com.github.ajalt.reprint.core;

// Stand-in for the Reprint fingerprint library (no registry serves it): why an authentication failed.
public enum AuthenticationFailureReason {
    UNKNOWN
}
