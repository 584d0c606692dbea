package p4;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * The stacks and threads of this process, and its limits, for crash and ANR events.
 */
public class StackDumps {

    /**
     * The stacks of the threads other than the one that failed: main when requestDump is set,
     * else the named thread.
     */
    public static String otherThreadStacks(boolean requestDump, String threadName) {
        String failed = requestDump ? "main" : threadName;
        StringBuilder out = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            if (thread.getName().equals(failed)) {
                continue;
            }
            out.append(thread.getName()).append('(').append(thread.getId()).append(")\n");
            for (StackTraceElement element : entry.getValue()) {
                out.append("    at ").append(element).append('\n');
            }
        }
        return out.toString();
    }

    /**
     * The backtrace lines of a crash info text: the native frames ("#00 pc ...") and Java frames
     * ("at ...").
     */
    public static String backtrace(String crashInfo) {
        StringBuilder out = new StringBuilder();
        for (String line : crashInfo.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.matches("#\\d+ .*") || trimmed.startsWith("at ")) {
                out.append(trimmed).append('\n');
            }
        }
        return out.toString();
    }

    /**
     * The names of the live threads other than the named one, one a line.
     */
    public static String otherThreadNames(String threadName) {
        StringBuilder out = new StringBuilder();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getName().equals(threadName)) {
                out.append(thread.getName()).append('\n');
            }
        }
        return out.toString();
    }

    /**
     * The process limits as the system gives them; empty where it gives none.
     */
    public static String processLimits() {
        try {
            return new String(Files.readAllBytes(Paths.get("/proc/self/limits")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
