/*
 * Drives MainActivity through its first start and through a database upgrade, moving from one
 * activity instance to the next with restartOf, which builds a new MainActivity from the intent
 * the previous one started. The first test passes the consent dialog, accepts the offer of default
 * categories, and counts the rows shown. The second test strips the recurring columns from the
 * schema, inserts a series of rows, and checks what the migration leaves behind. countCategories
 * polls because the categories are loaded off the main thread.
 */
package de.torteria.adfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** A1: the first start asks for consent, then offers the default categories, then shows them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartCreatesTheDefaultCategories() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Answering the consent dialog makes MainActivity start a new instance of itself, and
        // restartOf asserts that this launch happened.
        consent.findViewById(R.id.showPersonalized).performClick();

        MainActivity second = restartOf(first);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        MainActivity third = restartOf(second);
        RecyclerView list = (RecyclerView) third.findViewById(R.id.gridView);
        // After the offer is accepted, exactly eight category rows are expected on the restarted
        // page.
        assertEquals(8, countCategories(list));
    }

    /** A1: an old database without the recurring columns is migrated: a series of entries 89 days apart keeps its first entry, every three months. */
    @Test
    public void oldDatabaseIsMigrated() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        MyDataSource ds = MainPagesTest.openData(ctx);
        // The same database file is opened directly, so that the columns can be dropped to rebuild
        // the older schema before MainActivity ever opens it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("budgetbook.db").getPath(), null, 0);
        for (String column : new String[] {"recurring", "end_date", "interval"}) {
            db.execSQL("alter table entries drop column " + column);
        }
        // A day is 86,400,000 ms. The three rows S, S1 and S2 share father_uuid 'S' and fall 178
        // days ago, 89 days ago and now.
        long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
        String insert = "insert into entries (uuid, father_uuid, name, date_num, value, deleted, changed) values (?, 'S', 'Gym', ?, 9, 0, 0)";
        for (int i = 0; i < 3; i++) {
            db.execSQL(insert, new Object[] {i == 0 ? "S" : "S" + i, now - (2 - i) * 89 * day});
        }
        db.close();
        ds.close();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls for up to 200 × 20 ms, about four seconds, until MainActivity has started its next
        // activity. peek leaves that intent in the queue for restartOf to take.
        for (int i = 0; i < 200 && shadowOf(main).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        restartOf(main);
        // The data source was closed before MainActivity started, so it has to be opened again
        // before the entries are read.
        ds.open();
        ArrayList<Entry> entries = ds.getAllEntries();
        ds.close();
        // Only row S is expected to remain, now carrying an interval of 3.
        assertEquals(1, entries.size());
        assertEquals("S", entries.get(0).getUuid());
        assertEquals(3, entries.get(0).getInterval());
    }

    static MainActivity restartOf(MainActivity activity) {
        // The main looper is idled first, so that a launch posted from a callback is already
        // recorded when the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Waits for FragmentMain's loader thread, then counts the rows that hold a category. */
    static int countCategories(RecyclerView list) throws InterruptedException {
        // count is reset on every pass, and the loop ends as soon as one pass finds a category
        // row. If none is found in about four seconds, the method returns 0.
        int count = 0;
        for (int i = 0; i < 200 && count == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            CategoryListAdapter adapter = (CategoryListAdapter) list.getAdapter();
            count = 0;
            for (int p = 0; p < adapter.getItemCount(); p++) {
                // Only rows of the ITEM view type are counted, so rows of any other view type in
                // the adapter do not change the number.
                if (adapter.getItemViewType(p) == CategoryListItem.ITEM) count++;
            }
        }
        return count;
    }
}
