package com.common.common.utils;

import android.content.Context;
import android.provider.Settings;

import com.common.common.AppContext;

/**
 * Device facts that Android gives the app. IMEI, IMSI, serial, MAC and OAID are not given to apps
 * on current Android versions (nor is an OAID service present), so they are empty.
 */
public class DevicesUtils {

    /**
     * The device id is the Android id; the flag asks for no other form.
     */
    public static String getDeviceId(boolean flag) {
        return getAndroidId();
    }

    public static String getAndroidId() {
        String id = Settings.Secure.getString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getRegion(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }

    public static String getOaid() {
        return "";
    }

    public static String getImei() {
        return "";
    }

    public static String getImsi() {
        return "";
    }

    public static String getSerial() {
        return "";
    }

    public static String getMac(String iface) {
        return "";
    }
}
