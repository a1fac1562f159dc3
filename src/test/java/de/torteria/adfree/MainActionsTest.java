/*
 * Checks that each of the floating action menu's three buttons opens its screen with the right
 * extras, and that the HTML export writes the month to a file and then offers to open or send it.
 * The data comes from setUp, which seeds one expense category with a 30 entry and one income
 * category. Most helpers are statically imported from MainPagesTest: start or an
 * ActivityController builds MainActivity, settle lets its loader threads finish, and texts reads
 * what a page shows. An entry saved on the entry screen is fed back through comeBack, so that the
 * pages are checked as they look after MainActivity resumes.
 */
package de.torteria.adfree;

import static de.torteria.adfree.MainPagesTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/** A10 the floating action menu and A22 the HTML export, started from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class MainActionsTest {

    MyDataSource db;
    Category food;

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        db = openData(ctx);
        // Food is an expense category with a budget of 100, and its uuid is "Food" because
        // category uses the name as the uuid.
        food = category(db, "Food", 1, 100.0, 1);
        category(db, "Salary", 0, 0.0, 2);
        // Bread adds 30 to Food in the current month on account "1", so the export and the page
        // sums have a known figure.
        entry(db, food, "Bread", 30.0, new Date(), "1");
    }

    /**
     * The menu has to be opened before one of its buttons is clicked, and getNextStartedActivity
     * takes the launch out of the shadow's queue, so each call returns only the intent its own
     * click started.
     */
    private static Intent fab(MainActivity a, int button) {
        a.findViewById(R.id.fab).performClick();
        a.findViewById(button).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void fabMenuStartsEntryTransferAndCategory() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        settle();
        // The month start is read before any click, because the new-entry intent has to carry
        // exactly this value as its "Date" extra.
        long month = a.getDateHelper().getStartOfMonthWithoutOffset();
        Intent entry = fab(a, R.id.fab_new_entry);
        assertEquals(EntryActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals(month, entry.getLongExtra("Date", 0));
        Intent transfer = fab(a, R.id.fab_new_transfer);
        assertEquals(EntryActivity.class.getName(), transfer.getComponent().getClassName());
        assertTrue(transfer.getBooleanExtra("MakeTransfer", false));
        Intent cat = fab(a, R.id.fab_new_category);
        assertEquals(EditCategoryActivity.class.getName(), cat.getComponent().getClassName());
        // A null categoryUuid tells the category screen to create a category rather than edit one.
        assertEquals(null, cat.getStringExtra("categoryUuid"));

        // what the entry screen saved shows on both pages when MainActivity comes back
        EntryActivity e = EntryActivityTest.open(entry);
        EntryActivityTest.setValue(e, "12");
        shadowOf(e).clickMenuItem(R.id.menu_save);
        // comeBack replays the pause, stop, restart, result and resume steps, here with 27 as the
        // request code.
        comeBack(main, 27);
        // The categories page has to show 42, which is Bread's 30 plus the 12 just saved, and the
        // entries page has to show the new 12 on its own.
        assertTrue(texts(a.findViewById(R.id.gridView)).contains(money(a, 42) + "|"));
        assertTrue(texts(page(a, 1, R.id.gridViewSearch)).contains(money(a, 12) + "|"));
    }

    @Test
    public void htmlExportWritesTheMonthAndOffersOpenOrSend() throws Exception {
        MainActivity a = start();
        settle();
        // a file where the folder should be: the export fails and offers nothing
        File folder = new File(Environment.getExternalStorageDirectory(), "Html_Export");
        // A plain file takes the folder's name, so the export cannot create its folder; it should
        // then only show a toast naming Data.html and open no dialog.
        assertTrue(folder.createNewFile());
        shadowOf(a).clickMenuItem(R.id.action_export);
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Data.html"));
        assertEquals(null, ShadowAlertDialog.getLatestDialog());
        // The file is deleted so that the second export can create the folder and succeed.
        assertTrue(folder.delete());

        shadowOf(a).clickMenuItem(R.id.action_export);
        settle();
        File file = new File(Environment.getExternalStorageDirectory(), "Html_Export/Data.html");
        String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("Food") && html.contains("Salary") && html.contains("Bread")
                && html.contains(money(a, 30)));
        // After a successful export a dialog asks what to do with the file, and its negative
        // button is labelled Send. confirm presses the positive button, which has to start an
        // ACTION_VIEW intent whose data path ends in Data.html.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(R.string.send), ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        confirm();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getData().getPath().endsWith("Data.html"));
    }
}
