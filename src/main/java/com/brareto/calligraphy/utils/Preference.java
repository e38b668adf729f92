/*
 * Every method reopens the same private preferences file, so a value written on one screen can be
 * read on any other. Writes use apply, which updates the in-memory copy at once and saves to disk
 * in the background.
 */
package com.brareto.calligraphy.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings in the SharedPreferences file "calligraphy". A missing string reads as "".
 */
public class Preference {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("calligraphy", Context.MODE_PRIVATE);
    }

    public static String GetPreference(Context context, String key) {
        // A value of another type stored under the same key makes getString throw
        // ClassCastException.
        String value = prefs(context).getString(key, "");
        return value == null ? "" : value;
    }

    public static void SetPreference(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean GetBoolean(Context context, String key) {
        // A missing flag reads as false, so it stays off until SetBoolean stores true.
        return prefs(context).getBoolean(key, false);
    }

    public static void SetBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void RemovePreference(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
