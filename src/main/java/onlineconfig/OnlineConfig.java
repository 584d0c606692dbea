package onlineconfig;

import app.remoteconfig.RemoteConfigCache;

/**
 * Reads an online parameter from what RemoteConfigCache holds; empty when it is not set.
 */
public class OnlineConfig {

    public static String getString(String key) {
        return new RemoteConfigCache().getOnlineParam(key);
    }
}
