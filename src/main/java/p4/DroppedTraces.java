/*
 * Appends each trace as one line to the file, creating the directory first when needed. keep is
 * synchronized, so lines from threads of this process are not mixed together. A failed write is
 * logged as an error and that trace is lost.
 */
package p4;

import com.common.apm.Apm;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Keeps the traces that sampling dropped, in APM/dropped_traces.txt under the app's files.
 */
public class DroppedTraces {

    public static synchronized void keep(String trace) {
        File dir = new File(Apm.getOptionConfig().getContext().getFilesDir(), "APM");
        // The result of mkdirs is ignored; if the directory is still missing, FileWriter throws
        // and the catch logs the failure.
        dir.mkdirs();
        // The true argument opens the file in append mode, so earlier traces are kept.
        try (FileWriter writer = new FileWriter(new File(dir, "dropped_traces.txt"), true)) {
            writer.write(trace + "\n");
        } catch (IOException e) {
            ApmLog.log("Apm", "dropped trace not kept: " + e.getMessage(), 1);
        }
    }
}
