package com.pdragon.ad;

import android.text.TextUtils;

import onlineconfig.OnlineConfig;

public class OnlineParams {

    /**
     * A boolean online parameter ("true" or "1"); the default when it is not set.
     */
    public static boolean getBoolean(String key, boolean defValue) {
        String value = OnlineConfig.getString(key);
        if (TextUtils.isEmpty(value)) {
            return defValue;
        }
        return "1".equals(value) || Boolean.parseBoolean(value);
    }
}
