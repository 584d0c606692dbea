/*
 * Loads the settings file on the first getSetting call and answers every later key from the same
 * Properties. The other getters read the debug flag, a fixed key and the install version.
 */
package com.common.common;

import android.content.Context;

import com.common.common.utils.InstallInfo;
import com.common.common.utils.Logger;

import debug.DebugFlags;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * What the app is configured with, read from the settings file app_settings.properties in the
 * app's assets.
 */
public class AppInfo {

    private static Properties settings;

    public static synchronized String getSetting(String key) {
        if (settings == null) {
            Properties loaded = new Properties();
            // Needs UserApp.onCreate to have run first, because the assets come from the stored
            // Application.
            try (InputStream in = AppContext.getContext().getAssets().open("app_settings.properties")) {
                loaded.load(in);
            } catch (IOException e) {
                Logger.log("AppInfo", "settings file missing: " + e.getMessage());
            }
            settings = loaded;
        }
        return settings.getProperty(key, "");
    }

    public static int getAppDebugStatic() {
        return DebugFlags.isDebug() ? 1 : 0;
    }

    public static String getAdzConfigAppId() {
        return getSetting("adz_app_id");
    }

    public static String getInstallVersion(Context context) {
        return InstallInfo.getInstance().getInstallVersion(context);
    }
}
