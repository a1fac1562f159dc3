/*
 * Shows the settings fragment in the content area, colors the status bar and action bar, and
 * handles the menu: up navigation, clearing entry-name suggestions, showing a debug string and
 * deleting all data. Each database action creates a new MyDataSource, opens it, runs one operation
 * and closes it.
 */
package de.torteria.adfree;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

public class SettingsActivity extends AppCompatActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate because it has to be in place before any views
        // are created.
        ThemeSetter.setThemeWithActionbarWithoutWallpaper(this);
        super.onCreate(savedInstanceState);

        Fragment prefsFragment = new SettingsFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replaces whatever sits in the content area; this also runs when the activity is
        // recreated, so a restored fragment is swapped for a new one.
        transaction.replace(android.R.id.content, prefsFragment).commit();

        ThemeSetter.setStatusBarColor(this, Util.getActionBarColor(this));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new IcsColorDrawable(Util.getActionBarColor(this)));



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_settings, menu);
        return true;
    }

    // refresh the activity
    public void refresh(){
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.clear_suggestions) {
            // Passes the clearing work as a Runnable to the question dialog, with null as the last
            // argument.
            MsgBox.ask(this, getString(R.string.clear_suggestions_for_entry_names2) , getString(android.R.string.ok), getString(android.R.string.cancel),
                    new Runnable() {
                        @Override
                        public void run() {
                            MyDataSource datasource = new MyDataSource(SettingsActivity.this);
                            datasource.open();
                            datasource.deleteSuggestedEntries();
                            datasource.close();
                        }

                    }, null);
            return true;
        }

        if (id == R.id.debug_info) {

            // Runs on the UI thread, and the data source is closed right after the toast is built.
            MyDataSource datasource = new MyDataSource(SettingsActivity.this);
            datasource.open();

            Toast.makeText(SettingsActivity.this, datasource.createDebugString(), Toast.LENGTH_LONG).show();
            datasource.close();
            return true;
        }

        if (id == R.id.delete_everything) {
            MsgBox.ask(this, getString(R.string.question_delete_everything), getString(android.R.string.ok), getString(android.R.string.cancel),
                    new Runnable() {
                        @Override
                        public void run() {
                            MyDataSource datasource = new MyDataSource(SettingsActivity.this);
                            datasource.open();
                            datasource.deleteEverything();
                            // Clears the static flag on MainActivity and ends this screen; the
                            // data source is closed after finish, which only schedules the
                            // activity's end.
                            MainActivity.setShowFragments(false);
                            SettingsActivity.this.finish();

                            datasource.close();
                        }

                    }, null);
            return true;
        }
        // Items that match no branch also return true, so the selection counts as handled and is
        // not passed on.
        return true;
    }
}
