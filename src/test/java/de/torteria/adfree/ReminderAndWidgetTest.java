/*
 * Robolectric tests for the daily reminder alarm and the balance widget. The reminder test sends
 * BOOT_COMPLETED and finds the alarm aimed at AlarmReceiver2. It fires the alarm's PendingIntent,
 * follows the notification to EntryActivity, and turns the reminder off in settings. The widget
 * test installs the WidgetHost shadow so updates sent per provider reach the created widget. It
 * adds one expense and one income, then checks the four sums before and after a second expense.
 * The local category, entry and text helpers build only the rows and reads the widget needs.
 */
package de.torteria.adfree;

import static de.torteria.adfree.SettingsTest.backFromSettings;
import static de.torteria.adfree.SettingsTest.idle;
import static de.torteria.adfree.SettingsTest.openSettings;
import static de.torteria.adfree.SettingsTest.startMain;
import static de.torteria.adfree.SettingsTest.tapPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;
import java.util.Date;

/** A26 the daily reminder; A27 the balance widget. */
@RunWith(RobolectricTestRunner.class)
public class ReminderAndWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void reminderIsArmedAtBootFiresOpensANewEntryAndCanBeTurnedOff() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = reminderAlarm();
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The alarm must be set for hour 19 in the default time zone and must lie in the future.
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        // Sending the alarm's PendingIntent fires it as the system would.
        reminderAlarm().operation.send();
        idle();
        // get(0) takes the first notification posted, which the test uses as the reminder.
        Notification reminder = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        reminder.contentIntent.send();
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromReminder", false));
        assertNotNull("fired alarm arms the next one", reminderAlarm());
        // EntryActivity opened from the reminder must not finish itself during setup.
        assertFalse(Robolectric.buildActivity(EntryActivity.class, opened).setup().get().isFinishing());

        // Tapping the preference switches the reminder off, and the alarm must be gone once back
        // from settings.
        tapPreference(openSettings(main).get(), "pref_enable_daily_reminder");
        backFromSettings(controller);
        assertNull(reminderAlarm());
    }

    private ShadowAlarmManager.ScheduledAlarm reminderAlarm() {
        // Returns the first scheduled alarm whose PendingIntent targets AlarmReceiver2, or null if
        // none does; any other alarms are ignored.
        for (ShadowAlarmManager.ScheduledAlarm a
                : shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                    .equals(AlarmReceiver2.class.getName())) return a;
        }
        return null;
    }

    /** The widget host applies an update by provider to every instance of it, as the system does. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards a provider-wide update to the id-list overload, so the shadow records the
            // views for every widget id of that provider.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    @Config(shadows = WidgetHost.class)
    public void widgetShowsTheMonthAndOpensTheAppOrANewEntry() throws Exception {
        // The EUR currency preference is why the expected amounts below carry a euro sign.
        PrefHelper.writePref("currency", "EUR", app);
        MyDataSource data = new MyDataSource(app);
        data.open();
        Category food = category(data, "Food", 1L);
        Category salary = category(data, "Salary", 0L);
        Calendar otherDay = Calendar.getInstance();
        int last = otherDay.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Moves to the last day of the month, or to the 1st when today is already the last day.
        // The salary then stays in this month but never lands on today; on the 31st of a 31-day
        // month it becomes the 1st.
        otherDay.set(Calendar.DAY_OF_MONTH, otherDay.get(Calendar.DAY_OF_MONTH) < last ? last : 1);
        data.createEntry(entry(food, 30.0, new Date()));
        data.createEntry(entry(salary, 1000.0, otherDay.getTime()));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(BalanceWidget.class, R.layout.widget);
        View widget = widgets.getViewFor(id);
        // The sum is 1000 income minus 30 expense, giving €970.00. The current value of -€30.00
        // matches only the food entry, the one dated today.
        assertEquals("€970.00", text(widget, R.id.textViewSum));
        assertEquals("-€30.00", text(widget, R.id.textViewCurrent));
        assertEquals("€30.00", text(widget, R.id.textViewExpense));
        assertEquals("€1,000.00", text(widget, R.id.textViewIncome));

        // The second expense is stored, the data source is closed, and MainActivity is paused
        // before the widget's views are read again. The sum becomes 970 − 20 = €950.00.
        data.createEntry(entry(food, 20.0, new Date()));
        data.close();
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        idle();
        widget = widgets.getViewFor(id);
        assertEquals("€950.00", text(widget, R.id.textViewSum));

        // The widget's root layout must open MainActivity and buttonNew must open EntryActivity.
        widget.findViewById(R.id.LinearLayout01).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widget.findViewById(R.id.buttonNew).performClick();
        assertEquals(EntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static Category category(MyDataSource data, String name, long isExpense) {
        // The isExpense argument fills both the second and the last constructor parameters.
        Category category = new Category(name, isExpense, 0.0, -1L, isExpense);
        category.setUuid(name);
        return data.createCategory(category);
    }

    private static Entry entry(Category category, double value, Date date) {
        // Only the category uuid, date and value vary; every other argument is fixed.
        return new Entry(null, category.getUuid(), null, "x", date, value, false, new Date(), "0", "0",
                false, null, 0, 0, "", 0, null);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
