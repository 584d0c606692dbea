/*
 * Reads the dbt_id and company_name settings through AppInfo.getSetting; getDbtId does not use its
 * Context.
 */
package util;

import android.content.Context;

import com.common.common.AppInfo;

/**
 * Channel settings from the settings file.
 */
public class ChannelConfig {

    public static String getDbtId(Context context) {
        return AppInfo.getSetting("dbt_id");
    }

    public static String getCompanyName() {
        return AppInfo.getSetting("company_name");
    }
}
