/*
 * Drives the category editor, the deletion of a category from the categories grid and the
 * per-category entry screen through Robolectric, and checks each step against what MyDataSource
 * reads back. The static helpers do the setup and the clicking: they build a fresh data source
 * with at most one category and build unsaved entries. They also read the entry names a
 * RecyclerView shows and press through row popups and dialogs; EntryActivityTest and DriveSyncTest
 * reuse them. Each helper that clicks in a dialog idles the main looper afterwards, so work posted
 * by the click has run before the next assertion. Dialog helpers act on the latest dialog
 * Robolectric recorded, so they must follow right after the click that opens it.
 */
package de.torteria.adfree;

import static de.torteria.adfree.MainPagesTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** A11-A13: create and edit a category, delete it, and the category screen. */
@RunWith(RobolectricTestRunner.class)
public class CategoryScreensTest {

    /** A data source with the default accounts and persons and one expense category (if named). */
    static MyDataSource data(String category) {
        // The data source is opened and filled before any activity is built, so every screen the
        // test then opens sees the default accounts and persons.
        Context ctx = RuntimeEnvironment.getApplication();
        MyDataSource ds = new MyDataSource(ctx);
        ds.open();
        ds.initAccounts(ctx);
        ds.initPersons(ctx);
        // The category gets type 1, which the tests read back through getIsExpense as an expense,
        // and a budget of 50.0.
        if (category != null) ds.createCategory(new Category(category, 1, 50.0, 0xff00ff00, 0));
        return ds;
    }

    /**
     * Scans only the categories valid today and returns the first with exactly that name, or null
     * if none matches; editCategoryWithMonthBudgetThenDeleteIt relies on the null to see that a
     * deleted category is gone.
     */
    static Category category(MyDataSource ds, String name) {
        for (Category c : ds.getAllCategorys(new Date())) if (c.getCategory().equals(name)) return c;
        return null;
    }

    /** An unsaved entry on account "1" without person. */
    static Entry entry(Category c, String name, double value, Date date) {
        Entry e = new Entry();
        e.setName(name); e.setValue(value); e.setCategoryUuid(c.getUuid()); e.setDate(date);
        // The account and person uuids are fixed strings; editCloneMoveAndDeleteFromThePopup
        // checks the account back as "1" after cloning.
        e.setAccountUuid("1"); e.setPersonUuid("0");
        return e;
    }

    static long thisMonth() {
        // Start of the current month in milliseconds as DateHelper computes it; passed as the
        // "Date" extra so that screens open on this month.
        return new DateHelper(RuntimeEnvironment.getApplication()).getStartOfMonthWithoutOffset();
    }

    static List<String> shownEntries(RecyclerView list) {
        List<String> names = new ArrayList<>();
        EntryListAdapter adapter = (EntryListAdapter) list.getAdapter();
        // Only positions of view type EntryListItem.ITEM are read, so other rows are skipped and
        // an empty month gives an empty list rather than a failed cast.
        for (int p = 0; p < adapter.getItemCount(); p++) {
            if (adapter.getItemViewType(p) == EntryListItem.ITEM) names.add(((Entry) adapter.getItem(p)).getName());
        }
        return names;
    }

    /** Lays the list out and gives the view of the row at p. */
    static View row(RecyclerView list, int p) {
        // A RecyclerView creates view holders only while laying out, so the list is measured and
        // laid out at a fixed 1000 by 3000 pixels first; a row outside that area would get no
        // holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(p).itemView;
    }

