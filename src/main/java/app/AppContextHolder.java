/*
 * Static getters through which the remote config reads the app and the device. Each one forwards
 * to AppContext, AppInfo, ChannelInfo, DevicesUtils, the system clock or the default time zone.
 * Nothing is cached here, so each call reads afresh, and getContext returns null until
 * UserApp.onCreate has stored the Application.
 */
package app;

import android.content.Context;

import com.common.common.AppContext;
import com.common.common.AppInfo;
import com.common.common.AppType;
import com.common.common.utils.ChannelInfo;
import com.common.common.utils.DevicesUtils;

import java.util.TimeZone;

/**
 * The remote config's view of the app: the Application that UserApp holds, the settings file and
 * the device.
 */
public class AppContextHolder {

    public static Context getContext() {
        return AppContext.getContext();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersion(Context context) {
        return AppContext.getVersionName(context);
    }

    public static String getChannel() {
        return ChannelInfo.getInstance().getChannel();
    }

    public static String getOriginChannel() {
        return ChannelInfo.getInstance().getOriginalChannel();
    }

    public static AppType getAppType() {
        // getSetting gives an empty string when app_type is absent, and valueOf throws
        // IllegalArgumentException for any text that is not exactly APP or SDK.
        return AppType.valueOf(AppInfo.getSetting("app_type"));
    }

    public static String getDeviceId() {
        return DevicesUtils.getDeviceId(false);
    }

    public static String getDeviceIdValue(boolean flag) {
        return DevicesUtils.getDeviceId(flag);
    }

    public static long getNowMillis() {
        return System.currentTimeMillis();
    }

    public static String getZone(Context context) {
        // The Context is not used. The result is the default zone's ID, for example Europe/Paris.
        return TimeZone.getDefault().getID();
    }
}
