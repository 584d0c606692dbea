/*
 * Unpacks the bundled zip into a temporary folder, then renames it to the final folder, so the
 * presence of that folder marks a finished unpack. readApiConfigFile then reads single files from
 * that folder as UTF-8 text. initZipAdsApiConfig has to run first: until the folder exists, a read
 * throws an IOException for the missing file.
 */
package ad.api.files;

import android.content.Context;

import ad.api.util.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The offline API ad config: ApiConfig.zip in the app's assets, unpacked once into the ApiConfig
 * folder of the app's files.
 */
public class ApiConfigFiles {

    private static final String ZIP_NAME = "ApiConfig.zip";
    private static final String DIR_NAME = "ApiConfig";

    private static File configDir(Context context) {
        return new File(context.getFilesDir(), DIR_NAME);
    }

    public static synchronized void initZipAdsApiConfig(Context context) {
        File dir = configDir(context);
        // An existing folder means an earlier call got as far as the rename, so later calls return
        // at once; synchronized keeps two callers from unpacking at the same time.
        if (dir.isDirectory()) {
            return;
        }
        // Entries are written to a sibling .tmp folder and renamed only after the loop, so an
        // exception part way through leaves no partly filled ApiConfig folder for the check above
        // to accept.
        File tmp = new File(context.getFilesDir(), DIR_NAME + ".tmp");
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(ZIP_NAME))) {
            tmp.mkdirs();
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(tmp, entry.getName());
                // Directory entries are skipped because each file's parent folders are made below.
                // An entry whose canonical path does not start with the temp folder's path, such
                // as one named ../x, is skipped instead of being written outside it.
                if (entry.isDirectory() || !out.getCanonicalPath().startsWith(tmp.getCanonicalPath())) {
                    continue;
                }
                out.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read copies up to 8192 bytes at a time from the current entry only and stops
                    // at that entry's end, so each entry ends up in its own file.
                    while ((n = zip.read(buffer)) > 0) {
                        fos.write(buffer, 0, n);
                    }
                }
            }
            tmp.renameTo(dir);
        } catch (IOException e) {
            // A failed unpack is only logged, and the method returns normally.
            LogHelper.LogD("ApiConfigFiles", "unzip failed: " + e.getMessage());
        }
    }

    public static String readApiConfigFile(Context context, String fileName) throws IOException {
        return new String(Files.readAllBytes(new File(configDir(context), fileName).toPath()), StandardCharsets.UTF_8);
    }
}
