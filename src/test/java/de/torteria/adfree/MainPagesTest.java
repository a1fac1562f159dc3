/*
 * Checks, against a seeded database, the categories page, month navigation and the entries page
 * that MainActivity shows in its ViewPager. It also holds the static helpers that the other
 * MainActivity tests import: openData, category and entry build the data; start and comeBack drive
 * the activity; settle waits for the loader threads; texts and row read what is on screen; popup,
 * confirm and search act on it. setUp gives Food 30 + 45 and Salary 1000 in the current month,
 * plus one 7 entry dated five days before the month starts. Each test starts its own MainActivity
 * after the data is written, so the pages load that data.
 */
package de.torteria.adfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

/** A2-A4: the categories page, month navigation and the entries page, as MainActivity shows them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class MainPagesTest {

    /**
     * One day in milliseconds, used to date entries relative to the month start or to now.
     */
    static final long DAY = 24L * 3600 * 1000;
    MyDataSource db;
    Category food, salary;

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        // openData records the consent first, so that the first-start consent dialog does not
        // cover the pages.
        db = openData(ctx);
        food = category(db, "Food", 1, 100.0, 1);
        salary = category(db, "Salary", 0, 0.0, 2);
        entry(db, food, "Bread", 30.0, new Date(), "1");
        entry(db, food, "Cheese", 45.0, new Date(), "2");
        // Pay is the only entry on account "2" apart from Cheese. The search test relies on this
        // when it searches by the name of account "1".
        entry(db, salary, "Pay", 1000.0, new Date(), "2");
        // last month: only visible after "previous month"
        entry(db, food, "OldSoup", 7.0, new Date(new DateHelper(ctx).getStartOfMonthWithoutOffset() - 5 * DAY), "1");
    }

    /** A fresh database with consent given and the default accounts and persons, as the app has after its first start. */
    static MyDataSource openData(Context ctx) {
        // A stored consent state of 1 is what the tests use to stand for consent already given.
        PrefHelper.writePref(ConsentManager.PREF_CONSENT_STATE, 1, ctx);
        MyDataSource db = new MyDataSource(ctx);
        db.open();
        db.initAccounts(ctx);
        db.initPersons(ctx);
        return db;
    }

    static Category category(MyDataSource db, String name, long isExpense, double budget, long sort) {
        Category c = new Category(name, isExpense, budget, 0xff00ff00L, sort);
        // Using the name as the uuid lets tests compare extras such as categoryUuid directly with
        // "Food" or "Salary".
        c.setUuid(name);
        return db.createCategory(c);
    }

    static Entry entry(MyDataSource db, Category c, String name, double value, Date date, String account) {
        // A null category gives the entry a null father uuid. The arguments after the account are
        // the ones the Rent entry in entriesPageGroupsTheMonthWithTotal sets to true, an end date,
        // 1 and Entry.MONTH, and here they are false, null, 0 and 0.
        return db.createEntry(new Entry(null, c == null ? null : c.getUuid(), null, name, date, value, false,
                new Date(), account, "0", false, null, 0, 0, "", 0, null));
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Back to MainActivity as Android returns: paused and stopped, restarted and started, then the result with
     *  the request code it started the screen with (no screen sets one: RESULT_CANCELED), then resumed. */
    static void comeBack(ActivityController<MainActivity> main, int requestCode) throws InterruptedException {
        // The order follows Android's: the result is delivered after the restart and before
        // resume, so anything the result triggers is in place when the pages reload on resume.
        main.pause().stop().restart();
        main.get().onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        main.resume();
        settle();
    }

    /** Lets the pages' loader threads finish and lays the views out. */
    static void settle() throws InterruptedException {
        // Fifteen rounds of a 30 ms real sleep followed by idling the main looper, about 450 ms in
        // all. The sleep gives the background threads time to work, and the idle runs what they
        // post back.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** All texts shown under a view, joined by '|'. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not VISIBLE is skipped together with all of its children, so hidden rows
        // and sections never reach the text.
        if (v.getVisibility() != View.VISIBLE) return;
        // Each text is followed by '|', so a check such as "Pay|" requires a shown text to end
        // there and not just contain the letters somewhere.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    static String money(Context c, double v) {
        // Expected amounts use the app's own currency format, so checks compare with what the
        // screen shows under any locale.
        return Util.getCurrencyFormat(c).format(v);
    }

    /**
     * The ViewPager pages used by these tests are 0 for the categories, 1 for the entries list
     * (gridViewSearch) and 2 for the overview, and the view is looked up after the settle.
     */
    static View page(MainActivity a, int index, int viewId) throws InterruptedException {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(index);
        settle();
        return a.findViewById(viewId);
    }

    /** The list row that shows the text. */
    static View row(View list, String text) {
        // lay the list out again: after a dialog Robolectric may not have drawn a frame yet
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        // The list is measured and laid out again at its current exact size, so its children match
        // the adapter's current data.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        ViewGroup g = (ViewGroup) list;
        // Only direct children of the list are searched. A missing text fails the test with every
        // text the list shows.
        for (int i = 0; i < g.getChildCount(); i++) {
            if (texts(g.getChildAt(i)).contains(text + "|")) return g.getChildAt(i);
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    /** Opens the row's popup and picks the item. */
    static void popup(View row, int itemId) {
        // imageView1 in the row opens its popup menu. The chosen item is then passed to the
        // popup's click listener directly instead of being tapped.
        row.findViewById(R.id.imageView1).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click runs whatever the dialog's button posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void search(MainActivity a, String text) throws InterruptedException {
        SearchView sv = (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // The query is set without submitting it, so the filter has to react to the text changing.
        sv.setQuery(text, false);
        settle();
    }

    @Test
    public void categoriesPageShowsSumsBudgetAndProgress() throws Exception {
        MainActivity a = start();
        settle();
        String shown = texts(a.findViewById(R.id.gridView));
        // Food shows 30 + 45 = 75 against its budget of 100.
        assertTrue(shown, shown.contains("Food") && shown.contains(money(a, 75)) && shown.contains(money(a, 100)));
        assertTrue(shown, shown.contains("Salary") && shown.contains(money(a, 1000)));
        ProgressBar bar = (ProgressBar) row(a.findViewById(R.id.gridView), "Food").findViewById(R.id.progressBar1);
        // The bar's maximum is the budget, 100, and its progress is the sum, 75.
        assertEquals(75, bar.getProgress());
        assertEquals(100, bar.getMax());
        // show_rest: the remaining budget instead of the sum
        PrefHelper.writePref("show_rest", true, a);
        // A new activity is started after show_rest is written, and it shows Food's 100 − 75 = 25
        // together with the remaining label.
        MainActivity b = start();
        settle();
        String rest = texts(row(b.findViewById(R.id.gridView), "Food"));
        assertTrue(rest, rest.contains(money(a, 25) + "|") && rest.contains(b.getString(R.string.remaining2)));
    }

    /** A3: a month that starts before the 1st and holds today starts on its own day, whatever the months' lengths. */
    @Test
    public void monthStartingBeforeThe1stHoldsToday() {
        Context ctx = RuntimeEnvironment.getApplication();
        Calendar today = Calendar.getInstance();
        // Today's time is cut to midnight, so it can equal the month start that DateHelper
        // returns.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // next calendar month's budget month starts today
        PrefHelper.writePref("pref_offset",
                DateHelper.DATE_OFFSET + today.get(Calendar.DATE) - today.getActualMaximum(Calendar.DATE) - 1, ctx);
        // On the 10th of a 31-day month the stored offset is DATE_OFFSET + 10 − 31 − 1 =
        // DATE_OFFSET − 22, and the first day of the current month must come back as today at
        // 00:00.
        assertEquals(today.getTime(), new DateHelper(ctx).getFirstOfcurrentMonth());
    }

    @Test
    public void previousMonthShowsThatMonthsFigures() throws Exception {
        MainActivity a = start();
        settle();
        shadowOf(a).clickMenuItem(R.id.action_prev_month);
        settle();
        String cats = texts(a.findViewById(R.id.gridView));
        // Last month holds only OldSoup's 7, so the current 75 must be gone from the categories
        // page.
        assertTrue(cats, cats.contains(money(a, 7)));
        assertFalse(cats, cats.contains(money(a, 75)));
        String entries = texts(page(a, 1, R.id.gridViewSearch));
        assertTrue(entries, entries.contains("OldSoup"));
        assertFalse(entries, entries.contains("Bread"));
        // The overview page, index 2, has to follow the same month switch.
        String overview = texts(ReportsTest.show(a, 2, FragmentOverview.class));
        assertTrue(overview, overview.contains(money(a, 7) + "|"));
        assertFalse(overview, overview.contains(money(a, 75) + "|"));
    }

    @Test
    public void entriesPageGroupsTheMonthWithTotal() throws Exception {
        // Rent is a monthly entry of 200 in Food that started 40 days ago and runs 400 days on, so
        // it falls in the current month.
        Entry rent = new Entry(null, "Food", null, "Rent", new Date(System.currentTimeMillis() - 40 * DAY), 200.0, false,
                new Date(), "1", "0", true, new Date(System.currentTimeMillis() + 400 * DAY), 1, Entry.MONTH, "", 0, null);
        db.createEntry(rent);
        MainActivity a = start();
        settle();
        String all = texts(page(a, 1, R.id.gridViewSearch));
        assertTrue(all, all.contains("Bread") && all.contains("Cheese") && all.contains("Pay"));
        assertFalse(all, all.contains("OldSoup"));
        String single = a.getString(R.string.single_entries), recurring = a.getString(R.string.recurring_entries);
        // The total 725 is Pay's 1000 minus 30 + 45 + 200. The single-entries heading comes before
        // Pay, Pay before the recurring heading, and that heading before Rent.
        assertTrue(all, all.contains(money(a, 725) + "|") && all.indexOf(single) < all.indexOf("Pay|")
                && all.indexOf("Pay|") < all.indexOf(recurring) && all.indexOf(recurring) < all.indexOf("Rent|"));
    }

    @Test
    public void categoryTapAndPopup() throws Exception {
        MainActivity a = start();
        settle();
        View list = a.findViewById(R.id.gridView);
        row(list, "Food").performClick();
        // Each getNextStartedActivity takes one launch from the queue, so every action below is
        // checked against its own intent.
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Food", open.getStringExtra("categoryUuid"));
        popup(row(list, "Salary"), R.id.menu_new);
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("Salary", add.getStringExtra("categoryUuid"));
        popup(row(list, "Food"), R.id.menu_edit);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditCategoryActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Food", edit.getStringExtra("categoryUuid"));
        popup(row(list, "Food"), R.id.menu_delete);
        confirm();
        // Deleting Food and confirming leaves only Salary, and MainActivity then starts itself
        // again.
        assertEquals(1, db.getAllCategorys(new Date()).size());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchMatchesEntryNameOrAccountStart() throws Exception {
        MainActivity a = start();
        settle();
        View list = page(a, 1, R.id.gridViewSearch);
        // "hee" matches only Cheese by its name.
        search(a, "hee");
        String shown = texts(list);
        assertTrue(shown, shown.contains("Cheese|"));
        assertFalse(shown, shown.contains("Bread|") || shown.contains("Pay|"));
        String cash = new AccountMap(db).get("1").getName();
        // The first three characters of account "1"'s name match Bread, which is on that account.
        // Cheese is on account "2", and OldSoup belongs to last month.
        search(a, cash.substring(0, 3));
        shown = texts(list);
        assertTrue(shown, shown.contains("Bread|"));
        assertFalse(shown, shown.contains("Cheese|") || shown.contains("OldSoup|"));
        PrefHelper.writePref("pref_search_global", true, a);
        // With pref_search_global set, the search also reaches OldSoup from the previous month.
        search(a, "Soup");
        assertTrue(texts(list).contains("OldSoup|"));
    }

    @Test
    public void entryTapShowsDetailsAndPopupDeletes() throws Exception {
        MainActivity a = start();
        settle();
        View list = page(a, 1, R.id.gridViewSearch);
        row(list, "Bread").findViewById(R.id.itemLayout).performClick();
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        popup(row(list, "Bread"), R.id.menu_edit);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.hasExtra("entryUuid"));
        popup(row(list, "Bread"), R.id.menu_clone);
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("clone", false));
        popup(row(list, "Bread"), R.id.menu_move);
        AlertDialog move = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The move dialog's custom area holds a ListView of categories, and its item at position 1
        // moves Bread to Salary.
        ListView cats = (ListView) ((ViewGroup) move.getWindow().getDecorView().findViewById(android.R.id.custom)).getChildAt(0);
        shadowOf(cats).performItemClick(1);
        settle();
        assertTrue(texts(row(a.findViewById(R.id.gridViewSearch), "Bread")).contains("Salary"));
        list = a.findViewById(R.id.gridViewSearch);
        popup(row(list, "Cheese"), R.id.menu_delete);
        confirm();
        settle();
        // row throws when Bread is missing, so this line also checks that Bread survived the
        // delete.
        row(a.findViewById(R.id.gridViewSearch), "Bread");
        assertFalse(texts(a.findViewById(R.id.gridViewSearch)).contains("Cheese|"));
        // Only Bread and Pay remain in the current month once Cheese is deleted.
        assertEquals(2, db.getThisMonthsEntries(new DateHelper(a)).size());
        // the categories page shows the move and the delete too
        assertTrue(texts(row(a.findViewById(R.id.gridView), "Food")).contains(money(a, 0) + "|"));
    }

    @Test
    public void dragReordersAndTheOrderIsKept() throws Exception {
        // Drinks gets sort position 3, and Snacks, added below, gets 4, so Snacks starts out after
        // Drinks.
        category(db, "Drinks", 1, 0.0, 3);
        MainActivity a = start();
        settle();
        // a category made while MainActivity waits (as EditCategoryActivity does), then the page is refreshed
        a.findViewById(R.id.fab).performClick();
        a.findViewById(R.id.fab_new_category).performClick();
        Intent newCategory = shadowOf(a).getNextStartedActivity();
        category(db, "Snacks", 1, 0.0, 4);
        // Snacks is written while the category screen's launch is pending. Delivering that
        // launch's result is what makes the page reload and show it.
        shadowOf(a).receiveResult(newCategory, Activity.RESULT_CANCELED, null);
        settle();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.gridView);
        View snacks = row(list, "Snacks"), drinks = row(list, "Drinks");
        float x = snacks.getWidth() / 2f, y = snacks.getTop() + snacks.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger stays down for one second of looper time, long enough for a long press,
        // before the move starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int step = 1; step <= 10; step++) {
            // Each of the ten steps moves a tenth of the way from Snacks' top to Drinks' top plus
            // 10 px. If Drinks' top is 200 and Snacks' is 300, the last step ends 110 px above the
            // start point.
            float to = y - (snacks.getTop() - drinks.getTop() + 10) * step / 10f;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000 + step * 20, MotionEvent.ACTION_MOVE, x, to, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, drinks.getTop(), 0));
        settle();
        // A new MainActivity reloads the order from the database, so Snacks before Drinks shows
        // that the drag was stored.
        MainActivity again = start();
        settle();
        String shown = texts(again.findViewById(R.id.gridView));
        assertTrue(shown, shown.indexOf("Snacks|") < shown.indexOf("Drinks|"));
    }
}
