/*
 * Base activity that, on every pause, records the current time and refreshes the widget through
 * Util. On every resume it asks Util to check the PIN and then resets that timestamp.
 */
package de.torteria.adfree;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {


    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    protected void onPause() {
        
        Util.getInstance().setTimestampToNow();
        Util.getInstance().updateWidget(this);
        super.onPause();

    }

    protected void onResume() {

        // The PIN check runs before the timestamp is refreshed.
        Util.getInstance().checkPin(this);
        Util.getInstance().setTimestampToNow();
        super.onResume();
    }
}
