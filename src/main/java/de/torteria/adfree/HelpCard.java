/*
 * Shows a dismissable help card inside a given view until the user has dismissed it once. The
 * named preference, true by default, is checked first. A worker thread then waits 200 ms, after
 * which, on the UI thread, the card becomes visible and its button hides it and stores false, so
 * later calls return early.
 */
package de.torteria.adfree;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

public class HelpCard {
    static void setupHelp(final View v, final Activity act, final int idLayout, final int idButton, final String pref) {
        // Setup help layouts
        boolean show = PrefHelper.readPrefBool(pref, act, true);
        if (!show){
           return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupted sleep simply shows the card sooner.
                    Thread.sleep(200);
                } catch (InterruptedException e) {

                }
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        v.findViewById(idLayout).setVisibility(View.VISIBLE);
                        ((Button) v.findViewById(idButton)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clicked) {
                                v.findViewById(idLayout).setVisibility(View.GONE);
                                PrefHelper.writePref(pref, false, act);
                            }
                        });
                    }
                });
            }
        }).start();
    }
}
