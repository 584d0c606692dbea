package com.common.apm.bean;

import android.content.Context;

import androidx.annotation.Keep;

/**
 * A crash or ANR event: its type, and the info text that native capture gave.
 */
@Keep
public class jiO_2 extends EventBean {

    public jiO_2(b.a_2 type, String info) {
        this.eventType = type;
        this.eventName = type.name();
        put("error_info", info);
    }

    public void a(Context context, String key, Object value) {
        put(key, value);
    }
}
