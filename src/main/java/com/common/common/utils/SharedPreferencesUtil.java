/*
 * Reads and writes private SharedPreferences files through one shared instance. The long, string
 * and boolean methods use the file common_sp. The long and string methods use the context the
 * caller passes, while the boolean and tagged methods use AppContext's context. Writes use apply,
 * which updates memory at once and writes to disk in the background, so a read right after a set
 * already sees the new value.
 */
package com.common.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.common.AppContext;

/**
 * The app's plain preference file, and tagged ones: a tag names a preference file of its own.
 */
public class SharedPreferencesUtil {

    /**
     * This file holds the first launch time, the install version, the attribution values and
     * BaseActivityHelper's once-only flags.
     */
    private static final String PLAIN_FILE = "common_sp";
    private static final SharedPreferencesUtil instance = new SharedPreferencesUtil();

    public static SharedPreferencesUtil getInstance() {
        return instance;
    }

    private SharedPreferences sp(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public long getLong(Context context, String key, long defValue) {
        return sp(context, PLAIN_FILE).getLong(key, defValue);
    }

    public void setLong(Context context, String key, long value) {
        sp(context, PLAIN_FILE).edit().putLong(key, value).apply();
    }

    public String getString(Context context, String key, String defValue) {
        return sp(context, PLAIN_FILE).getString(key, defValue);
    }

    public void setString(Context context, String key, String value) {
        sp(context, PLAIN_FILE).edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp(AppContext.getContext(), PLAIN_FILE).getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        sp(AppContext.getContext(), PLAIN_FILE).edit().putBoolean(key, value).apply();
    }

    /**
     * The tag is the file name, so a key here is separate from the same key in common_sp.
     */
    public String getStringWithTag(String tag, String key, String defValue) {
        return sp(AppContext.getContext(), tag).getString(key, defValue);
    }

    public void setStringWithTag(String tag, String key, String value) {
        sp(AppContext.getContext(), tag).edit().putString(key, value).apply();
    }
}
