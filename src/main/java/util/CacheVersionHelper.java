package util;

import android.content.Context;

import com.common.common.AppContext;

/**
 * The version that cached online parameters were requested under: the app's version.
 */
public class CacheVersionHelper {

    private static final CacheVersionHelper instance = new CacheVersionHelper();

    public static CacheVersionHelper instance() {
        return instance;
    }

    public String getVersion(Context context) {
        return AppContext.getVersionName(context);
    }
}
