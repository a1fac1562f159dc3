package de.torteria.adfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A1: the first start asks for consent, then offers the default categories, then shows them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartCreatesTheDefaultCategories() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        consent.findViewById(R.id.showPersonalized).performClick();

        MainActivity second = restartOf(first);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        MainActivity third = restartOf(second);
        RecyclerView list = (RecyclerView) third.findViewById(R.id.gridView);
        assertEquals(8, countCategories(list));
    }

    static MainActivity restartOf(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Waits for FragmentMain's loader thread, then counts the rows that hold a category. */
    static int countCategories(RecyclerView list) throws InterruptedException {
        int count = 0;
        for (int i = 0; i < 200 && count == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            CategoryListAdapter adapter = (CategoryListAdapter) list.getAdapter();
            count = 0;
            for (int p = 0; p < adapter.getItemCount(); p++) {
                if (adapter.getItemViewType(p) == CategoryListItem.ITEM) count++;
            }
        }
        return count;
    }
}
