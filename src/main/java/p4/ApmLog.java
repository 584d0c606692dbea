package p4;

import android.util.Log;

public class ApmLog {

    /**
     * A log line; level 1 is an error, 2 information, anything else debug.
     */
    public static void log(String tag, String msg, int level) {
        Log.println(level == 1 ? Log.ERROR : level == 2 ? Log.INFO : Log.DEBUG, tag, msg);
    }
}
