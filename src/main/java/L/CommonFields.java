/*
 * Builds the map of fields shared by Apm events. of wraps an OptionConfig, and each toMap call
 * reads the config's Context afresh to fill five keys from the package, the package manager and
 * Build.
 */
package L;

import android.content.Context;
import android.os.Build;

import com.common.apm.option.OptionConfig;
import com.common.common.AppContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields every Apm event carries, from the config's app and the device.
 */
public class CommonFields {

    private final OptionConfig config;

    private CommonFields(OptionConfig config) {
        this.config = config;
    }

    public static CommonFields of(OptionConfig config) {
        return new CommonFields(config);
    }

    public Map<String, Object> toMap() {
        Context context = config.getContext();
        Map<String, Object> fields = new HashMap<>();
        fields.put("package", context.getPackageName());
        fields.put("app_version", AppContext.getVersionName(context));
        // os_version holds the SDK level as an Integer, such as 33, not the release name, so
        // readers of the map get a number under this key.
        fields.put("os_version", Build.VERSION.SDK_INT);
        fields.put("device_model", Build.MODEL);
        fields.put("device_brand", Build.BRAND);
        return fields;
    }
}