    /** Opens the overflow popup of the row at p and picks the item. */
    static void pickFromRowPopup(RecyclerView list, int p, int itemId) {
        // imageView1 on the row opens the popup; its listener is then called directly with the
        // item found by id, since the shadow popup is never really shown.
        row(list, p).findViewById(R.id.imageView1).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    static void clickDialog(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the named category in the "move to" list dialog. */
    static void moveTo(MyDataSource ds, String name) {
        // The position is an index into getAllCategorys for today, so the dialog must list
        // categories in that same order; if no name matches, position stays 0 and the first
        // category is picked.
        List<Category> cats = ds.getAllCategorys(new Date());
        int position = 0;
        for (int i = 0; i < cats.size(); i++) if (cats.get(i).getCategory().equals(name)) position = i;
        ListView lv = (ListView) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
        // A null view is enough here: performItemClick calls the list's item click listener with
        // position as both position and id.
        lv.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createCategoryFromTheFabMenu() throws Exception {
        // No category is created beforehand, so the new one is the only one the grid can count
        // afterwards.
        MyDataSource ds = data(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.fab_new_category).performClick();
        // getNextStartedActivity takes the intent MainActivity started; it is replayed into
        // EditCategoryActivity and used again as the request for receiveResult below.
        Intent next = shadowOf(main).getNextStartedActivity();
        EditCategoryActivity edit = Robolectric.buildActivity(EditCategoryActivity.class, next).setup().get();

        ((EditText) edit.findViewById(R.id.editTextCat)).setText("Garden");
        ((RadioButton) edit.findViewById(R.id.radioTypExpense)).setChecked(true);
        ((EditText) edit.findViewById(R.id.editTextBudget)).setText("120");
        // The colour picker is the first child of layoutSpinner; its items are colour ints, as the
        // assertion below compares item 2 with the saved colour.
        Spinner colors = (Spinner) ((LinearLayout) edit.findViewById(R.id.layoutSpinner)).getChildAt(0);
        colors.setSelection(2);
        settle();
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        assertTrue(edit.isFinishing());

        Category c = category(ds, "Garden");
        // Expected "1 120.0 <colour>": expense flag 1 from the expense radio button, budget 120.0
        // parsed from "120", and the colour of item 2.
        assertEquals("1 120.0 " + colors.getItemAtPosition(2), c.getIsExpense() + " " + c.getBudget() + " " + (int) c.getColor());
        // Delivering RESULT_OK makes MainActivity reload, after which the grid counts the new
        // category.
        shadowOf(main).receiveResult(next, Activity.RESULT_OK, null);
        assertEquals(1, MainActivityTest.countCategories((RecyclerView) main.findViewById(R.id.gridView)));
    }

    @Test
    public void editCategoryWithMonthBudgetThenDeleteIt() throws Exception {
        MyDataSource ds = data("Food");
        Category food = category(ds, "Food");
        Entry e = ds.createEntry(entry(food, "Bread", 3, new Date()));

        // The "Date" extra of this month makes the edit take effect from this month.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditCategoryActivity.class)
                .putExtra("categoryUuid", food.getUuid()).putExtra("Date", thisMonth());
        EditCategoryActivity edit = Robolectric.buildActivity(EditCategoryActivity.class, intent).setup().get();
        assertEquals("Food", ((EditText) edit.findViewById(R.id.editTextCat)).getText().toString());
        ((EditText) edit.findViewById(R.id.editTextCat)).setText("Groceries");
        ((EditText) edit.findViewById(R.id.editTextBudget)).setText("75");
        shadowOf(edit).clickMenuItem(R.id.menu_save);

        // later lies two months ahead, to show that the new name and budget hold beyond the edited
        // month.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.MONTH, 2);
        Date first = new DateHelper(edit).getFirstOfMonthWithoutOffset();
        // The 75 budget is stored as a month budget under the first of this month.
        assertEquals(75.0, ds.getMonthBudget(food.getUuid(), first).getBudget(), 0.001);
        assertEquals("Groceries", ds.getCategory(food.getUuid(), later.getTime()).getCategory());
        assertEquals(75.0, ds.getCategory(food.getUuid(), later.getTime()).getBudget(), 0.001);

        // A new activity from the same intent reads the saved category again before the type is
        // switched.
        edit = Robolectric.buildActivity(EditCategoryActivity.class, intent).setup().get();
        ((RadioButton) edit.findViewById(R.id.radioTypIncome)).setChecked(true);
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        assertEquals(0, ds.getCategory(food.getUuid(), first).getIsExpense());

        // delete from the row popup of the categories page
        MainActivity.setShowFragments(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.setShowFragments(false);
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.gridView);
        assertEquals(1, MainActivityTest.countCategories(grid));
        int row = 0;
        while (grid.getAdapter().getItemViewType(row) != CategoryListItem.ITEM) row++;
        pickFromRowPopup(grid, row, R.id.menu_delete);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertNull(category(ds, "Groceries"));
        // The deleted category's entry stays readable by uuid but is marked deleted.
        assertTrue(ds.getEntry(e.getUuid()).isDeleted());
    }

    @Test
    public void categoryScreenMonthsToggleMoveAllAndNewEntry() throws Exception {
        MyDataSource ds = data("Food");
        ds.createCategory(new Category("Car", 1, 0.0, 0xff0000ff, 0));
        Category food = category(ds, "Food");
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // "New" lies in this month and "Old" one month back, so each month view shows just one of
        // them.
        ds.createEntry(entry(food, "New", 2, new Date()));
        ds.createEntry(entry(food, "Old", 2, lastMonth.getTime()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
                .putExtra("categoryUuid", food.getUuid()).putExtra("Date", thisMonth());
        CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        assertEquals(List.of("New"), shownEntries(list));
        shadowOf(screen).clickMenuItem(R.id.menu_prev_month);
        assertEquals(List.of("Old"), shownEntries(list));
        shadowOf(screen).clickMenuItem(R.id.menu_next_month);
        assertEquals(List.of("New"), shownEntries(list));

        // Each toggle switches the adapter between one and two columns, so two toggles return to
        // one.
        shadowOf(screen).clickMenuItem(R.id.menu_toggle_view);
        assertEquals(2, ((EntryListAdapter) list.getAdapter()).getColumns());
        shadowOf(screen).clickMenuItem(R.id.menu_toggle_view);
        assertEquals(1, ((EntryListAdapter) list.getAdapter()).getColumns());

        // The floating button starts EntryActivity preset to this category through the
        // "categoryUuid" extra.
        screen.findViewById(R.id.fab).performClick();
        Intent newEntry = shadowOf(screen).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), newEntry.getComponent().getClassName());
        assertEquals(food.getUuid(), newEntry.getStringExtra("categoryUuid"));

        // After moving all to "Car" this month's list is empty and Car holds one entry this month,
        // "New", since "Old" belongs to last month.
        shadowOf(screen).clickMenuItem(R.id.menu_move_all);
        moveTo(ds, "Car");
        assertEquals(List.of(), shownEntries(list));
        assertEquals(1, ds.getThisMonthsEntriesForCategory(category(ds, "Car").getUuid(), new DateHelper(screen)).size());
    }
}
