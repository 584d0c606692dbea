/*
 * Loads the ApmCrash native library and starts native crash and ANR capture from an OptionConfig,
 * then turns the native callbacks into reported events. Native code calls crashCallback and
 * traceCallback, which route into handleCrash and handleAnrTrace. Both read the global config from
 * Apm, apply a sampling check through BaseAbility.isSampled, and build a CrashEvent that is passed
 * to BaseAbility.report. The instance method init must run before notifyJavaCrashed can do
 * anything, because init sets the inherited config and mHasInitialized.
 */
package com.common.apm.ability;

import L.CommonFields;

import a.BaseAbility;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.common.apm.Apm;
import com.common.apm.bean.CrashEvent;
import com.common.apm.interfaces.EventDataReportInterface;
import com.common.apm.option.OptionConfig;

import java.util.List;

import p4.ApmLog;
import p4.DroppedTraces;
import p4.StackDumps;
import p4.ThreadUtils;

/**
 * @Description Native 捕获与上报
 */
public class NativeReportAbility extends BaseAbility {

    private static final String TAG = "NativeReportAbility";
    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built instance.
     */
    public static volatile NativeReportAbility sNativeReportAbility;
    /**
     * Set only after nativeInit has been called, so later calls know that config is assigned and
     * the native side is set up.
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
     * Stores the config in the inherited config field first, so it is kept even when nothing
     * native is started.
     */
    public final void init(OptionConfig optionConfig) {
        this.config = optionConfig;
        boolean enableNativeCrash = optionConfig.isEnableNativeCrash();
        boolean isEnableAnr = optionConfig.isEnableAnr();
        ApmLog.log(TAG, "nativeCrash: " + enableNativeCrash + " isEnableAnr:" + isEnableAnr, 2);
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
            ApmLog.log(TAG, "NativeHandler System.loadLibrary failed", 1);
            return;
        }

        Context context = optionConfig.getContext();
        int sdkVersionCode = Build.VERSION.SDK_INT;
        String directory = context.getApplicationInfo().nativeLibraryDir;
        String crashFilePath = context.getFilesDir() + "/APM";
        boolean checkOverwater = false;
        boolean removeOldMinidumpFile = true;
        // 安卓 5 以下不处理 ANR
        boolean enableSignalTrace = isEnableAnr && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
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
        // mHasInitialized is tested first, so config is not read before init has stored it.
        if (mHasInitialized && config.isEnableAnr()) {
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
        // goes to DroppedTraces.keep, even when crashInfo is empty.
        if (!BaseAbility.isSampled(optionConfig.getNativeCrashSampling())) {
            ApmLog.log(TAG, "Check native crash sampling failed, drop it.", 2);
            DroppedTraces.keep(crashInfo);
            return;
        }

        EventDataReportInterface reportInterface = optionConfig.getDataReportInterface();
        // Unlike a failed sampling check, these cases return without calling DroppedTraces.keep.
        if (TextUtils.isEmpty(crashInfo) || reportInterface == null) {
            return;
        }

        // The upload runs in a lambda passed to ThreadUtils.runOnThread under the name
        // apm_native_upload.
        ThreadUtils.runOnThread(() -> {
            uploadNativeCrash(optionConfig, crashInfo, requestDump, threadName, tid, stackTrace, reportInterface);
        }, "apm_native_upload", true);
    }

    public static void uploadNativeCrash(OptionConfig optionConfig, String crashInfo, boolean requestDump, String threadName, int tid, String stackTrace, EventDataReportInterface reportInterface) {
        Context context = optionConfig.getContext();
        CrashEvent event = new CrashEvent(b.EventType.CRASH_NATIVE, crashInfo);
        event.putAll(CommonFields.of(optionConfig).toMap());

        // When requestDump is true the thread is reported as main, while tid keeps the value from
        // native code.
        String upload_error_thread_name = requestDump ? "main" : threadName;
        // With process p, pid 100, thread t and tid 200, the field becomes p(100)#t(200).
        String error_process_process_name = ThreadUtils.getProcessName(context) + "(" + android.os.Process.myPid() + ")";
        String error_process_thread_name = upload_error_thread_name + "(" + tid + ")";
        event.put("error_process_thread", error_process_process_name + "#" + error_process_thread_name);

        String otherThreadStack = StackDumps.otherThreadStacks(requestDump, threadName);
        String upload_error_thread_stack_trace = stackTrace;
        // An empty stack is rebuilt from crashInfo through StackDumps.backtrace.
        if (TextUtils.isEmpty(upload_error_thread_stack_trace)) {
            upload_error_thread_stack_trace = StackDumps.backtrace(crashInfo);
        }
        event.put("error_thread_stack_trace", upload_error_thread_stack_trace + "\n" + otherThreadStack);
        event.addField(context, "otherThread", StackDumps.otherThreadNames(threadName));

        BaseAbility.report(context, event, optionConfig, reportInterface, true);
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
        // An empty trace is dropped before sampling and never reaches DroppedTraces.keep.
        if (TextUtils.isEmpty(traceInfo)) {
            return;
        }

        OptionConfig optionConfig = Apm.getOptionConfig();
        if (!BaseAbility.isSampled(optionConfig.getAnrSampling())) {
            ApmLog.log(TAG, "Check anr sampling failed, drop it.", 2);
            DroppedTraces.keep(traceInfo);
            return;
        }

        Context context = optionConfig.getContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without ActivityManager the process state cannot be checked, so the trace goes to
        // DroppedTraces.keep.
        if (activityManager == null) {
            DroppedTraces.keep(traceInfo);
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
                            ThreadUtils.runOnThread(() -> {
                                CrashEvent event = new CrashEvent(b.EventType.ANR, traceInfo);
                                event.putAll(CommonFields.of(optionConfig).toMap());

                                // The ANR event always names the main looper thread and takes its
                                // stack from StackDumps.otherThreadStacks(true, "") rather than
                                // from traceInfo.
                                event.put("error_process_thread",
                                        ThreadUtils.describe(context, Looper.getMainLooper().getThread()));

                                event.put("error_thread_stack_trace", StackDumps.otherThreadStacks(true, ""));

                                event.addField(context, "processLimits", StackDumps.processLimits());
                                event.addField(context, "otherThread", StackDumps.otherThreadNames("main"));

                                BaseAbility.report(context, event, optionConfig, reportInterface, true);
                            }, "apm_anr_upload", false);
                        }
                        // Returns after the first confirmation even when no report interface is
                        // set, so DroppedTraces.keep is skipped in that case.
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
        DroppedTraces.keep(traceInfo);
    }
}
