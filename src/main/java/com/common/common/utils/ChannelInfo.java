/*
 * Reads the app's channel values from the settings through AppInfo.getSetting, each value under
 * its own key starting with "channel". All callers share one instance.
 */
package com.common.common.utils;

import com.common.common.AppInfo;

/**
 * The app's channel, from the settings file.
 */
public class ChannelInfo {

    private static final ChannelInfo instance = new ChannelInfo();

    public static ChannelInfo getInstance() {
        return instance;
    }

    public String getChannel() {
        return AppInfo.getSetting("channel");
    }

    public String getOriginalChannel() {
        return AppInfo.getSetting("channel.original");
    }

    public int getAdId() {
        String adId = AppInfo.getSetting("channel.ad_id");
        // An empty setting gives 0 and "123" gives 123; text that is not a number makes parseInt
        // throw NumberFormatException.
        return adId.isEmpty() ? 0 : Integer.parseInt(adId);
    }

    public String getChannelFlag() {
        return AppInfo.getSetting("channel.flag");
    }

    public String getChannel2Flag() {
        return AppInfo.getSetting("channel.flag2");
    }

    public String getChannelCountry() {
        return AppInfo.getSetting("channel.country");
    }

    public String getChannelAzb() {
        return AppInfo.getSetting("channel.azb");
    }

    public String getChannelAb() {
        return AppInfo.getSetting("channel.ab");
    }
}
