/*
 * Application subclass that initializes the Reprint library at startup and installs a StrictMode
 * VM policy built with no detections or penalties set.
 */
package de.torteria.adfree;

import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;

import com.github.ajalt.reprint.core.Reprint;

public class TorteRiaApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Reprint.initialize(this);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .build());
    }
}
