/*
 * Builds the map of common parameters sent with remote-config requests from package, device,
 * build, channel, locale and debug info, then copies in any user attributes. The map is built once
 * and kept in a field. Later calls return that same map object and only set or remove "cache_code"
 * to match the argument. If a step throws, the stack trace is printed and whatever was filled so
 * far is returned. If it throws before the map is created, the result is null and the next call
 * tries the full build again.
 */
package app.remoteconfig;

import util.ChannelConfig;
import com.common.common.utils.ChannelInfo;
import util.UserInfoHelper;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.common.common.AppInfo;
import com.common.common.AppType;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.LocaleUtils;

import app.AppContextHolder;

import debug.DebugFlags;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CommonParamsBuilder {
    /**
     * Null until a build reaches the HashMap creation. After that, every caller receives and
     * shares this one mutable instance.
     */
    private Map<String, Object> cachedParams;
    
    /**
     * Counts as new while getInstallDays reports fewer than 2, so 0 or 1 gives true and 2 gives
     * false.
     */
    private boolean isNewUser() {
        return UserInfoHelper.instance().getInstallDays(AppContextHolder.getContext()) < 2;
    }
    
    /**
     * A null cacheCode on a cached map removes the key, so a code passed in an earlier call is not
     * sent again.
     */
    public Map<String, Object> buildCommonParams(Context context, String cacheCode) {
        if (cachedParams != null) {
            if (cacheCode != null) {
                cachedParams.put("cache_code", cacheCode);
            } else {
                cachedParams.remove("cache_code");
            }
            return cachedParams;
        }
        try {
            String adzDeviceId = AppContextHolder.getDeviceId();
            String appVersion = AppContextHolder.getAppVersion(context);
            String channel = AppContextHolder.getChannel();
            
            // For the SDK app type the id comes from ChannelConfig; for any other type the device
            // id fetched above is reused.
            String dbtId = AppType.SDK.equals(AppContextHolder.getAppType()) ?
                    ChannelConfig.getDbtId(AppContextHolder.getContext()) : adzDeviceId;
            
            //时间
            TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
            // The timestamp is formatted in a fixed zone, independent of the device zone; for
            // example, 0 millis formats as "1970-01-01 08:00:00".
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            long instTimestamp = AppContextHolder.getNowMillis();
            formatter.setTimeZone(tz);
            String instTime = formatter.format(new Date(instTimestamp));
            //是否Debug
            int isDbgMode = AppInfo.getAppDebugStatic() != 0 ? 1 : 0;
            
            cachedParams = new HashMap<>();
            cachedParams.put("_pkg", AppContextHolder.getPackageName(context));
            cachedParams.put("_manufacturer", Build.MANUFACTURER != null ? Build.MANUFACTURER : "UNKNOWN");
            cachedParams.put("_brand", Build.BRAND != null ? Build.BRAND : "UNKNOWN");
            cachedParams.put("zone", AppContextHolder.getZone(context));
            cachedParams.put("_ad_id", AppInfo.getAdzConfigAppId());
            cachedParams.put("_dev_model", Build.MODEL != null ? Build.MODEL : "UNKNOWN");
            cachedParams.put("_inst_time", instTime);
            cachedParams.put("_inst_ver", AppInfo.getInstallVersion(context));
            cachedParams.put("_ori_chnl", AppContextHolder.getOriginChannel());
            cachedParams.put("_os_version", Build.VERSION.SDK_INT);
            cachedParams.put("_chnl_flag", ChannelInfo.getInstance().getChannelFlag());
            cachedParams.put("_chnl2_flag", ChannelInfo.getInstance().getChannel2Flag());
            cachedParams.put("_chnl_country", ChannelInfo.getInstance().getChannelCountry());
            cachedParams.put("_chnl_azb", ChannelInfo.getInstance().getChannelAzb());
            cachedParams.put("_chnl_ab", ChannelInfo.getInstance().getChannelAb());
            cachedParams.put("_dbt_id", dbtId);
            // The device id value is sent only when DebugFlags reports debug; otherwise the key is
            // present with an empty string.
            cachedParams.put("_dev_id", DebugFlags.isDebug() ? AppContextHolder.getDeviceIdValue(false) : "");
            cachedParams.put("_chnl", channel);
            cachedParams.put("lang", LocaleUtils.getInstance().getLanguage(context));
            cachedParams.put("_app_version", appVersion);
            // Stored as a Boolean, not a string or number.
            cachedParams.put("is_new", isNewUser());
            cachedParams.put("_region", DevicesUtils.getRegion(context));
            cachedParams.put("client_callback", true);
            if (cacheCode != null) {
                cachedParams.put("cache_code", cacheCode);
            }
            // "is_test" is added only for a nonzero debug status; otherwise the key is absent, not
            // false.
            if (isDbgMode != 0) {
                cachedParams.put("is_test", true);
            }
            if (AppType.SDK.equals(AppContextHolder.getAppType())) {
                cachedParams.put("proxy", "1");
            }
            if (!TextUtils.isEmpty(ChannelConfig.getCompanyName())) {
                cachedParams.put("_company_name", ChannelConfig.getCompanyName());
            }
            // Autoboxed to a Double, so it serializes as a number rather than the string "1.2".
            cachedParams.put("api_ver", 1.2);
            
            //添加自定义属性吧
            Map<String, Object> userSettings = analytics.UserAttributes.getAttributes();
            if (userSettings == null) {
                Logger2.log("注意，用户设置的用户属性获取不到");
            } else {
                Logger2.log("用户设置的用户属性为 = " + userSettings.toString());
                // User attributes are copied last, so any key they share with a built-in parameter
                // overwrites it.
                for (String key : userSettings.keySet()) {
                    cachedParams.put(key, userSettings.get(key));
                }
            }
        } catch (Exception exception) {
            // The exception is swallowed; a map created before the failure stays cached with only
            // the keys put so far.
            exception.printStackTrace();
        }
        return cachedParams;
    }
}
