/*
 * Wraps one private SharedPreferences file named "obvevio", looked up again from the given context
 * on every call. Writes use apply, so later reads in the same process already see them while the
 * file is saved to disk in the background.
 */
package br.com.obvevio.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved user and settings, in the app's SharedPreferences. get of an absent key returns "".
 */
public class UserPrefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("obvevio", Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String get(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static boolean has(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
