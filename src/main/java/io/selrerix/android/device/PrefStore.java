/*
 * A thin wrapper over one private SharedPreferences file. Each call opens the file by name, so
 * callers need only a context.
 */
package io.selrerix.android.device;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings, in one preferences file.
 */
public final class PrefStore {
    private static final String FILE = "selrerix";

    private PrefStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes synchronously and blocks until the value is on disk, so a read after this
        // call sees it. The same holds for putLong.
        prefs(context).edit().putString(key, value).commit();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }
}
