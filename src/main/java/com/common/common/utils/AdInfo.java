package com.common.common.utils;

import android.content.Context;

import com.common.common.AppInfo;

/**
 * The app id from the settings file, and the install's attribution values, which an attribution
 * service stores in the plain preferences when it has them (empty until then).
 */
public class AdInfo {

    private static final AdInfo instance = new AdInfo();

    public static AdInfo getInstance() {
        return instance;
    }

    public String getAppId() {
        return AppInfo.getSetting("app_id");
    }

    public static String getAfid(Context context) {
        return SharedPreferencesUtil.getInstance().getString(context, "attr_afid", "");
    }

    public static String getCampaign(Context context) {
        return SharedPreferencesUtil.getInstance().getString(context, "attr_campaign", "");
    }

    public static String getSiteId(Context context) {
        return SharedPreferencesUtil.getInstance().getString(context, "attr_site_id", "");
    }

    public static String getMedia(Context context) {
        return SharedPreferencesUtil.getInstance().getString(context, "attr_media", "");
    }
}
