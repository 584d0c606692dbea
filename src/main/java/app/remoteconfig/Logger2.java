/*
 * Logs remote config messages under the RemoteConfig tag, and saves, reads, checks and deletes
 * files by name in the app's files folder as UTF-8 text. saveFile and read pair up: text saved
 * under a name comes back from read under the same name.
 */
package app.remoteconfig;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The remote config's log, and the files it keeps in the app's files folder.
 */
public class Logger2 {

    public static void log(String msg) {
        Log.d("RemoteConfig", msg);
    }

    public static void saveFile(Context context, String fileName, String content) throws IOException {
        // Files.write replaces any existing file of that name and throws IOException on failure,
        // while read below returns null on failure.
        Files.write(new File(context.getFilesDir(), fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns null when the file cannot be read.
     */
    public static String read(Context context, String fileName) {
        try {
            return new String(Files.readAllBytes(new File(context.getFilesDir(), fileName).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean exists(Context context, String fileName) {
        // A name that the app has never saved still counts if a file of that name is present in
        // the files folder.
        return new File(context.getFilesDir(), fileName).exists();
    }

    public static boolean deleteFile(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName).delete();
    }
}
