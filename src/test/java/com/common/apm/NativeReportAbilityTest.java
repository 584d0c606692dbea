/*
 * Robolectric tests of NativeReportAbility, which turns native crash text and ANR traces into
 * events for Apm's report interface. Each test starts Apm with a sampling rate of 1 or 0 and an
 * optional interface that collects events; unsampled crashes and traces are appended to
 * APM/dropped_traces.txt instead. A shadow ActivityManager makes this process look not responding
 * for one test, and the last test checks EventBean defaults and CrashEvent's JSON fields.
 */
package com.common.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.common.apm.ability.NativeReportAbility;
import com.common.apm.bean.EventBean;
import com.common.apm.bean.CrashEvent;
import com.common.apm.option.OptionConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
public class NativeReportAbilityTest {

    /** An ActivityManager that reports this process as not responding. */
    @Implements(ActivityManager.class)
    public static class NotRespondingShadow extends ShadowActivityManager {
        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            ActivityManager.ProcessErrorStateInfo info = new ActivityManager.ProcessErrorStateInfo();
            info.pid = Process.myPid();
            info.condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
            return Collections.singletonList(info);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<EventBean> reported = new CopyOnWriteArrayList<>();

    private void start(float sampling, boolean withInterface) {
        // The same rate goes to both sampling arguments, and without an interface OptionConfig
        // gets null.
        Apm.start(new OptionConfig(context, withInterface ? (event, now) -> reported.add(event) : null,
                true, true, sampling, sampling));
    }

    private String dropped() throws Exception {
        File file = new File(context.getFilesDir(), "APM/dropped_traces.txt");
        // A missing file reads as empty, meaning nothing was dropped.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void aSampledCrashIsReportedWithItsThreadAndAStackFromTheCrashInfo() throws Exception {
        start(1f, true);
        String crashInfo = "signal 11 (SIGSEGV)\nbacktrace:\n    #00 pc 0001 libgame.so (draw+4)\n    #01 pc 0002 libgame.so";
        // With an empty stack argument, the stack is taken from the lines after "backtrace:" in
        // the crash info.
        NativeReportAbility.handleCrash(4242, crashInfo, "", "GLThread", false);

        assertEquals(1, reported.size());
        EventBean event = reported.get(0);
        assertTrue(event.isCrashEvent());
        assertEquals(b.EventType.CRASH_NATIVE.code, event.getCrashType());
        String processThread = (String) event.getUploadFields().get("error_process_thread");
        // The field ends with the process id in brackets, then # and the crashing thread with its
        // tid.
        assertTrue(processThread, processThread.endsWith("(" + Process.myPid() + ")#GLThread(4242)"));
        // Each backtrace line loses its leading spaces and ends with a newline.
        assertTrue(event.getCrashStack().startsWith("#00 pc 0001 libgame.so (draw+4)\n#01 pc 0002 libgame.so\n"));
        assertEquals("com.example.coloringgame", event.getUploadFields().get("package"));
    }

    @Test
    public void anUnsampledCrashIsKeptAsDroppedAndNotReported() throws Exception {
        start(0f, true);
        NativeReportAbility.handleCrash(1, "crash info", "stack", "t", false);
        NativeReportAbility.handleAnrTrace("anr trace");
        assertTrue(reported.isEmpty());
        // Both texts are appended in call order, each followed by a newline.
        assertEquals("crash info\nanr trace\n", dropped());
    }

    @Test
    public void anEmptyCrashInfoOrNoReportInterfaceReportsNothing() throws Exception {
        start(1f, true);
        // An empty crash info is ignored.
        NativeReportAbility.handleCrash(1, "", "stack", "t", true);
        start(1f, false);
        // With no report interface the crash is neither reported nor written as dropped.
        NativeReportAbility.handleCrash(1, "crash info", "stack", "t", true);
        assertTrue(reported.isEmpty());
        assertEquals("", dropped());
    }

    @Test
    @Config(shadows = NotRespondingShadow.class)
    public void anAnrOfThisProcessIsReportedForTheMainThread() throws Exception {
        start(1f, true);
        // An empty trace is ignored.
        NativeReportAbility.handleAnrTrace("");
        assertTrue(reported.isEmpty());

        NativeReportAbility.handleAnrTrace("anr trace");
        // The ANR event arrives off the test thread, so the test polls for up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (reported.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, reported.size());
        EventBean event = reported.get(0);
        assertEquals(b.EventType.ANR.code, event.getCrashType());
        Thread main = android.os.Looper.getMainLooper().getThread();
        // An ANR names the main thread as name(id), with no process prefix.
        assertEquals(main.getName() + "(" + main.getId() + ")", event.getUploadFields().get("error_process_thread"));
        assertEquals("", dropped());
    }

    @Test
    public void eventFieldsTurnIntoJsonAndAnUntypedEventHasNoCrashType() throws Exception {
        // An anonymous subclass carries no event type.
        EventBean untyped = new EventBean() {
        };
        // No type gives crash type -1, no crash event and an empty stack.
        assertEquals(-1, untyped.getCrashType());
        assertFalse(untyped.isCrashEvent());
        assertEquals("", untyped.getCrashStack());

        CrashEvent event = new CrashEvent(b.EventType.OOM, "info");
        event.put("count", 3);
        // A second put on the same key replaces the first value.
        event.put("count", 4);
        JSONObject json = event.fieldsToJson();
        assertEquals(4, json.getInt("count"));
        assertEquals("info", json.getString("error_info"));
        // Only the put field and the error_info from the constructor appear.
        assertEquals(2, json.length());
    }
}
