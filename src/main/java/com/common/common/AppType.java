package com.common.common;

/**
 * The kind of app, as the settings file names it: a game of its own, or an SDK inside another app.
 */
public enum AppType {
    APP,
    SDK
}
