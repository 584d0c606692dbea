/*
 * Writes debug lines for the API ad code to Android's log under the caller's tag.
 */
package ad.api.util;

import android.util.Log;

public class LogHelper {

    public static void LogD(String tag, String msg) {
        Log.d(tag, msg);
    }
}
