/*
 * Reads typed values from SharedPreferences without letting a read throw. Each method returns the
 * stored value, or the caller's default when the key is absent or the read throws, for example a
 * ClassCastException because the key holds another type, such as a string entry read with readInt.
 */
package com.valvolio.wps.settings;

import android.content.SharedPreferences;

public class PrefsReader {

    public static int readInt(SharedPreferences sharedPrefs, String key, int def) {
        int result = def;
        try {
            result = sharedPrefs.getInt(key, def);
        } catch (Exception e) {

        }
        return result;
    }

    public static long readLong(SharedPreferences sharedPrefs, String key, long def) {
        long result = def;
        try {
            result = sharedPrefs.getLong(key, def);
        } catch (Exception e) {

        }
        return result;
    }

    public static String readString(SharedPreferences sharedPrefs, String key, String def) {
        String result = def;
        try {
            result = sharedPrefs.getString(key, def);
        } catch (Exception e) {

        }
        return result;
    }

    public static boolean readBoolean(SharedPreferences sharedPrefs, String key, boolean def) {
        boolean result = def;
        try {
            result = sharedPrefs.getBoolean(key, def);
        } catch (Exception e) {

        }
        return result;
    }
}
