package ad.api.util;

import android.content.Context;

import app.remoteconfig.CommonParamsBuilder;

import java.util.Map;

/**
 * The parameters that API ad requests carry: the app's common request parameters.
 */
public class RequestUtil {

    private Map<String, Object> params;

    public void initParams(Context context) {
        params = new CommonParamsBuilder().buildCommonParams(context, null);
    }
}
