/*
 * Robolectric tests of AdsApiManager.initSDK: when it loads the ads config, how it tells
 * InitListeners, and how a failed load is retried. Each test clears the manager's static singleton
 * and cached config by reflection, then registers listeners that append "name:ok" or "name:failed"
 * to a shared list. Loading ends after a delay or off the calling thread, so tests poll that list
 * before checking its exact order.
 */
package ad.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ad.api.files.ApiConfigFiles;

import android.content.Context;

import com.common.common.UserApp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsApiManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callbacks may be added from the loading thread while the test thread polls and reads, so the
     * list has to allow both at once.
     */
    private final List<String> told = new CopyOnWriteArrayList<>();

    @Before
    public void freshManager() throws Exception {
        // The manager and its loaded config live for the whole process; each test starts anew.
        for (String name : new String[]{"instance", "mApiConfig"}) {
            Field field = AdsApiManager.class.getDeclaredField(name);
            field.setAccessible(true);
            // For a static field the receiver argument is ignored, so this resets the field itself
            // to null.
            field.set(null, null);
        }
    }

    private AdsApiManager.InitListener listener(String name) {
        return new AdsApiManager.InitListener() {
            @Override
            public void onOfflineInitSucceed() {
                told.add(name + ":ok");
            }

            @Override
            public void onOfflineInitFailed() {
                told.add(name + ":failed");
            }
        };
    }

    /**
     * Polls every 50 ms until count entries arrive or millis pass, then returns whether the count
     * was reached, so a timeout fails an assert instead of throwing.
     */
    private boolean waitForTold(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (told.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return told.size() >= count;
    }

    @Test
    public void theFirstLaunchLoadsAfterItsDelayAndTellsEveryQueuedListenerOnce() throws Exception {
        AdsApiManager manager = AdsApiManager.getInstance();
        manager.initSDK(context, listener("a"));
        manager.initSDK(context, listener("b"));
        // The preference reads true when unset, so false here shows that the first initSDK already
        // recorded the first launch.
        assertFalse(UserApp.curApp().getSharePrefParamBooleanValue("key_api_first_load", true));
        Thread.sleep(1000);
        // After one second the delayed first-launch load has still told no one and left no config.
        assertTrue(told.isEmpty());
        assertNull(manager.getConfig(context));

        assertTrue(waitForTold(2, 15000));
        // The extra wait lets any duplicate callback land before the exact list check.
        Thread.sleep(200);
        assertEquals(List.of("a:ok", "b:ok"), told);
        assertNotNull(manager.getConfig(context));
    }

    @Test
    public void laterLaunchesLoadAtOnceAndALoadedConfigAnswersWithoutANewLoad() throws Exception {
        // Marking the first launch as done makes initSDK load at once, with no delay.
        UserApp.curApp().setSharePrefParamBooleanValue("key_api_first_load", false);
        AdsApiManager manager = AdsApiManager.getInstance();
        manager.initSDK(context, listener("a"));
        assertTrue(waitForTold(1, 3000));

        manager.initSDK(context, listener("b"));
        // Checked with no wait: once the config is loaded, initSDK tells the new listener before
        // it returns.
        assertEquals(List.of("a:ok", "b:ok"), told);
    }

    /**
     * Loads with no delay, unpacks the bundled config files, then overwrites AdsCfg.json with text
     * that is not JSON.
     */
    private File malformedConfig() throws IOException {
        UserApp.curApp().setSharePrefParamBooleanValue("key_api_first_load", false);
        ApiConfigFiles.initZipAdsApiConfig(context);
        File config = new File(context.getFilesDir(), "ApiConfig/AdsCfg.json");
        Files.write(config.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        return config;
    }

    @Test
    public void aMalformedConfigFailsAndALaterCallLoadsAgain() throws Exception {
        File config = malformedConfig();
        AdsApiManager manager = AdsApiManager.getInstance();
        manager.initSDK(context, listener("a"));
        assertTrue(waitForTold(1, 3000));
        assertNull(manager.getConfig(context));

        // An empty JSON object is enough for the next load to succeed.
        Files.write(config.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        manager.initSDK(context, listener("b"));
        assertTrue(waitForTold(2, 3000));
        assertEquals(List.of("a:failed", "b:ok"), told);
        assertNotNull(manager.getConfig(context));
    }

    @Test
    public void aRetryFromTheFailureCallbackIsToldOfItsOwnLoad() throws Exception {
        File config = malformedConfig();
        AdsApiManager manager = AdsApiManager.getInstance();
        manager.initSDK(context, new AdsApiManager.InitListener() {
            @Override
            public void onOfflineInitSucceed() {
                told.add("a:ok");
            }

            @Override
            public void onOfflineInitFailed() {
                told.add("a:failed");
                try {
                    Files.write(config.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                // initSDK is called again from inside the failure callback; the new listener must
                // hear its own load's result, and the first listener must not hear it again.
                manager.initSDK(context, listener("b"));
            }
        });
        assertTrue(waitForTold(2, 3000));
        assertEquals(List.of("a:failed", "b:ok"), told);
    }
}
