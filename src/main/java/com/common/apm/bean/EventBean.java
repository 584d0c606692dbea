/*
 * Base event holding a type, a name and a map of fields to upload, with helpers that read crash
 * details from that map and turn it into JSON.
 */
package com.common.apm.bean;

import android.util.ArrayMap;

import androidx.annotation.Keep;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 事件基类
 */
@Keep
public abstract class EventBean {

    /**
     * No constructor sets this field; it stays null until a subclass assigns it, and the getters
     * below handle that null.
     */
    protected b.EventType eventType;

    protected String eventName;

    protected ArrayMap<String, Object> uploadFields = new ArrayMap<>();

    public EventBean() {
    }

    /**
     * Returns -1 when no type is set, and otherwise the type's code.
     */
    public int getCrashType() {
        if (eventType == null) {
            return -1;
        }
        return eventType.code;
    }

    public String getEventName() {
        return eventName;
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public void put(String key, Object value) {
        uploadFields.put(key, value);
    }

    public void putAll(Map<String, Object> data) {
        if (data != null) {
            uploadFields.putAll(data);
        }
    }

    public String getEventId() {
        return "";
    }

    public String getCrashStack() {
        // Reads the same error_thread_stack_trace key that crash and ANR reporting fill in; a
        // missing key gives an empty string.
        Object stack = uploadFields.get("error_thread_stack_trace");
        return stack == null ? "" : stack.toString();
    }

    public String getCrashFilePath() {
        return "";
    }

    public boolean isCrashEvent() {
        if (eventType == null) {
            return false;
        }
        return eventType == b.EventType.ANR
                || eventType == b.EventType.CRASH_JAVA
                || eventType == b.EventType.CRASH_NATIVE
                || eventType == b.EventType.OOM;

    }

    public JSONObject fieldsToJson() {
        JSONObject fieldObj = new JSONObject();
        // If one put throws, the keys not yet copied are left out and the partial object is still
        // returned.
        try {
            if (uploadFields != null && uploadFields.size() > 0) {
                for (String key : uploadFields.keySet()) {
                    fieldObj.put(key, uploadFields.get(key));
                }
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return fieldObj;
    }

    public String fieldsToString() {
        return fieldsToJson().toString();
    }

    /**
     * Returns the live map, so changes made by the caller change what is uploaded.
     */
    public ArrayMap<String, Object> getUploadFields() {
        return uploadFields;
    }
}
