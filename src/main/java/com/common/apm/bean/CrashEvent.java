package com.common.apm.bean;

import android.content.Context;

import androidx.annotation.Keep;

/**
 * A crash or ANR event: its type, and the info text that native capture gave.
 */
@Keep
public class CrashEvent extends EventBean {

    public CrashEvent(b.EventType type, String info) {
        this.eventType = type;
        this.eventName = type.name();
        put("error_info", info);
    }

    public void addField(Context context, String key, Object value) {
        put(key, value);
    }
}
