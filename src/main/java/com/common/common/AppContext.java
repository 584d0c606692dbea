/*
 * Static access to the Application that UserApp.onCreate stores, so getInstance and getContext
 * return null before then. getVersionName asks the package manager for the version name.
 */
package com.common.common;

import android.content.Context;
import android.content.pm.PackageManager;

import debug.DebugFlags;

/**
 * Reads the app's Application, which UserApp holds.
 */
public class AppContext {

    public static UserApp getInstance() {
        return UserApp.curApp();
    }

    public static Context getContext() {
        return UserApp.curApp();
    }

    public static boolean isDebug() {
        return DebugFlags.isDebug();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found gives an empty version name, not an exception.
            return "";
        }
    }
}
