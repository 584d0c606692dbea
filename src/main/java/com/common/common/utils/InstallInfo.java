/*
 * Stores the app version name seen on the first call in plain preferences under "install_version",
 * and returns that stored value afterwards, even after the app is updated.
 */
package com.common.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.common.common.AppContext;

/**
 * The app version that was installed first, kept from the first call on.
 */
public class InstallInfo {

    private static final InstallInfo instance = new InstallInfo();

    public static InstallInfo getInstance() {
        return instance;
    }

    public String getInstallVersion(Context context) {
        String version = SharedPreferencesUtil.getInstance().getString(context, "install_version", "");
        // An empty stored value counts as unset, so if the version name itself is empty it is read
        // again from AppContext on every call.
        if (TextUtils.isEmpty(version)) {
            version = AppContext.getVersionName(context);
            SharedPreferencesUtil.getInstance().setString(context, "install_version", version);
        }
        return version;
    }
}
