package com.github.ajalt.reprint.core;

import android.content.Context;

// Stand-in for the Reprint fingerprint library (no registry serves it): a device without fingerprint hardware.
public class Reprint {

    public static void initialize(Context context) {
    }

    public static boolean isHardwarePresent() {
        return false;
    }

    public static boolean hasFingerprintRegistered() {
        return false;
    }

    // Without hardware no authentication starts, so the listener is never called.
    public static void authenticate(AuthenticationListener listener) {
    }

    public static void cancelAuthentication() {
    }
}
