/*
 * Exercises the entry editor end to end: new entries from the floating menu or a category, the
 * calculator keypad, and recurring series with their this-and-future or only-this edits and
 * deletes. It also covers clones, moves, transfers between accounts, and creating, renaming and
 * deleting accounts and persons. Each test opens EntryActivity from an intent, sets fields, saves
 * through the menu and reads the result back from MyDataSource, often as monthly sums from
 * values(). Edits of existing entries go through the category screen: categoryScreen opens a
 * chosen month, and openFromRow picks a popup action on its first entry row and opens the
 * EntryActivity that action starts. Saving or deleting a recurring entry asks through dialogs,
 * answered with clickDialog's positive or negative button.
 */
package de.torteria.adfree;

import static de.torteria.adfree.MainPagesTest.settle;
import static de.torteria.adfree.CategoryScreensTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** A14-A18: add, recurring, edit/clone/move/delete, transfer, accounts and persons on the entry screen. */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    static EntryActivity open(Intent intent) throws InterruptedException {
        EntryActivity a = Robolectric.buildActivity(EntryActivity.class, intent).setup().get();
        // settle runs after setup, before the test touches the screen.
        settle();
        return a;
    }

    /** The intent MainActivity's floating action menu sends for the given button. */
    static Intent fromFabMenu(int button) {
        MainActivity.setShowFragments(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.setShowFragments(false); // as MainActivityTest expects
        main.findViewById(R.id.fab).performClick();
        main.findViewById(button).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    static Intent newEntryIntent(Category c) {
        // Carries the category's uuid and name and this month as the "Date" extra.
        return new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class)
                .putExtra("categoryUuid", c.getUuid()).putExtra("categoryName", c.getCategory())
                .putExtra("Date", thisMonth());
    }

    /** Presses the buttons and gives the amount then shown. */
    static double press(EntryActivity a, int... buttons) {
        // Each button's click handler runs in the given order; the amount shown afterwards is
        // parsed back with Util.getValueFromEditText.
        for (int b : buttons) a.findViewById(b).performClick();
        return Util.getValueFromEditText((EditText) a.findViewById(R.id.editTextActValue), a);
    }

    static void setValue(EntryActivity a, String v) {
        ((EditText) a.findViewById(R.id.editTextActValue)).setText(v);
    }

    static void pickDate(EntryActivity a, int button, Calendar day) {
        // Opens the picker, sets year, month and day from the calendar, confirms, then idles so
        // the chosen date reaches the screen.
        a.findViewById(button).performClick();
        DatePickerDialog dpd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dpd.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dpd.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void select(EntryActivity a, int spinner, int position) throws InterruptedException {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        // settle after setSelection lets the spinner's selection listener take effect before the
        // next step.
        settle();
    }

    static int indexOf(List<?> items, String name) {
        for (int i = 0; i < items.size(); i++) {
            Object o = items.get(i);
            // Matches accounts and persons by name; any element that is not an Account is cast to
            // Person. Returns -1 when nothing matches, which
            // createRenameAndDeleteAccountsAndPersons sums to -2.
            if ((o instanceof Account ? ((Account) o).getName() : ((Person) o).getName()).equals(name)) return i;
        }
        return -1;
    }

    static CategoryActivity categoryScreen(Category c, int offset) throws InterruptedException {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(thisMonth());
        // The offset is added to this month's start, e.g. offset 2 opens the month after next.
        cal.add(Calendar.MONTH, offset);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
                .putExtra("categoryUuid", c.getUuid()).putExtra("Date", cal.getTimeInMillis());
        CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        settle();
        return screen;
    }

    static RecyclerView list(CategoryActivity screen) {
        return (RecyclerView) screen.findViewById(R.id.recyclerView);
    }

    /** Picks an action of the first row on the category screen and opens the EntryActivity it starts. */
    static EntryActivity openFromRow(CategoryActivity screen, int itemId) throws InterruptedException {
        // Position 1 is taken as the first entry row; the EntryActivity is opened from the intent
        // its action started on the screen.
        pickFromRowPopup(list(screen), 1, itemId);
        settle();
        return open(shadowOf(screen).getNextStartedActivity());
    }

    /** The sum of the category's entries in each of the next n months, this one first. */
    static List<Double> values(MyDataSource ds, Category c, int n) {
        List<Double> out = new ArrayList<>();
        DateHelper dh = new DateHelper(RuntimeEnvironment.getApplication());
        // The DateHelper starts at the current month and moves one month on after each sum; e.g. n
        // = 6 covers this month and the next five.
        for (int i = 0; i < n; i++, dh.addMonth(1)) {
            double sum = 0;
            for (Entry e : ds.getThisMonthsEntriesForCategory(c.getUuid(), dh)) sum += e.getValue();
            out.add(sum);
        }
        return out;
    }

    /** The one entry of this month. */
    static Entry only(MyDataSource ds) {
        List<Entry> all = ds.getThisMonthsEntries(new DateHelper(RuntimeEnvironment.getApplication()));
        // Fails unless exactly one entry falls in this month.
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void addEntryWithKeypadPlusMinusDateNameNoteAccountAndPerson() throws Exception {
        MyDataSource ds = data("Food");
        // Person "Anna" with uuid "p1", and a suggested name for the name field's autocomplete.
        ds.createPerson(new Person("p1", "Anna"));
        ds.createSuggestedEntriesName("Bakery");
        EntryActivity a = open(fromFabMenu(R.id.fab_new_entry));

        AutoCompleteTextView name = (AutoCompleteTextView) a.findViewById(R.id.editTextName);
        // The name field starts out filled with the category's name.
        assertEquals("Food", name.getText().toString());
        name.setText("Bak");
        // settle lets the autocomplete filter "Bak" before the first suggestion is read.
        settle();
        assertEquals("Bakery", name.getAdapter().getItem(0));
        name.setText("Bakery");
        // 12.5 + 3 = 15.5, x 2 = 31, / 4 = 7.75, - 0.75 = 7
        assertEquals(7.0, press(a, R.id.button1, R.id.button2, R.id.buttonKomma, R.id.button5, R.id.buttonPlus,
                R.id.button3, R.id.buttonMal, R.id.button2, R.id.buttonDurch, R.id.button4, R.id.buttonMinus,
                R.id.button0, R.id.buttonKomma, R.id.button7, R.id.button5, R.id.buttonOK), 0.001);
        assertEquals(8.01, press(a, R.id.buttonPlusMinus, R.id.Plus1, R.id.Plus1, R.id.Plus2, R.id.Minus1), 0.001);
        // Minus2 is pressed for its effect alone; the value saved and checked below is 8.0.
        press(a, R.id.Minus2);

        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 3);
        pickDate(a, R.id.buttonDate, day);
        ((EditText) a.findViewById(R.id.editTextNote)).setText("rolls");
        // Spinner position 2 is compared later with getAllAccounts().get(2), so the spinner lists
        // accounts in that order.
        select(a, R.id.spinnerAccount, 2);
        select(a, R.id.spinnerPerson, indexOf(ds.getAllPersons(), "Anna"));
        shadowOf(a).clickMenuItem(R.id.menu_save);
        assertTrue(a.isFinishing());

        Entry e = only(ds);
        day.setTime(e.getDate());
        // One string packs name, value, note, account uuid, person uuid and day 3 of the month, so
        // any mismatch shows all fields.
        assertEquals("Bakery 8.0 rolls " + ds.getAllAccounts().get(2).getUuid() + " p1 3", e.getName() + " " + e.getValue()
                + " " + e.getNote() + " " + e.getAccountUuid() + " " + e.getPersonUuid() + " " + day.get(Calendar.DAY_OF_MONTH));
        // The saved entry then appears on Food's category screen for this month.
        assertEquals(List.of("Bakery"), shownEntries(list(categoryScreen(category(ds, "Food"), 0))));
    }

    @Test
    public void recurringEntryRunsAndEditThisAndFutureOrOnlyThis() throws Exception {
        MyDataSource ds = data("Rent");
        Category rent = category(ds, "Rent");
        EntryActivity a = open(newEntryIntent(rent));
        setValue(a, "100");
        ((Switch) a.findViewById(R.id.switch1)).setChecked(true);
        ((EditText) a.findViewById(R.id.editTextRepeats)).setText("1");
        // Interval type 0 repeats monthly and 1 weekly, as series uses them.
        select(a, R.id.spinnerIntervalType, 0);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 4);
        // Ending four months ahead gives occurrences in months 0 through 4, so six monthly sums
        // are five of 100 and one of 0.
        pickDate(a, R.id.buttonRepeatDate, end);
        shadowOf(a).clickMenuItem(R.id.menu_save);
        assertEquals(List.of(100.0, 100.0, 100.0, 100.0, 100.0, 0.0), values(ds, rent, 6));

        // Editing month +2 with this-and-future turns months +2 to +4 into 200 while months 0 and
        // +1 keep 100.
        a = openFromRow(categoryScreen(rent, 2), R.id.menu_edit);
        setValue(a, "200");
        shadowOf(a).clickMenuItem(R.id.menu_save);
        clickDialog(AlertDialog.BUTTON_POSITIVE); // this and future
        assertEquals(List.of(100.0, 100.0, 200.0, 200.0, 200.0, 0.0), values(ds, rent, 6));

        // Editing month +3 with only-this changes only that month to 300; month +4 keeps the 200
        // of the last edit.
        a = openFromRow(categoryScreen(rent, 3), R.id.menu_edit);
        setValue(a, "300");
        shadowOf(a).clickMenuItem(R.id.menu_save);
        clickDialog(AlertDialog.BUTTON_NEGATIVE); // only this
        assertEquals(List.of(100.0, 100.0, 200.0, 300.0, 200.0, 0.0), values(ds, rent, 6));

        // every 2 weeks: two or three times a month
        a = open(newEntryIntent(rent));
        setValue(a, "1");
        ((Switch) a.findViewById(R.id.switch1)).setChecked(true);
        ((EditText) a.findViewById(R.id.editTextRepeats)).setText("2");
        select(a, R.id.spinnerIntervalType, 1);
        shadowOf(a).clickMenuItem(R.id.menu_save);
        // Next month already holds 100 from the first series, so subtracting it leaves the count
        // of two-weekly occurrences at 1 each, 2 or 3 depending on where the days fall.
        double weekly = values(ds, rent, 2).get(1) - 100;
        assertTrue(weekly == 2 || weekly == 3);
    }

    /** A series of 100 in Rent from the given day of this month to 4 months later, every month (0) or week (1). */
    static Category series(MyDataSource ds, int day, int intervalType) {
        // The day is set on today's calendar, and the end date lies four months after that day
        // with interval 1.
        Category rent = category(ds, "Rent");
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, day);
        Entry e = entry(rent, "Rent", 100, c.getTime());
        e.setRecurring(true);
        e.setInterval(1);
        e.setIntervalType(intervalType);
        c.add(Calendar.MONTH, 4);
        e.setEndDate(c.getTime());
        ds.createEntry(e);
        return rent;
    }

    /** Opens the occurrence of month +2 for editing and moves it to the given day of that month and value, then saves. */
    static void editInTwoMonths(Category rent, String value, int day) throws Exception {
        // Takes the occurrence of month +2 and moves its date within that same month.
        EntryActivity a = openFromRow(categoryScreen(rent, 2), R.id.menu_edit);
        setValue(a, value);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, day);
        c.add(Calendar.MONTH, 2);
        pickDate(a, R.id.buttonDate, c);
        shadowOf(a).clickMenuItem(R.id.menu_save);
    }

    @Test
    public void editOnlyThisToAnotherDayKeepsTheRestOfTheSeries() throws Exception {
        MyDataSource ds = data("Rent");
        Category rent = series(ds, 15, 0);
        // 250 on the 17th of month +2 with only-this; months 0, +1, +3 and +4 keep 100 and month
        // +5 stays 0.
        editInTwoMonths(rent, "250", 17);
        clickDialog(AlertDialog.BUTTON_NEGATIVE); // only this
        assertEquals(List.of(100.0, 100.0, 250.0, 100.0, 100.0, 0.0), values(ds, rent, 6));
    }

    @Test
    public void editThisAndFutureToAnEarlierDayKeepsTheMonthBefore() throws Exception {
        MyDataSource ds = data("Rent");
        Category rent = series(ds, 15, 0);
        // Moved to the 10th, before the series' 15th: month +1 still sums 100 and month +2 holds
        // just the 200, with no 100 left on the 15th.
        editInTwoMonths(rent, "200", 10);
        clickDialog(AlertDialog.BUTTON_POSITIVE); // this and future
        assertEquals(List.of(100.0, 100.0, 200.0, 200.0, 200.0, 0.0), values(ds, rent, 6));
    }

    @Test
    public void weeklyToMonthlyThisAndFutureKeepsThePastWeeks() throws Exception {
        MyDataSource ds = data("Rent");
        Category rent = series(ds, 20, 1); // the 20th and 27th of this month
        // The occurrence in month +1 becomes monthly from there on, while this month's two weekly
        // occurrences stay: 2 × 100 = 200.
        EntryActivity a = openFromRow(categoryScreen(rent, 1), R.id.menu_edit);
        select(a, R.id.spinnerIntervalType, 0);
        shadowOf(a).clickMenuItem(R.id.menu_save);
        clickDialog(AlertDialog.BUTTON_POSITIVE); // this and future
        assertEquals(200.0, values(ds, rent, 1).get(0), 0);
    }

    @Test
    public void deleteRecurringOnlyThisAndThisAndFuture() throws Exception {
        MyDataSource ds = data("Rent");
        Category rent = category(ds, "Rent");
        Entry e = entry(rent, "Rent", 100, new Date());
        // A monthly series of interval 1 from today to four months ahead, with the interval type
        // left as a new Entry has it.
        e.setRecurring(true);
        e.setInterval(1);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 4);
        e.setEndDate(end.getTime());
        ds.createEntry(e);

        CategoryActivity screen = categoryScreen(rent, 2);
        pickFromRowPopup(list(screen), 1, R.id.menu_delete);
        // The first dialog confirms the delete and the second picks its scope.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        clickDialog(AlertDialog.BUTTON_NEGATIVE); // only this
        assertEquals(List.of(100.0, 100.0, 0.0, 100.0, 100.0, 0.0), values(ds, rent, 6));
        // Only month +2 drops to 0, and that month's screen now lists no entries.
        assertEquals(List.of(), shownEntries(list(screen)));

        // Deleting this-and-future from month +1 drops only month +1 here: month +2 is already
        // empty and months +3 and +4 still hold 100.
        pickFromRowPopup(list(categoryScreen(rent, 1)), 1, R.id.menu_delete);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        clickDialog(AlertDialog.BUTTON_POSITIVE); // this and future
        assertEquals(List.of(100.0, 0.0, 0.0, 100.0, 100.0, 0.0), values(ds, rent, 6));
    }

    @Test
    public void editCloneMoveAndDeleteFromThePopup() throws Exception {
        MyDataSource ds = data("Food");
        ds.createCategory(new Category("Car", 1, 0.0, 0xff0000ff, 0));
        Category food = category(ds, "Food");
        Entry e = entry(food, "Milk", 2, new Date());
        e.setNote("fresh");
        ds.createEntry(e);

        EntryActivity a = openFromRow(categoryScreen(food, 0), R.id.menu_edit);
        assertEquals("Milk", ((EditText) a.findViewById(R.id.editTextName)).getText().toString());
        ((EditText) a.findViewById(R.id.editTextName)).setText("Cheese");
        shadowOf(a).clickMenuItem(R.id.menu_save);
        assertEquals("Cheese", ds.getEntry(e.getUuid()).getName());

        // The clone keeps name, value, account "1" and note, giving two equal entries this month.
        a = openFromRow(categoryScreen(food, 0), R.id.menu_clone);
        shadowOf(a).clickMenuItem(R.id.menu_save);
        List<Entry> both = ds.getThisMonthsEntriesForCategory(food.getUuid(), new DateHelper(a));
        assertEquals(2, both.size());
        for (Entry x : both) assertEquals("Cheese 2.0 1 fresh", x.getName() + " " + x.getValue() + " " + x.getAccountUuid() + " " + x.getNote());

        // Move acts on one of the two, so Car ends up with exactly one entry this month.
        pickFromRowPopup(list(categoryScreen(food, 0)), 1, R.id.menu_move);
        moveTo(ds, "Car");
        assertEquals(1, ds.getThisMonthsEntriesForCategory(category(ds, "Car").getUuid(), new DateHelper(a)).size());

        // Deletes Food's remaining entry, leaving none in Food this month.
        pickFromRowPopup(list(categoryScreen(food, 0)), 1, R.id.menu_delete);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, ds.getThisMonthsEntriesForCategory(food.getUuid(), new DateHelper(a)).size());
    }

    @Test
    public void transferBetweenTwoAccounts() throws Exception {
        MyDataSource ds = data("Food");
        EntryActivity a = open(fromFabMenu(R.id.fab_new_transfer));
        setValue(a, "40");
        List<Account> accs = ds.getAllAccounts();
        String acc1 = accs.get(1).getUuid(), acc2 = accs.get(2).getUuid();
        // Spinner positions 1 and 2 match indices 1 and 2 of getAllAccounts, the accounts acc1 and
        // acc2.
        select(a, R.id.spinnerAccount, 1);
        select(a, R.id.spinnerAccount2, 2);
        shadowOf(a).clickMenuItem(R.id.menu_save);

        Entry t = only(ds);
        // Transfer flag 1 and the source and target accounts in the order "from>to".
        assertEquals("1 " + acc1 + ">" + acc2, t.getIsTransfer() + " " + t.getAccountUuid() + ">" + t.getAccountUuid2());
        Intent details = new Intent(a, DetailsActivity.class).putExtra("entryUuid", t.getUuid())
                .putExtra("Date", thisMonth()).putExtra("entryDateInThisMonth", t.getDate().getTime());
        // The details screen shows the transfer as the two account names joined by " -> ".
        DetailsActivity d = Robolectric.buildActivity(DetailsActivity.class, details).setup().get();
        AccountMap names = new AccountMap(ds);
        assertEquals(names.get(acc1).getName() + " -> " + names.get(acc2).getName(),
                ((TextView) d.findViewById(R.id.textAccount)).getText().toString());

        DateHelper next = new DateHelper(a);
        next.addMonth(1);
        // Polls up to 100 × 50 ms = 5 s for next month's opening record of acc2, then waits 300 ms
        // more; the balances show 40 moved, +40 on acc2 and -40 on acc1.
        for (int i = 0; i < 100 && ds.getMonthStart(acc2, next.getFirstOfMonthWithoutOffset()) == null; i++) Thread.sleep(50);
        Thread.sleep(300);
        assertEquals(40.0, ds.getMonthStart(acc2, next.getFirstOfMonthWithoutOffset()).getBalance(), 0.001);
        assertEquals(-40.0, ds.getMonthStart(acc1, next.getFirstOfMonthWithoutOffset()).getBalance(), 0.001);
    }

    @Test
    public void transferAfterAnEntryIsSavedWithoutItsCategory() throws Exception {
        MyDataSource ds = data("Food");
        ds.createCategory(new Category("Car", 1, 0.0, 0xff0000ff, 0));
        // The second category in getAllCategorys order, the one the first save below selects.
        Category second = ds.getAllCategorys(new Date()).get(1);
        EntryActivity a = open(fromFabMenu(R.id.fab_new_entry));
        // The entry is saved with spinner position 1 and no value typed.
        select(a, R.id.spinnerCategory, 1);
        shadowOf(a).clickMenuItem(R.id.menu_save);
        a = open(fromFabMenu(R.id.fab_new_transfer));
        setValue(a, "40");
        shadowOf(a).clickMenuItem(R.id.menu_save);
        // The transfer of 40 that follows is not counted in that category: its one month sums to
        // 0.0.
        assertEquals(List.of(0.0), values(ds, second, 1));
    }

    /** Runs an item of the account or person popup; name goes into the dialog of new and edit. */
    static void popup(EntryActivity a, int button, int itemId, String name) {
        // The button opens the popup and the item is chosen by id; for new and edit, name is typed
        // into the first child of the dialog's view, null skips that for delete, and OK confirms.
        a.findViewById(button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (name != null) ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(name);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void createRenameAndDeleteAccountsAndPersons() throws Exception {
        MyDataSource ds = data("Food");
        // No category extra, only this month.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class).putExtra("Date", thisMonth());
        EntryActivity a = open(intent);
        popup(a, R.id.buttonEditAcc, R.id.menu_new, "Wallet");
        popup(a, R.id.buttonEditPerson, R.id.menu_new, "Bob");
        int acc = indexOf(ds.getAllAccounts(), "Wallet");
        int per = indexOf(ds.getAllPersons(), "Bob");
        // Uuids are read before the renames so the renamed records can be found by uuid
        // afterwards.
        String wallet = ds.getAllAccounts().get(acc).getUuid(), bob = ds.getAllPersons().get(per).getUuid();

        // The new account and person are selected so that the following edits act on them.
        select(a, R.id.spinnerAccount, acc);
        select(a, R.id.spinnerPerson, per);
        popup(a, R.id.buttonEditAcc, R.id.menu_edit, "Purse");
        popup(a, R.id.buttonEditPerson, R.id.menu_edit, "Robert");
        assertEquals("Purse", new AccountMap(ds).get(wallet).getName());
        assertEquals("Robert", new PersonMap(ds).get(bob).getName());

        setValue(a, "5");
        shadowOf(a).clickMenuItem(R.id.menu_save);
        Entry e = only(ds);
        assertEquals(wallet + " " + bob, e.getAccountUuid() + " " + e.getPersonUuid());

        a = open(intent); // shows the last used account and person
        popup(a, R.id.buttonEditAcc, R.id.menu_delete, null);
        popup(a, R.id.buttonEditPerson, R.id.menu_delete, null);
        // Both lookups give -1, so -2 means both the account and the person are gone.
        assertEquals(-2, indexOf(ds.getAllAccounts(), "Purse") + indexOf(ds.getAllPersons(), "Robert"));
        // After both deletes the saved entry's account and person uuids read "0".
        assertEquals("0 0", ds.getEntry(e.getUuid()).getAccountUuid() + " " + ds.getEntry(e.getUuid()).getPersonUuid());
    }
}
