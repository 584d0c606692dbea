/*
 * Counts whole days since the app was first installed, through one shared instance.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.concurrent.TimeUnit;

public class UserInfoHelper {

    private static final UserInfoHelper instance = new UserInfoHelper();

    public static UserInfoHelper instance() {
        return instance;
    }

    /**
     * Whole days since the app was first installed.
     */
    public int getInstallDays(Context context) {
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            // toDays truncates, so 47 hours since install gives 1, and a clock set before the
            // install time gives a negative count.
            return (int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - installed);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives 0, the same as a same-day install.
            return 0;
        }
    }
}
