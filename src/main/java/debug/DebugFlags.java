/*
 * Tells whether the running app was built debuggable, by testing FLAG_DEBUGGABLE in the
 * application info's flags.
 */
package debug;

import android.content.pm.ApplicationInfo;

import com.common.common.AppContext;

public class DebugFlags {

    /**
     * Whether the app is built debuggable.
     */
    public static boolean isDebug() {
        return (AppContext.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
