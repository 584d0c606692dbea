/*
 * Device score from 0 to 100: the mean of three parts, each from 0 to 100 and capped there:
 * memory (total RAM, 8 GiB or more is 100), processor (cores, 8 or more is 100) and system
 * (Android API level, 34 or more is 100).
 */
package hmDT;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

public class DeviceScore {

    /**
     * The score of this device; withLog also writes its parts to the log.
     */
    public static int getScore(Context context, boolean withLog) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        int memoryScore = part(memory.totalMem, 8L * 1024 * 1024 * 1024);
        int cpuScore = part(Runtime.getRuntime().availableProcessors(), 8);
        int systemScore = part(Build.VERSION.SDK_INT, 34);
        if (withLog) {
            LogUtil.log("DeviceScore", "memory " + memoryScore + ", cpu " + cpuScore + ", system " + systemScore);
        }
        return (memoryScore + cpuScore + systemScore) / 3;
    }

    private static int part(long value, long full) {
        return (int) Math.min(100, Math.max(0, value * 100 / full));
    }
}
