package com.common.common.utils;

import android.content.Context;

/**
 * The time of the app's first launch, kept from the first call on.
 */
public class FirstLaunchInfo {

    public static long getFirstTime(Context context) {
        long first = SharedPreferencesUtil.getInstance().getLong(context, "first_launch_time", 0L);
        if (first == 0L) {
            first = System.currentTimeMillis();
            SharedPreferencesUtil.getInstance().setLong(context, "first_launch_time", first);
        }
        return first;
    }
}
