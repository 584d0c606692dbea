/*
 * Tests of DeviceScoreFileTask. With the remote parameter IS_ENABLE_SCORE_FILE set to "true", it
 * writes a score as text to deviceScore.txt in the app's files directory and sets the
 * key_device_score preference. Once that mark is set, later runs write nothing.
 */
package com.common.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.remoteconfig.RemoteConfigCache;

import com.common.common.utils.SharedPreferencesUtil;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceScoreFileTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final File file = new File(context.getFilesDir(), "deviceScore.txt");

    private void switchOn(boolean on) {
        new RemoteConfigCache().saveDownloadedParams(context,
                JsonParser.parseString("{\"IS_ENABLE_SCORE_FILE\":\"" + on + "\"}").getAsJsonObject());
    }

    private boolean marked() {
        return SharedPreferencesUtil.getInstance().getBoolean("key_device_score", false);
    }

    @Test
    public void withTheSwitchOffNothingIsWritten() {
        switchOn(false);
        new DeviceScoreFileTask().run();
        assertFalse(file.exists());
        assertFalse(marked());
    }

    @Test
    public void withTheSwitchOnTheScoreIsWrittenOnce() throws Exception {
        switchOn(true);
        new DeviceScoreFileTask().run();
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        int score = Integer.parseInt(text);
        // The file holds a bare integer between 0 and 100 inclusive.
        assertTrue(text, score >= 0 && score <= 100);
        assertTrue(marked());

        assertTrue(file.delete());
        new DeviceScoreFileTask().run();
        // With the mark set, deleting the file does not bring it back.
        assertFalse(file.exists());
    }

    @Test
    public void aFailedWriteLeavesTheMarkUnset() {
        switchOn(true);
        // A directory at the file's path makes the write fail; the mark stays unset and nothing is
        // written inside the directory.
        assertTrue(file.mkdirs());
        new DeviceScoreFileTask().run();
        assertFalse(marked());
        assertEquals(0, file.list().length);
    }
}
