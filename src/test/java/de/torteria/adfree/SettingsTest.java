/*
 * Drives the settings screens through Robolectric: each test starts a MainActivity with consent
 * given and the default categories accepted, then opens SettingsActivity from its menu. It acts on
 * preferences or menu items and checks the MainActivity that restarts on return. Settings that
 * restart their own screen are followed with reopened. Clicks post their work, so each action is
 * followed by idle before anything is read. The helpers are static so other tests of this area can
 * use them.
 */
package de.torteria.adfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** A23 settings from MainActivity's menu; A25 the settings menu. Static helpers are shared by PinTest and the others. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Changes four settings in one pass. It checks them on the settings screen after each
     * self-restart, and again on the MainActivity restarted on return, where all of them must show
     * at once.
     */
    @Test
    public void themeColourCurrencyAndDisplayOptionChangeTheScreens() throws Exception {
        ActivityController<MainActivity> main = startMain();
        ActivityController<SettingsActivity> settings = openSettings(main.get());

        // Picks the entry whose value is 10; the screen then starts a new copy of itself, which
        // reopened swaps in before the theme is read.
        choose(settings.get(), "pref_theme_3", "10");
        settings = reopened(settings);
        assertEquals(R.style.Base_Theme_Dark_ActionBar, (int) shadowOf(settings.get()).callGetThemeResId());

        tapPreference(settings.get(), "pref_color");
        ListView colours = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The colour is read from the adapter before the click, so the same int can be compared
        // later with the toolbar, the tabs and the status bar; position 5 is passed as both
        // position and row id.
        int colour = (Integer) colours.getAdapter().getItem(5);
        colours.performItemClick(null, 5, 5);
        idle();
        settings = reopened(settings);
        assertEquals(Util.getDarkerColor(colour), settings.get().getWindow().getStatusBarColor());

        choose(settings.get(), "currency", "JPY");
        // Only a tap on the row, with no dialog answered and no reopen afterwards; its effect is
        // checked on MainActivity below.
        tapPreference(settings.get(), "show_rest");
        settings.get().finish();

        MainActivity again = backFromSettings(main).get();
        assertEquals(R.style.Base_Theme_Dark, (int) shadowOf(again).callGetThemeResId());
        assertEquals(colour, ((ColorDrawable) again.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(colour, ((ColorDrawable) again.findViewById(R.id.tabs).getBackground()).getColor());
        assertEquals(Util.getDarkerColor(colour), again.getWindow().getStatusBarColor());
        RecyclerView list = (RecyclerView) again.findViewById(R.id.gridView);
        // Polls until the list is filled; 8 category rows are expected after the default
        // categories were accepted.
        assertEquals(8, countCategories(list));
        List<String> shown = texts(list);
        // texts walks the views depth first, so index 3 is the fourth TextView in that order;
        // after the switch to JPY it must start with the yen sign and 300.
        assertTrue(shown.toString(), shown.get(3).startsWith("¥300"));
        assertTrue(shown.contains(again.getString(R.string.remaining2)));
    }

    /**
     * A second MyDataSource on the main activity seeds a suggestion and checks the database after
     * the menu acts; it is closed before the app restarts.
     */
    @Test
    public void menuClearsSuggestionsShowsDebugInfoAndDeletesEverything() throws Exception {
        ActivityController<MainActivity> main = startMain();
        MyDataSource data = new MyDataSource(main.get());
        data.open();
        data.createSuggestedEntriesName("Bakery");
        SettingsActivity settings = openSettings(main.get()).get();

        shadowOf(settings).clickMenuItem(R.id.clear_suggestions);
        // yes taps the dialog's positive button and idles, so the clearing has run before the
        // query.
        yes();
        assertTrue(data.getSuggestedEntriesNames().isEmpty());

        shadowOf(settings).clickMenuItem(R.id.debug_info);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Categories: 8 - Del: 0"));

        shadowOf(settings).clickMenuItem(R.id.delete_everything);
        yes();
        // Deleting everything finishes the settings screen; the restarted MainActivity's latest
        // dialog must then carry the default categories text again, as on first start.
        assertTrue(settings.isFinishing());
        data.close();
        backFromSettings(main);
        assertEquals(main.get().getString(R.string.default_cats),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // ---- helpers shared by the tests of this area ----

    static void idle() {
        // Runs the tasks queued on the main looper: clicks, dialog callbacks and activity starts
        // are posted, so results are read only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the positive button of the latest dialog. */
    static void yes() {
        // Takes the dialog shown last, so call it right after the action that opened it; with no
        // dialog shown this fails with a NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Gives consent, accepts the default categories and returns the MainActivity started then. */
    static ActivityController<MainActivity> startMain() {
        Context app = RuntimeEnvironment.getApplication();
        new ConsentManager(app).setConsentState(ConsentManager.ConsentState.SHOW_PERSONALIZED_ADS);
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        yes();
        // The controller returned is for the MainActivity started after yes; the first instance is
        // left as it is.
        return restartOf(first);
    }

    static ActivityController<MainActivity> restartOf(Activity activity) {
        idle();
        // getNextStartedActivity takes the intent off the recorded queue, so each start is read
        // once; idle first lets a posted start be recorded.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** Back from the settings as Android returns (result of request 28): the MainActivity it restarts into. */
    static ActivityController<MainActivity> backFromSettings(ActivityController<MainActivity> main) throws InterruptedException {
        MainPagesTest.comeBack(main, 28);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** Opens the settings through MainActivity's menu. */
    static ActivityController<SettingsActivity> openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The intent must have been started for a result; if none was, the .intent access fails
        // with a NullPointerException.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    /** The settings screen SettingsActivity.refresh started; the old one is closed. */
    static ActivityController<SettingsActivity> reopened(ActivityController<SettingsActivity> old) {
        Intent next = shadowOf(old.get()).getNextStartedActivity();
        assertNotNull(next);
        // The next intent is read before the old controller is destroyed, and tearing the old one
        // down keeps only one settings screen alive.
        old.pause().stop().destroy();
        return Robolectric.buildActivity(SettingsActivity.class, next).setup();
    }

    static Preference preference(SettingsActivity settings, String key) {
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(key);
    }

    /** Taps the row of that preference in the settings list. */
    static void tapPreference(SettingsActivity settings, String key) {
        Preference pref = preference(settings, key);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the Preference object, and i serves as both
            // position and row id; a key with no row, or a null preference, fails the test.
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no row for " + key);
    }

    /** Opens the list preference and picks the entry with that value. */
    static void choose(SettingsActivity settings, String key, String value) {
        tapPreference(settings, key);
        // Runs after tapPreference, so the latest dialog is the list dialog; findIndexOfValue
        // gives -1 for a value the list lacks.
        int index = ((ListPreference) preference(settings, key)).findIndexOfValue(value);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        idle();
    }

    /** Waits for FragmentMain's loader thread, then counts the rows that hold a category. */
    static int countCategories(RecyclerView list) throws InterruptedException {
        int count = 0;
        // Polls up to 200 times with 20 ms sleeps, about 4 seconds in all, and stops at the first
        // pass that finds a category row; if no row appears by then, it returns 0.
        for (int i = 0; i < 200 && count == 0; i++) {
            Thread.sleep(20);
            idle();
            CategoryListAdapter adapter = (CategoryListAdapter) list.getAdapter();
            for (int p = 0; p < adapter.getItemCount(); p++) {
                if (adapter.getItemViewType(p) == CategoryListItem.ITEM) count++;
            }
        }
        return count;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Collects depth first, a view's own text before its children's, so the indexes follow
        // child order.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
