/*
 * Wraps a single SharedPreferences file for flags and strings. Each call looks the file up again
 * through MyChartManager.applicationContext, so this class holds no instance. Writes use apply:
 * the in-memory values change at once and reach the disk later.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * The app's own settings (developer and user preferences), kept in the application's default
 * SharedPreferences file. Device-wide login state lives in {@link DeviceSettingsStore} instead.
 * Every call needs MyChartManager.applicationContext to be set and throws IllegalStateException
 * before that.
 */
public final class PreferenceStore {

    private PreferenceStore() {
    }

    private static SharedPreferences preferences() {
        Context context = MyChartManager.applicationContext;
        if (context == null) {
            throw new IllegalStateException("PreferenceStore used before MyChartManager.applicationContext was set");
        }
        // packageName + "_preferences" is the file that PreferenceManager uses as the default
        // preferences, so the values are shared with code that reads those.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * @return The stored string, or null if the key was never written.
     */
    public static String getString(String key) {
        // A key that holds a value of another type makes SharedPreferences throw
        // ClassCastException.
        return preferences().getString(key, null);
    }

    public static String getStringOrDefault(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        // Passing null as the value removes the key, as SharedPreferences does.
        preferences().edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        preferences().edit().remove(key).apply();
    }

    /**
     * @return The stored flag, or false if the key was never written.
     */
    public static boolean getBoolean(String key) {
        return getBooleanOrDefault(key, false);
    }

    /**
     * The same read as {@link #getBooleanOrDefault(String, boolean)}.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        return getBooleanOrDefault(key, defaultValue);
    }

    public static boolean getBooleanOrDefault(String key, boolean defaultValue) {
        // A key already written with another type, such as a string, makes this call throw
        // ClassCastException.
        return preferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    /**
     * Stores the flag and returns the value read back from the store.
     */
    public static boolean putAndGetBoolean(String key, boolean value) {
        putBoolean(key, value);
        // apply updates the in-memory map before it returns, so this read sees the new value even
        // before the disk write finishes.
        return getBoolean(key);
    }
}
