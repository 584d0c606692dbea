package com.common.common.net;

import com.common.common.AppInfo;

/**
 * Server base URLs, from the settings file's url.NAME entries.
 */
public class ServerConfig {

    private static final ServerConfig instance = new ServerConfig();

    public static ServerConfig getInstance() {
        return instance;
    }

    public String getUrl(String name) {
        return AppInfo.getSetting("url." + name);
    }
}
