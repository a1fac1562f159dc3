/*
 * Static helpers that read and write single values in the app's default SharedPreferences for a
 * given Context. Each writer opens its own editor and calls commit, which stores the value
 * synchronously before returning. Each reader returns the caller's default when the key is absent,
 * except the one-argument string read, which returns null.
 */
package de.torteria.adfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefHelper {

    public final static String PREF_SORT_ORDER = "pref_sort_order";

    public static void writePref(String key, String value, Context context) {

        SharedPreferences.Editor settings = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        settings.putString(key, value);

        // commit blocks until the value is persisted, so a read right after a write sees the new
        // value.
        settings.commit();
    }

    public static void writePref(String key, int value, Context context) {

        SharedPreferences.Editor settings = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        settings.putInt(key, value);

        settings.commit();
    }

    public static void writePref(String key, boolean value, Context context) {

        SharedPreferences.Editor settings = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        settings.putBoolean(key, value);

        settings.commit();
    }

    public static String readPref(String key, Context context) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Returns null for a missing key, so callers must handle null.
        return settings.getString(key, null);
    }

    public static String readPref(String key, Context context, String defaultValue) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        return settings.getString(key, defaultValue);
    }

    public static int readPrefInt(String key, Context context, int defaultValue) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        // SharedPreferences throws ClassCastException if the key holds a different type, for
        // example a value stored with the String overload of writePref.
        return settings.getInt(key, defaultValue);
    }


    public static long readPrefLong(String key, Context context, long defaultValue) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        return settings.getLong(key, defaultValue);
    }

    public static boolean readPrefBool(String key, Context context, boolean defaultValue) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        return settings.getBoolean(key, defaultValue);
    }


}
