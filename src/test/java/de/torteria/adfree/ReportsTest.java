/*
 * The overview and report pages of MainActivity are checked against data built in setUp. It holds
 * Food expenses of 30 and 45, a salary of 1000, a 7 expense dated five days before this month, and
 * a month-start balance of 500 on account 1. show moves the ViewPager and finds the page through
 * its fragment's class, because pages share view ids. chart, pie and bars read the achartengine
 * data behind a chart, and accountPopup drives an account row's popup menu. The accounts test then
 * edits, carries over, searches and deletes accounts against the same data.
 */
package de.torteria.adfree;

import static de.torteria.adfree.MainPagesTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Date;

/** A5-A9: the overview and the reports by category, account, person and year, as MainActivity shows them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class ReportsTest {

    MyDataSource db;
    Date month, lastMonth;

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        db = openData(ctx);
        // Food's 100.0 is the budget figure that the overview test expects.
        Category food = category(db, "Food", 1, 100.0, 1);
        Category salary = category(db, "Salary", 0, 0.0, 2);
        // Bread is on account 1, while Cheese and Pay are on account 2; the account balances below
        // follow from this split.
        entry(db, food, "Bread", 30.0, new Date(), "1");
        entry(db, food, "Cheese", 45.0, new Date(), "2");
        entry(db, salary, "Pay", 1000.0, new Date(), "2");
        DateHelper dh = new DateHelper(ctx);
        month = dh.getFirstOfMonthWithoutOffset();
        // The start of this month minus five days always falls in the previous month, so OldSoup
        // is left out of this month's figures.
        lastMonth = new Date(dh.getStartOfMonthWithoutOffset() - 5 * DAY);
        entry(db, food, "OldSoup", 7.0, lastMonth, "1");
        // Only account 1 gets a month-start row, with a balance of 500.
        MonthStart ms = new MonthStart();
        ms.setUuidAccount("1");
        ms.setMonth(month);
        ms.setBalance(500.0);
        ms.setChanged(new Date());
        db.createMonthStart(ms);
    }

    static GraphicalView chart(View page, int id) {
        // The chart is the first child of the container with the given id.
        return (GraphicalView) ((ViewGroup) page.findViewById(id)).getChildAt(0);
    }

    static void pie(GraphicalView chart, String label, double value) {
        CategorySeries s = chart.getSeries();
        // Exactly one slice is required, so a second category in the series fails the check.
        assertEquals(1, s.getItemCount());
        assertEquals(label, s.getCategory(0));
        assertEquals(value, s.getValue(0), 0.001);
    }

    /** The income and expense bars. */
    static void bars(GraphicalView chart, double income, double expense) {
        XYMultipleSeriesDataset d = chart.getDataset();
        // Series 0 holds income and series 1 holds expense, each read at its first point.
        assertEquals(income, d.getSeriesAt(0).getY(0), 0.001);
        assertEquals(expense, d.getSeriesAt(1).getY(0), 0.001);
    }

    /** Shows the page and returns its fragment's view (several pages use the same ids). */
    static View show(MainActivity a, int index, Class<?> type) throws InterruptedException {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(index);
        settle();
        // Fragments are matched by type because several pages reuse view ids; the error reports a
        // page whose fragment was never added.
        for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError(type + " not shown");
    }

    static void edits(View v, ArrayList<EditText> out) {
        // Collects depth-first in view order, so the indexes used in the account test follow the
        // dialog layout's order.
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static void accountPopup(View page, String account, int itemId) {
        // Finds the account row by name, opens its edit button's popup, and calls the item
        // listener directly with the chosen menu item.
        row(page.findViewById(R.id.accounts), account).findViewById(R.id.buttonEditAcc).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    @Test
    public void overviewFiguresAndBars() throws Exception {
        MainActivity a = start();
        settle();
        View page = show(a, 2, FragmentOverview.class);
        String shown = texts(page);
        // income, expenses, start balance, sum, budget, income - expenses
        for (double v : new double[]{1000, 75, 500, 1425, 100, 925}) {
            // 1425 = 500 + 1000 − 75 and 925 = 1000 − 75. Requiring the trailing | ties each
            // figure to the end of a text in the texts() output.
            assertTrue(money(a, v) + " in " + shown, shown.contains(money(a, v) + "|"));
        }
        bars(chart(page, R.id.chart2), 1000, 75);
        assertTrue(chart(page, R.id.chart5).getDataset().getSeriesCount() > 0);
    }

    @Test
    public void categoryPersonAndYearReports() throws Exception {
        MainActivity a = start();
        settle();
        View cat = show(a, 3, FragmentReportCategories.class);
        // Food is 30 + 45 = 75 this month, and OldSoup's 7 from last month is not counted.
        pie(chart(cat, R.id.chart), "Food", 75);
        pie(chart(cat, R.id.chart2), "Salary", 1000);
        assertTrue(texts(cat).contains("Food"));
        assertTrue(chart(cat, R.id.chart3).getDataset().getSeriesCount() > 0);
        View pers = show(a, 5, FragmentReportPersons.class);
        String nobody = a.getString(R.string.no_person);
        // No entry has a person, so each pie has a single no_person slice.
        pie(chart(pers, R.id.chart), nobody, 75);
        pie(chart(pers, R.id.chart2), nobody, 1000);
        View year = show(a, 6, FragmentReportYear.class);
        java.util.Calendar c = java.util.Calendar.getInstance();
        int thisYear = c.get(java.util.Calendar.YEAR);
        c.setTime(lastMonth);
        // OldSoup's 7 counts in this year only if last month is in the same year, giving 75 + 7 =
        // 82. In January it belongs to the previous year, so the figure stays 75.
        double exp = c.get(java.util.Calendar.YEAR) == thisYear ? 82 : 75;
        bars(chart(year, R.id.chart1), 1000, exp);
        pie(chart(year, R.id.chart2), "Food", exp);
        assertTrue(texts(year).contains(money(a, exp) + "|"));
    }

    @Test
    public void accountBalancesAndPopup() throws Exception {
        MainActivity a = start();
        settle();
        View page = show(a, 4, FragmentReportAccounts.class);
        AccountMap accounts = new AccountMap(db);
        String cash = accounts.get("1").getName(), giro = accounts.get("2").getName();
        String row = texts(row(page.findViewById(R.id.accounts), cash));
        // Account 1 is start 500 minus Bread 30, which gives 470. Account 2 has no start row, so
        // it is 1000 − 45 = 955.
        assertTrue(row, row.contains(money(a, 500)) && row.contains(money(a, 470)));
        assertTrue(texts(row(page.findViewById(R.id.accounts), giro)).contains(money(a, 955)));
        pie(chart(page, R.id.chart2), giro, 1000);

        // rename and set the start balance
        accountPopup(page, cash, R.id.menu_edit);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ArrayList<EditText> fields = new ArrayList<>();
        edits(dialog.getWindow().getDecorView(), fields);
        fields.get(0).setText("Wallet");
        // The new start of 200 minus Bread's 30 gives the 170 checked below.
        fields.get(1).setText("200");
        confirm();
        settle();
        assertEquals("Wallet", new AccountMap(db).get("1").getName());
        assertEquals(200.0, db.getMonthStart("1", month).getBalance(), 0.001);
        assertTrue(texts(row(page.findViewById(R.id.accounts), "Wallet")).contains(money(a, 170)));

        // carry over last month's end balance: nothing at its start, OldSoup spent; an entry without category
        // (as the reminder's and the widget's new entry can be) counts in no category
        entry(db, null, "Snack", 3.0, lastMonth, "1");
        accountPopup(page, "Wallet", R.id.menu_edit);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ArrayList<Button> buttons = new ArrayList<>();
        // The one-element array only supplies the root view; get(0) is the first id-less button in
        // the dialog, which the test uses for the carry-over.
        for (View v : new View[]{dialog.getWindow().getDecorView()}) collectButtons(v, buttons);
        buttons.get(0).performClick();
        settle();
        // 0 − 7 = -7.0; if the uncategorised Snack were counted, the result would be -10.0.
        assertEquals(-7.0, db.getMonthStart("1", month).getBalance(), 0.001);

        // search its entries
        accountPopup(page, "Wallet", R.id.menu_search);
        settle();
        // The search moves the pager to page 1 and filters by account 1, so Bread shows and
        // Cheese, which is on account 2, does not.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        String found = texts(a.findViewById(R.id.gridViewSearch));
        assertTrue(found, found.contains("Bread|"));
        assertFalse(found, found.contains("Cheese|"));
        // the search box shows the account; closing it clears the filter
        MenuItem search = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        assertEquals("Wallet", ((SearchView) search.getActionView()).getQuery().toString());
        // Collapsing the search view must clear the account filter and bring Cheese back.
        search.collapseActionView();
        settle();
        assertTrue(texts(a.findViewById(R.id.gridViewSearch)).contains("Cheese|"));

        // delete: the entries move to "no account"
        page = show(a, 4, FragmentReportAccounts.class);
        accountPopup(page, giro, R.id.menu_delete);
        confirm();
        settle();
        assertFalse(texts(page.findViewById(R.id.accounts)).contains(giro + "|"));
        // After deleting, no entry this month may still carry account uuid "2".
        for (Entry e : db.getThisMonthsEntries(new DateHelper(a))) assertFalse("2".equals(e.getAccountUuid()));
    }

    /** The buttons inside the dialog's own view (not its OK/Cancel). */
    static void collectButtons(View v, ArrayList<Button> out) {
        // Only buttons without an id are kept, and the search recurses depth-first like edits.
        if (v instanceof Button && v.getId() == View.NO_ID) out.add((Button) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectButtons(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
