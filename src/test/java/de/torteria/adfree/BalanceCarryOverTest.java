/*
 * Checks, through the app's own screens, that an expense on the account with uuid "1" sets the
 * start balance recorded for the next two months, and how the transfer-balance setting changes
 * that. Switching the setting off resets those starts to zero, and switching it back on restores
 * the carried amounts. Each test seeds data with a Food category, adds expenses through the entry
 * screen, then polls the data source with awaitStart, because the balances update after the screen
 * returns. The screen helpers come from the other test classes through static imports.
 */
package de.torteria.adfree;

import static de.torteria.adfree.MainPagesTest.settle;
import static de.torteria.adfree.CategoryScreensTest.*;
import static de.torteria.adfree.EntryActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/** A21: an entry changes the next months' start balance of its account; the setting turns that off and on. */
@RunWith(RobolectricTestRunner.class)
public class BalanceCarryOverTest {

    /**
     * Set by each test from data("Food") before any helper runs; addExpense and awaitStart both
     * read it.
     */
    MyDataSource ds;

    /** An expense on the cash account (uuid "1"), added from the main screen, dated the 15th months ago if given. */
    void addExpense(String value, int... monthsAgo) throws Exception {
        EntryActivity a = open(fromFabMenu(R.id.fab_new_entry));
        setValue(a, value);
        // The account is chosen by its position in getAllAccounts, found from the name of the
        // account with uuid "1".
        select(a, R.id.spinnerAccount, indexOf(ds.getAllAccounts(), new AccountMap(ds).get("1").getName()));
        // With no monthsAgo value the entry keeps its default date. The day is set to the 15th
        // before months are subtracted, so a day such as the 31st cannot roll into the following
        // month; for example, 1 month back from 31 March gives 15 February.
        for (int m : monthsAgo) {
            Calendar day = Calendar.getInstance();
            day.set(Calendar.DAY_OF_MONTH, 15);
            day.add(Calendar.MONTH, -m);
            pickDate(a, R.id.buttonDate, day);
        }
        shadowOf(a).clickMenuItem(R.id.menu_save);
    }

    /** Waits until the cash account starts the months +1 and +2 with the given balance. */
    void awaitStart(double expected) throws Exception {
        String got = "";
        // Up to 100 rounds each run settle() and then read both months, with a missing month start
        // shown as "-". The compared text is two doubles joined by a space, so -30 is expected as
        // "-30.0 -30.0", and the balance's text form must match that.
        for (int i = 0; i < 100 && !got.equals(expected + " " + expected); i++) {
            settle();
            DateHelper m = new DateHelper(RuntimeEnvironment.getApplication());
            // addMonth is applied twice to the same helper, reaching next month first and then the
            // month after.
            m.addMonth(1);
            MonthStart m1 = ds.getMonthStart("1", m.getFirstOfMonthWithoutOffset());
            m.addMonth(1);
            MonthStart m2 = ds.getMonthStart("1", m.getFirstOfMonthWithoutOffset());
            got = (m1 == null ? "-" : m1.getBalance()) + " " + (m2 == null ? "-" : m2.getBalance());
        }
        assertEquals(expected + " " + expected, got);
    }

    /** The "transfer balance" switch on the settings screen. */
    static CheckBoxPreference transferSetting() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        return (CheckBoxPreference) f.findPreference("transfer_balance");
    }

    @Test
    public void balancesCarryOverAndTheSettingResetsThem() throws Exception {
        ds = data("Food");
        addExpense("30");
        awaitStart(-30);

        CheckBoxPreference transfer = transferSetting();
        transfer.setChecked(false);
        awaitStart(0);
        // The 10 added while the setting is off must leave both starts at 0; the one-second pause
        // gives a late update time to appear before the check.
        addExpense("10");
        Thread.sleep(1000);
        awaitStart(0);

        // Once the setting is back on, both expenses carry: -30 - 10 = -40.
        transfer.setChecked(true);
        awaitStart(-40);
    }

    /** The setting turned off on a settings screen that closes at once still resets the balances. */
    @Test
    public void settingChangedAsTheScreenCloses() throws Exception {
        ds = data("Food");
        addExpense("30");
        awaitStart(-30);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceFragment f = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        ((CheckBoxPreference) f.findPreference("transfer_balance")).setChecked(false);
        // The screen is torn down right after the change, so the reset must not depend on the
        // settings screen staying open.
        settings.pause().stop().destroy();
        awaitStart(0);
    }

    @Test
    public void deletingFromTheListCarriesTheBalancesOn() throws Exception {
        ds = data("Food");
        addExpense("30");
        awaitStart(-30);
        // The row at position 1 of the Food category's list is deleted through its popup menu and
        // the confirm dialog; with the only expense gone, both starts return to 0.
        pickFromRowPopup(list(categoryScreen(category(ds, "Food"), 0)), 1, R.id.menu_delete);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        awaitStart(0);
    }

    @Test
    public void anEntryDatedLastMonthCarriesFromItsMonth() throws Exception {
        ds = data("Food");
        // An expense dated the 15th of last month still gives both following months a start of
        // -30.
        addExpense("30", 1);
        awaitStart(-30);
    }

    @Test
    public void settingOffThenOnRestoresTheCarriedBalances() throws Exception {
        ds = data("Food");
        // Dated two months back, the expense still carries into both checked months, and turning
        // the setting back on brings -30 back rather than leaving 0.
        addExpense("30", 2);
        awaitStart(-30);
        CheckBoxPreference transfer = transferSetting();
        transfer.setChecked(false);
        awaitStart(0);
        transfer.setChecked(true);
        awaitStart(-30);
    }
}
