package p4;

import android.app.Application;
import android.content.Context;

public class ThreadUtils {

    /**
     * Runs the task on a thread of that name; with wait set, returns only when it is done (a
     * crashing process must not end before its report is handed on).
     */
    public static void runOnThread(Runnable task, String name, boolean wait) {
        Thread thread = new Thread(task, name);
        thread.start();
        if (wait) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The name of this process.
     */
    public static String getProcessName(Context context) {
        return Application.getProcessName();
    }

    /**
     * The thread as name(tid).
     */
    public static String describe(Context context, Thread thread) {
        return thread.getName() + "(" + thread.getId() + ")";
    }
}
