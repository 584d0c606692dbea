/*
 * Robolectric tests of the remote config code: RemoteConfigCache storing downloaded and cached
 * parameters, server time, A/B values and retry counts; OssConfigLoader fetching extra config
 * files, some AES-encrypted, and saving a key-to-file mapping that later saves merge into the
 * parameters; and CommonParamsBuilder. The loader gets a fake fetcher backed by a map from URL to
 * content and a recorder of each attempt's success flag, so tests can count tries and outcomes.
 */
package app.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import analytics.AdmobManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every URL handed to the fake fetcher, one entry per try.
     */
    private final List<String> fetched = new ArrayList<>();
    /**
     * The success flag of each record callback, in order.
     */
    private final List<Boolean> records = new ArrayList<>();

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Encrypts with AES/CBC/PKCS5Padding under the given UTF-8 key and a fixed UTF-8 IV, then
     * encodes as Base64 without line breaks, the form the loader must decrypt.
     */
    private static String encrypt(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("0000000000000000".getBytes(StandardCharsets.UTF_8)));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    private OssConfigLoader loader(Map<String, String> files) {
        return new OssConfigLoader(url -> {
            fetched.add(url);
            // An unknown URL throws, which the loader sees as a failed fetch.
            if (!files.containsKey(url)) {
                throw new Exception("not found: " + url);
            }
            return files.get(url);
        }, (success, url, taskId, attempt, cost) -> records.add(success));
    }

    @Test
    public void downloadedParamsAreReadBackAlsoByANewCache() {
        new RemoteConfigCache().saveDownloadedParams(context,
                json("{\"freq\":\"30\",\"num\":5,\"obj\":{\"a\":1},\"arr\":[1,2]}"));
        // A fresh cache proves the params were persisted, not only kept in memory.
        RemoteConfigCache fresh = new RemoteConfigCache();
        assertEquals("30", fresh.getOnlineParam("freq"));
        // Numbers come back as text, and objects and arrays come back as their compact JSON.
        assertEquals("5", fresh.getOnlineParam("num"));
        assertEquals("{\"a\":1}", fresh.getOnlineParam("obj"));
        assertEquals("[1,2]", fresh.getOnlineParam("arr"));
        // The request version is added on save; the test app's version is 1.0.
        assertEquals("1.0", fresh.getOnlineParams().get("_cur_req_ver"));
        // A missing key yields an empty string, not null.
        assertEquals("", fresh.getOnlineParam("missing"));
    }

    @Test
    public void applyCachedParamsAddsTheRequestVersion() {
        // Seeds the stored params directly in the preferences file the cache reads.
        context.getSharedPreferences("onlineSp2", Context.MODE_PRIVATE).edit().putString("onlineJson2", "{\"k\":\"v\"}").commit();
        RemoteConfigCache cache = new RemoteConfigCache();
        cache.applyCachedParams(context);
        assertEquals("v", cache.getOnlineParam("k"));
        assertEquals("1.0", cache.getOnlineParam("_cur_req_ver"));
        // The added version is also written back to storage.
        assertTrue(context.getSharedPreferences("onlineSp2", Context.MODE_PRIVATE).getString("onlineJson2", "").contains("_cur_req_ver"));
    }

    @Test
    public void serverTimeMovesOnWithElapsedTimeAndIsClearedWhenStoredTimeLiesAhead() {
        RemoteConfigCache cache = new RemoteConfigCache();
        // With no server time saved yet, it reads as 0.
        assertEquals(0, cache.getCurrentServerTime());
        cache.saveServerTime(new JsonPrimitive(1_000_000L));
        // Advancing the main looper's clock by 5 s moves the derived time from 1,000,000 to
        // 1,005,000 ms, and a new cache reading it from storage sees the same value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1_005_000L, cache.getCurrentServerTime());
        assertEquals(1_005_000L, new RemoteConfigCache().getCurrentServerTime());

        // An elapsed time stored ahead of now (the device restarted) clears the server time.
        context.getSharedPreferences("common_sp", Context.MODE_PRIVATE).edit()
                .putLong("DBT_DynamicServerTimeKey", Long.MAX_VALUE / 2).commit();
        RemoteConfigCache restarted = new RemoteConfigCache();
        // Both the derived and the stored server time read 0 after the clear.
        assertEquals(0, restarted.getCurrentServerTime());
        assertEquals(0, new RemoteConfigCache().getServerTime());
    }

    @Test
    public void abValuesAndRetryCounts() {
        RemoteConfigCache cache = new RemoteConfigCache();
        cache.parseAbValues(json("{\"exp1\":\"A\",\"exp2\":\"B\"}"));
        assertEquals("A", cache.getAbValueMap().get("exp1"));
        assertEquals(2, cache.getAbKeys().size());
        // A key with no retry count set reads 0.
        assertEquals(0, cache.getRetryCount("exp1"));
        // The count is given as text and parsed, so "3" reads back as 3.
        cache.setRetryCount("exp1", "3");
        assertEquals(3, cache.getRetryCount("exp1"));
        cache.removeAbValue("exp1");
        assertFalse(cache.getAbKeys().contains("exp1"));
        // Removing a value also drops its retry count, while other keys stay.
        assertEquals(0, cache.getRetryCount("exp1"));
        assertEquals("B", cache.getAbValueMap().get("exp2"));
    }

    @Test
    public void ossFilesPlainAndEncryptedAreSavedMappedAndMergedIntoTheParams() throws Exception {
        Map<String, String> files = new HashMap<>();
        files.put("https://config-files.example/plain.json", "{\"p\":1}");
        files.put("https://config-files.example/secret.json", encrypt("{\"s\":2}", "abcdefghijklmnop"));
        // ossUrlParam lists the keys to fetch, paramValueMap gives their file paths,
        // ossUrlEncryption marks the encrypted ones and remoteOssSecretKey is the key for those.
        JsonObject download = json("{\"ossUrlParam\":[\"plainKey\",\"secretKey\"],"
                + "\"ossUrlEncryption\":{\"secretKey\":true},\"remoteOssSecretKey\":\"abcdefghijklmnop\","
                + "\"paramValueMap\":{\"plainKey\":\"/plain.json\",\"secretKey\":\"/secret.json\"}}");

        assertTrue(loader(files).downloadOssFiles(context, download));
        // One true record for both files: an attempt that covers every file records once.
        assertEquals(List.of(true), records);
        // The key-to-file mapping is saved under RCFOSSConfigMapper.
        assertTrue(Logger2.exists(context, "RCFOSSConfigMapper"));

        // Saving any download merges each mapped file's content into the params under its key,
        // with the encrypted file decrypted.
        new RemoteConfigCache().saveDownloadedParams(context, json("{\"x\":\"y\"}"));
        RemoteConfigCache fresh = new RemoteConfigCache();
        assertEquals("{\"p\":1}", fresh.getOnlineParam("plainKey"));
        assertEquals("{\"s\":2}", fresh.getOnlineParam("secretKey"));
        assertEquals("y", fresh.getOnlineParam("x"));
    }

    @Test
    public void aCachedOssEventFilterGivesTheFilterTheFilesContent() throws Exception {
        Logger2.saveFile(context, "filterFile", "{\"skip\":[\"e1\"]}");
        Logger2.saveFile(context, "RCFOSSConfigMapper", "{\"nds_event_filter\":\"filterFile\"}");
        // With a cached mapping for nds_event_filter, saving params hands that file's text to
        // AdmobManager's private eventFilter as a JSON string.
        new RemoteConfigCache().saveDownloadedParams(context, json("{\"x\":\"y\"}"));
        Field filter = AdmobManager.class.getDeclaredField("eventFilter");
        filter.setAccessible(true);
        assertEquals("{\"skip\":[\"e1\"]}", ((JsonElement) filter.get(AdmobManager.instance())).getAsString());
    }

    @Test
    public void aFetcherThatAlwaysFailsGetsFiveTries() {
        JsonObject download = json("{\"ossUrlParam\":[\"k\"],\"paramValueMap\":{\"k\":\"/gone.json\"}}");
        // Every try fails, so the loader gives up after five fetches, records each as a failure
        // and saves no mapping.
        assertFalse(loader(new HashMap<>()).downloadOssFiles(context, download));
        assertEquals(5, fetched.size());
        assertEquals(List.of(false, false, false, false, false), records);
        assertFalse(Logger2.exists(context, "RCFOSSConfigMapper"));
    }

    @Test
    public void anEncryptedFileWithoutASecretKeyFails() {
        Map<String, String> files = new HashMap<>();
        files.put("https://config-files.example/secret.json", "whatever");
        JsonObject download = json("{\"ossUrlParam\":[\"k\"],\"ossUrlEncryption\":{\"k\":true},"
                + "\"paramValueMap\":{\"k\":\"/secret.json\"}}");
        assertFalse(loader(files).downloadOssFiles(context, download));
        // With no secret key the loader fails before fetching anything.
        assertTrue(fetched.isEmpty());
    }

    @Test
    public void aDownloadWithoutOssUrlParamDeletesTheOldMapping() throws Exception {
        Logger2.saveFile(context, "RCFOSSConfigMapper", "{\"k\":\"file\"}");
        // With no ossUrlParam there is nothing to fetch, which counts as success, and the mapping
        // from an earlier download is removed.
        assertTrue(loader(new HashMap<>()).downloadOssFiles(context, json("{\"x\":1}")));
        assertFalse(Logger2.exists(context, "RCFOSSConfigMapper"));
    }

    @Test
    public void commonParamsHoldTheSettingsAreBuiltOnceAndTakeTheCacheCode() {
        CommonParamsBuilder builder = new CommonParamsBuilder();
        // Settings and app info fill the map; with a null cache code, neither cache_code nor proxy
        // appears.
        Map<String, Object> params = builder.buildCommonParams(context, null);
        assertEquals("com.example.coloringgame", params.get("_pkg"));
        assertEquals("10001", params.get("_ad_id"));
        assertEquals("official", params.get("_chnl"));
        assertEquals("Example Games", params.get("_company_name"));
        assertEquals("1.0", params.get("_app_version"));
        assertFalse(params.containsKey("proxy"));
        assertFalse(params.containsKey("cache_code"));
        assertNotNull(params.get("_dbt_id"));

        Map<String, Object> again = builder.buildCommonParams(context, "c42");
        // The map is built once and reused, and a later cache code is put into that same map.
        assertSame(params, again);
        assertEquals("c42", again.get("cache_code"));
    }
}
