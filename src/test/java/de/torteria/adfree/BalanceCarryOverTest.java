package de.torteria.adfree;

import static de.torteria.adfree.CategoryScreensTest.data;
import static de.torteria.adfree.CategoryScreensTest.settle;
import static de.torteria.adfree.EntryActivityTest.fromFabMenu;
import static de.torteria.adfree.EntryActivityTest.open;
import static de.torteria.adfree.EntryActivityTest.select;
import static de.torteria.adfree.EntryActivityTest.setValue;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A21: an entry changes the next months' start balance of its account; the setting turns that off and on. */
@RunWith(RobolectricTestRunner.class)
public class BalanceCarryOverTest {

    MyDataSource ds;
    String cash;

    void addExpense(String value) throws Exception {
        EntryActivity a = open(fromFabMenu(R.id.fab_new_entry));
        setValue(a, value);
        select(a, R.id.spinnerAccount, EntryActivityTest.indexOf(ds.getAllAccounts(), cashName()));
        shadowOf(a).clickMenuItem(R.id.menu_save);
    }

    String cashName() {
        return new AccountMap(ds).get(cash).getName();
    }

    /** Waits until the start balance of cash in the months +1 and +2 is the given value. */
    void awaitStart(double expected) throws Exception {
        double[] got = new double[2];
        for (int i = 0; i < 100; i++) {
            settle();
            DateHelper m = new DateHelper(org.robolectric.RuntimeEnvironment.getApplication());
            for (int k = 0; k < 2; k++) {
                m.addMonth(1);
                MonthStart ms = ds.getMonthStart(cash, m.getFirstOfMonthWithoutOffset());
                got[k] = ms == null ? Double.NaN : ms.getBalance();
            }
            if (got[0] == expected && got[1] == expected) break;
        }
        assertEquals(expected, got[0], 0.001);
        assertEquals(expected, got[1], 0.001);
    }

    @Test
    public void balancesCarryOverAndTheSettingResetsThem() throws Exception {
        ds = data("Food");
        cash = "1";
        addExpense("30");
        awaitStart(-30);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference transfer = (CheckBoxPreference) f.findPreference("transfer_balance");
        transfer.setChecked(false);
        awaitStart(0);
        addExpense("10");
        Thread.sleep(1000);
        awaitStart(0);

        transfer.setChecked(true);
        awaitStart(-40);
    }
}
