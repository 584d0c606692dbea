/*
 * Loads the ApmCrash native library and starts native crash and ANR capture from an OptionConfig,
 * then turns the native callbacks into reported events. Native code calls crashCallback and
 * traceCallback, which route into handleCrash and handleAnrTrace. Both read the global config from
 * Apm, apply a sampling check through a_2.a, and build a jiO_2 event that is passed to a_2.a for
 * reporting. The instance method a must run before notifyJavaCrashed can do anything, because a
 * sets the inherited a_5 config and mHasInitialized.
 */
package com.common.apm.ability;

import L.O_2;

import a.a_2;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.common.apm.Apm;
import com.common.apm.bean.jiO_2;
import com.common.apm.interfaces.EventDataReportInterface;
import com.common.apm.option.OptionConfig;

import java.util.List;

import p4.KfY_2;
import p4.L_2;
import p4.kTrMK_2;

/**
 * @Description Native 捕获与上报
 */
public class NativeReportAbility extends a_2 {

    private static final String TAG = "NativeReportAbility";
    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built instance.
     */
    public static volatile NativeReportAbility sNativeReportAbility;
    /**
     * Set only after nativeInit has been called, so later calls know that a_5 is assigned and the
     * native side is set up.
     */
    public boolean mHasInitialized = false;

    /**
     * Creates the instance lazily; the second null check under the class lock keeps two racing
     * threads from each creating one.
     */
    public static NativeReportAbility getInstance() {
        if (sNativeReportAbility == null) {
            synchronized (NativeReportAbility.class) {
                if (sNativeReportAbility == null) {
                    sNativeReportAbility = new NativeReportAbility();
                }
            }
        }
        return sNativeReportAbility;
    }

    /**
     * Stores the config in the inherited a_5 field first, so it is kept even when nothing native
     * is started.
     */
    public final void a(OptionConfig optionConfig) {
        this.a_5 = optionConfig;
        boolean enableNativeCrash = optionConfig.isEnableNativeCrash();
        boolean isEnableAnr = optionConfig.isEnableAnr();
        kTrMK_2.a(TAG, "nativeCrash: " + enableNativeCrash + " isEnableAnr:" + isEnableAnr, 2);
        // With both capture kinds off, the library is never loaded and mHasInitialized stays
        // false.
        if (!optionConfig.isEnableNativeCrash() && !optionConfig.isEnableAnr()) {
            return;
        }

        try {
            System.loadLibrary("ApmCrash");
        } catch (Throwable th) {
            // A failed load returns before nativeInit, because calling a native method without its
            // library would throw.
            kTrMK_2.a(TAG, "NativeHandler System.loadLibrary failed", 1);
            return;
        }

        Context context = optionConfig.getContext();
        int sdkVersionCode = Build.VERSION.SDK_INT;
        String directory = context.getApplicationInfo().nativeLibraryDir;
        String crashFilePath = context.getFilesDir() + "/APM";
        boolean checkOverwater = false;
        boolean removeOldMinidumpFile = true;
        // 安卓 5 以下不处理 ANR
        boolean enableSignalTrace = isEnableAnr && Build.VERSION.SDK_INT >= 21;
        boolean enableSaveAnrTraceFile = true;

        // Arguments map by position: the native library directory goes to apkPath and the native
        // crash flag goes to enableJniTrace.
        nativeInit(sdkVersionCode, directory, crashFilePath,
                enableNativeCrash, checkOverwater, removeOldMinidumpFile,
                enableSignalTrace, enableSaveAnrTraceFile);

        mHasInitialized = true;
    }

    /**
     * Java 崩溃触发后通知Native
     */
    public final void notifyJavaCrashed() {
        // mHasInitialized is tested first, so a_5 is not read before a has stored it.
        if (mHasInitialized && a_5.isEnableAnr()) {
            nativeNotifyJavaCrashed();
        }
    }

    /**
     * 初始化 Native Crash 捕获
     */
    @Keep
    private static native int nativeInit(int sdkVersionCode, String apkPath, String crashFilePath,
                                         boolean enableJniTrace, boolean checkOverwater, boolean removeOldMiniDump,
                                         boolean enableSignalTrace, boolean enableSaveAnrTraceFile);

    /**
     * Native 异常测试
     */
    @Keep
    public static native void nativeTestCrash(int type);

    /**
     * 通知 Native Java 崩溃已触发
     */
    @Keep
    private static native void nativeNotifyJavaCrashed();

    /**
     * Native 捕获 ANR
     */
    @Keep
    private static void traceCallbackBeforeDump() {
        // Only logs a timestamp; no event is built here.
        Log.i(TAG, "trace fast callback time: " + System.currentTimeMillis());
    }

    /**
     * Native 捕获崩溃
     */
    @Keep
    private static void crashCallback(String crashInfo, String logcat, boolean isNativeCrash, boolean requestDump, String threadName, int tid) {
        // The logcat text is passed on as handleCrash's stackTrace argument, and tid moves to the
        // first position.
        handleCrash(tid, crashInfo, logcat, threadName, requestDump);
    }

