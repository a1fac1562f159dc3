/*
 * List-based counterpart of BaseActivity: it records the time on pause and checks the PIN before
 * resetting the timestamp on resume, but it does not refresh the widget on pause.
 */
package de.torteria.adfree;

import android.app.ListActivity;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class BaseListActivity extends ListActivity {

    protected void onPause() {
        Util.getInstance().setTimestampToNow();
        super.onPause();
    }

    protected void onResume() {
        Util.getInstance().checkPin(this);
        Util.getInstance().setTimestampToNow();
        super.onResume();
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
