/*
 * Static wrapper around a single SharedPreferences file named SPNAME. One of the two Init methods
 * must run before any getter or setter, since mPref starts null. The activity uses its own
 * context, while the receiver opens the app package's context so both read the same file. Setters
 * commit synchronously and return whether the write succeeded.
 */
package com.lorlanix.ioslockscreenlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public class SharedPreferencesUtil {

    /**
     * Whichever Init method ran last decides which file this points at.
     */
    private static SharedPreferences mPref = null;

    private static String SPNAME = "EXAMPLE-LOCKSCREEN";

    private static String appPackage = "com.example.IPhoneLockScreen";

    public static void InitSharedPreferences(Context context) {
        mPref = context.getSharedPreferences(SPNAME, Context.MODE_MULTI_PROCESS);
    }

    public static void InitSharedPreferencesForService(Context context) throws PackageManager.NameNotFoundException {
        // Throws if appPackage is not installed, so callers must handle NameNotFoundException.
        Context globalContext = context.createPackageContext(appPackage, Context.CONTEXT_IGNORE_SECURITY);
        mPref = globalContext.getSharedPreferences(SPNAME, Context.MODE_MULTI_PROCESS);
    }

    public static boolean setBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putBoolean(key, value);
        return edit.commit();
    }

    public static boolean setString(String key, String value) {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putString(key, value);
        return edit.commit();
    }

    public static boolean setInteger(String key, int value) {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putInt(key, value);
        return edit.commit();
    }

    public static boolean setFloat(String key, float value) {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putFloat(key, value);
        return edit.commit();
    }


    /**
     * Unlike the other getters, this writes the default when the key is absent. For example, the
     * first getBoolean("EnableLock", true) on a fresh install stores true.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        if (!mPref.contains(key)) {
            setBoolean(key, defaultValue);
        }
        return mPref.getBoolean(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return mPref.getString(key, defaultValue);
    }

    public static int getInteger(String key, int defaultValue) {
        return mPref.getInt(key, defaultValue);
    }

    public static float getFloat(String key, float defaultValue) {
        return mPref.getFloat(key, defaultValue);
    }
}
