/*
 * Forwards events to StatisticsReporter.onEvent as an event id plus a label string; a params map
 * is turned into JSON with Gson and used as the label. The OnlyOnce methods check and set a
 * boolean flag in common_sp through firstTime. As a result, each event id and label pair is sent
 * at most once while the app's data is kept.
 */
package com.pdragon.common;

import android.content.Context;

import com.common.common.statistic2.StatisticsReporter;
import com.common.common.utils.SharedPreferencesUtil;
import com.google.gson.Gson;

import java.util.HashMap;

/**
 * Sends events to the event statistics; the OnlyOnce ones once per install.
 */
public class BaseActivityHelper {

    /**
     * The context is not used.
     */
    public static void onEvent(Context context, String eventId, String label) {
        StatisticsReporter.onEvent(eventId, label);
    }

    public static void onNewEvent(String key) {
        StatisticsReporter.onEvent(key, "");
    }

    public static void onNewEvent(String key, HashMap<String, Object> params) {
        StatisticsReporter.onEvent(key, new Gson().toJson(params));
    }

    public static void onEventOnlyOnce(String eventId, String label) {
        if (firstTime(eventId + "_" + label)) {
            StatisticsReporter.onEvent(eventId, label);
        }
    }

    public static void onNewEventOnlyOnce(String key) {
        if (firstTime(key)) {
            onNewEvent(key);
        }
    }

    /**
     * Synchronized, so the check and the set happen together within the process. The flag is set
     * before the event is sent, so a failed send is never retried. For example,
     * onEventOnlyOnce("open","home") uses the key "event_once_open_home", and
     * onNewEventOnlyOnce("open_home") uses that same key.
     */
    private static synchronized boolean firstTime(String name) {
        String spKey = "event_once_" + name;
        if (SharedPreferencesUtil.getInstance().getBoolean(spKey, false)) {
            return false;
        }
        SharedPreferencesUtil.getInstance().setBoolean(spKey, true);
        return true;
    }
}