    /**
     * 处理捕获到的 Native Crash
     */
    public static void handleCrash(int tid, String crashInfo, String stackTrace, String threadName, boolean requestDump) {
        Log.e(TAG, "crashCallback: " + crashInfo + "\n" + stackTrace);
        OptionConfig optionConfig = Apm.getOptionConfig();
        // Sampling runs before the empty-input and interface checks, so a dropped sample always
        // goes to L_2.a, even when crashInfo is empty.
        if (!a_2.a(optionConfig.getNativeCrashSampling())) {
            kTrMK_2.a(TAG, "Check native crash sampling failed, drop it.", 2);
            L_2.a(crashInfo);
            return;
        }

        EventDataReportInterface reportInterface = optionConfig.getDataReportInterface();
        // Unlike a failed sampling check, these cases return without calling L_2.a.
        if (TextUtils.isEmpty(crashInfo) || reportInterface == null) {
            return;
        }

        // The upload runs in a lambda passed to KfY_2.w under the name apm_native_upload.
        KfY_2.w(() -> {
            uploadNativeCrash(optionConfig, crashInfo, requestDump, threadName, tid, stackTrace, reportInterface);
        }, "apm_native_upload", true);
    }

    public static void uploadNativeCrash(OptionConfig optionConfig, String crashInfo, boolean requestDump, String threadName, int tid, String stackTrace, EventDataReportInterface reportInterface) {
        Context context = optionConfig.getContext();
        jiO_2 event = new jiO_2(b.a_2.CRASH_NATIVE, crashInfo);
        event.putAll(O_2.a(optionConfig).jiO());

        // When requestDump is true the thread is reported as main, while tid keeps the value from
        // native code.
        String upload_error_thread_name = requestDump ? "main" : threadName;
        // With process p, pid 100, thread t and tid 200, the field becomes p(100)#t(200).
        String error_process_process_name = KfY_2.a(context) + "(" + android.os.Process.myPid() + ")";
        String error_process_thread_name = upload_error_thread_name + "(" + tid + ")";
        event.put("error_process_thread", error_process_process_name + "#" + error_process_thread_name);

        String otherThreadStack = p4.jiO_2.w(requestDump, threadName);
        String upload_error_thread_stack_trace = stackTrace;
        // An empty stack is rebuilt from crashInfo through p4.jiO_2.kTrMK.
        if (TextUtils.isEmpty(upload_error_thread_stack_trace)) {
            upload_error_thread_stack_trace = p4.jiO_2.kTrMK(crashInfo);
        }
        event.put("error_thread_stack_trace", upload_error_thread_stack_trace + "\n" + otherThreadStack);
        event.a(context, "otherThread", p4.jiO_2.jiO(threadName));

        a_2.a(context, event, optionConfig, reportInterface, true);
    }

    @Keep
    private static void traceCallback(String traceInfo, String traceExtra) {
        handleAnrTrace(traceInfo);
    }

    /**
     * 处理捕获到的 ANR，等待系统确认进程无响应后上报
     */
    public static void handleAnrTrace(String traceInfo) {
        Log.i(TAG, "trace slow callback time: " + System.currentTimeMillis());
        // An empty trace is dropped before sampling and never reaches L_2.a.
        if (TextUtils.isEmpty(traceInfo)) {
            return;
        }

        OptionConfig optionConfig = Apm.getOptionConfig();
        if (!a_2.a(optionConfig.getAnrSampling())) {
            kTrMK_2.a(TAG, "Check anr sampling failed, drop it.", 2);
            L_2.a(traceInfo);
            return;
        }

        Context context = optionConfig.getContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without ActivityManager the process state cannot be checked, so the trace goes to L_2.a.
        if (activityManager == null) {
            L_2.a(traceInfo);
            return;
        }

        // Polling lasts at most 40 attempts 500 ms apart, about 20 seconds, and it blocks the
        // calling thread the whole time.
        long sleepInterval = 500;
        long retryTime = 40;

        int myPid = android.os.Process.myPid();
        for (long i = 0; i < retryTime; i++) {
            List<ActivityManager.ProcessErrorStateInfo> processes = activityManager.getProcessesInErrorState();

            if (processes != null) {
                for (ActivityManager.ProcessErrorStateInfo process : processes) {
                    // Only a NOT_RESPONDING entry for this process's own pid confirms the ANR;
                    // other processes and other error conditions are skipped.
                    if (process.pid == myPid && process.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                        EventDataReportInterface reportInterface = optionConfig.getDataReportInterface();
                        if (reportInterface != null) {
                            KfY_2.w(() -> {
                                jiO_2 event = new jiO_2(b.a_2.ANR, traceInfo);
                                event.putAll(O_2.a(optionConfig).jiO());

                                // The ANR event always names the main looper thread and takes its
                                // stack from p4.jiO_2.w(true, "") rather than from traceInfo.
                                event.put("error_process_thread",
                                        KfY_2.jiO(context, Looper.getMainLooper().getThread()));

                                event.put("error_thread_stack_trace", p4.jiO_2.w(true, ""));

                                event.a(context, "processLimits", p4.jiO_2.L());
                                event.a(context, "otherThread", p4.jiO_2.jiO("main"));

                                a_2.a(context, event, optionConfig, reportInterface, true);
                            }, "apm_anr_upload", false);
                        }
                        // Returns after the first confirmation even when no report interface is
                        // set, so L_2.a is skipped in that case.
                        return;
                    }
                }
            }

            // An interrupted sleep is swallowed and polling goes on.
            try {
                Thread.sleep(sleepInterval);
            } catch (Exception ignored) {
            }
        }

        // Reached only when all 40 polls pass without a confirmation.
        L_2.a(traceInfo);
    }
}
