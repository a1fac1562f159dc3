/*
 * Daily reminder receiver. After boot it only schedules the alarm; each time the alarm fires, it
 * shows the reminder and schedules the next one, so one-shot alarms keep the chain going.
 * setupAlarm cancels any pending alarm for this receiver. Then, if the daily reminder preference
 * is on (it defaults to on), it aims for 19:00 today, or for the stored reminder time's hour and
 * minute, and moves to tomorrow when that moment has already passed.
 */
package de.torteria.adfree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class AlarmReceiver2 extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                if (intent.getAction() != null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
                {
                    String TAG = "torteria";
                    Log.i(TAG, "Boot completed!");
                    setupAlarm(context);
                }
                else
                {
                    notif(context);
                    // Re-arms after every firing, because setupAlarm sets only a single,
                    // non-repeating alarm.
                    setupAlarm(context);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        public static void setupAlarm(Context context)
        {

            try
            {
                Calendar currTime = Calendar.getInstance();
                currTime.setTimeInMillis(System.currentTimeMillis());
                // Seconds are zeroed before currT is taken, so a target in the current minute
                // equals currT and moves to the next day.
                currTime.set(Calendar.SECOND, 0);

                long currT = currTime.getTimeInMillis();

                // Default reminder time is 19:00

                currTime.set(Calendar.HOUR_OF_DAY, 19);
                currTime.set(Calendar.MINUTE, 0);

                Intent i = new Intent(context, AlarmReceiver2.class);
                // The intent and request code 0 are the same every time, so cancel() below matches
                // the alarm set on an earlier call.
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                am.cancel(pi);
                boolean notif = PrefHelper.readPrefBool("pref_enable_daily_reminder", context, true);
                if (notif)
                {
                    // The stored value is a timestamp in milliseconds. Only its hour and minute
                    // are used, read in the default time zone through Date's deprecated getters. 0
                    // means nothing is stored, which keeps 19:00.
                    long reminderTime = PrefHelper.readPrefLong("pref_reminder_time", context, 0);
                    if (reminderTime != 0)
                    {
                        Date d = new Date();
                        d.setTime(reminderTime);

                        currTime.set(Calendar.HOUR_OF_DAY, d.getHours());
                        currTime.set(Calendar.MINUTE, d.getMinutes());

                    }

                    // Example: at 19:00:42 the target is 19:00:00 with the same milliseconds,
                    // which equals currT and moves to tomorrow. At 18:30 the target stays today.
                    if (currTime.getTimeInMillis() <= currT)
                    {
                        currTime.add(Calendar.DAY_OF_MONTH, 1);
                    }

                    // From KitKat on, set() may be delayed and batched by the system; setExact
                    // keeps the reminder at the chosen minute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        am.setExact(AlarmManager.RTC_WAKEUP,
                                currTime.getTimeInMillis(), pi);
                    }
                    else
                    {
                        am.set(AlarmManager.RTC_WAKEUP,
                                currTime.getTimeInMillis(), pi);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        private void notif(Context context)
        {
            Util.showReminder(context);
        }
    }
