/*
 * Robolectric tests of StatisticsReporter's upload path. Events go in through onEvent, and going
 * to the background (onAppBackground, or pausing and stopping LauncherActivity) starts polling.
 * Batches are posted to a local StatisticsServer bound to the port of the configured "oldevent"
 * URL. Rows wait in the reporter's database until an answer accepts them, so tests treat "server
 * got a body and no rows remain" as a finished upload. Each test runs between two freshReporter
 * calls, and waitFor drives the main looper while it polls, because answers arrive there.
 */
package com.common.common.statistic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.remoteconfig.RemoteConfigCache;

import com.android.volley.NetworkDispatcher;
import com.android.volley.toolbox.Volley;
import com.common.common.AppInfo;
import com.common.common.act.v2.LauncherActivity;
import com.common.common.net.ServerConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import statserver.StatisticsServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsReporterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The local server listens where the reporter sends, so the "oldevent" URL must name its port
     * explicitly.
     */
    private final int port = URI.create(ServerConfig.getInstance().getUrl("oldevent")).getPort();
    private StatisticsServer server;

    /**
     * The reporter is a process-wide singleton that polls on its own thread and keeps events in
     * memory; each test starts with a new one, as the app's start makes it.
     */
    private void freshReporter() throws Exception {
        // The old reporter's polling executor is shut down first, so its thread cannot keep
        // working against the next test's server and database.
        Field scheduler = StatisticsReporter.class.getDeclaredField("scheduler");
        scheduler.setAccessible(true);
        ScheduledExecutorService running = (ScheduledExecutorService) scheduler.get(StatisticsReporter.getInstance());
        if (running != null) {
            running.shutdownNow();
        }
        Field instance = StatisticsReporter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance makes init below build a new reporter instead of reusing
        // the old one.
        instance.set(null, null);
        StatisticsReporter.init(context, Volley.newRequestQueue(context), Executors.newSingleThreadExecutor());
    }

    @Before
    public void startServer() throws Exception {
        freshReporter();
        server = new StatisticsServer(port);
    }

    @After
    public void stopEverything() throws Exception {
        server.stop();
        // Reset again after the server stops, so this test's polling thread is stopped before the
        // next test starts.
        freshReporter();
    }

    /** Waits, running what is posted to the main thread (where Volley delivers answers). */
    private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Robolectric's main looper runs posted work only when idled, so without this Volley's
            // answers would never be delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        // One last check after the deadline counts a condition that became true during the final
        // 50 ms sleep; 15000 ms gives about 300 rounds.
        return condition.getAsBoolean();
    }

    private static void logEvents(String... ids) throws InterruptedException {
        for (String id : ids) {
            StatisticsReporter.onEvent(id, "label-" + id);
            // The 3 ms gap gives successive events distinct millisecond times; the
            // same-millisecond test covers events logged without it.
            Thread.sleep(3);
        }
    }

    private List<StatisticsBean2> stored() {
        return new StatisticsDbHelper(context, null).query(1, 100);
    }

    private static List<String> events(JsonObject body) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : body.getAsJsonArray("data")) {
            ids.add(e.getAsJsonObject().get("event").getAsString());
        }
        return ids;
    }

    @Test
    public void eventsReachTheServerWhenTheAppGoesToTheBackground() throws Exception {
        logEvents("e1", "e2");
        Robolectric.buildActivity(LauncherActivity.class).setup().pause().stop();

        // Both halves are needed: the body can be received before the answer is handled and the
        // rows are removed.
        assertTrue(waitFor(() -> !server.received().isEmpty() && stored().isEmpty(), 15000));
        JsonObject body = server.received().get(0);
        assertEquals(List.of("e1", "e2"), events(body));
        assertEquals("10001", body.get("appId").getAsString());
        assertEquals("1.0", body.get("appVer").getAsString());
        // The batch's uuid is the upid carried by its events.
        assertEquals(body.get("uuid").getAsString(),
                body.getAsJsonArray("data").get(0).getAsJsonObject().get("upid").getAsString());
    }

    @Test
    public void aFailedAnswerKeepsTheBatchForTheNextPoll() throws Exception {
        // Stopping the normal server frees the port for one that answers every post with "-10" and
        // HTTP 200, so only the body marks the failure.
        server.stop();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        List<Integer> posts = new ArrayList<>();
        failing.createContext("/", exchange -> {
            posts.add(1);
            byte[] answer = "-10".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        failing.start();
        logEvents("e1");
        StatisticsReporter.getInstance().onAppBackground();
        assertTrue(waitFor(() -> !posts.isEmpty(), 15000));
        failing.stop(0);
        // The rejected batch is still stored, and its upid is kept to compare with the retry.
        assertEquals(1, stored().size());
        String upid = stored().get(0).getUpid();

        // A new accepting server on the same port; no further onAppBackground is called, so the
        // retry comes from the running poll, resent under the same uuid.
        server = new StatisticsServer(port);
        assertTrue(waitFor(() -> !server.received().isEmpty() && stored().isEmpty(), 15000));
        assertEquals(upid, server.received().get(0).get("uuid").getAsString());
        assertEquals(List.of("e1"), events(server.received().get(0)));
    }

    @Test
    public void eventsLoggedInTheSameMillisecondAreAllKept() throws Exception {
        for (int i = 0; i < 20; i++) {
            // No sleep between calls, so many of the 20 events share a millisecond; all 20 must
            // arrive in one body.
            StatisticsReporter.onEvent("e" + i, "");
        }
        StatisticsReporter.getInstance().onAppBackground();
        assertTrue(waitFor(() -> !server.received().isEmpty() && stored().isEmpty(), 15000));
        assertEquals(20, events(server.received().get(0)).size());
    }

    @Test
    public void withoutAGivenQueueEveryUploadUsesTheSameOne() throws Exception {
        // init is called again with no queue, so the reporter supplies its own; the test checks
        // that it is reused across uploads.
        StatisticsReporter.init(context, null, Executors.newSingleThreadExecutor());
        logEvents("e1");
        StatisticsReporter.getInstance().onAppBackground();
        assertTrue(waitFor(() -> server.received().size() == 1 && stored().isEmpty(), 15000));
        // The pause lets the dispatcher threads of the first upload settle before they are
        // counted.
        Thread.sleep(300);
        long threads = volleyThreads();
        logEvents("e2");
        StatisticsReporter.getInstance().onAppBackground();
        assertTrue(waitFor(() -> server.received().size() == 2, 15000));
        assertEquals(threads, volleyThreads());
    }

    private static long volleyThreads() {
        // Counts live threads of Volley's NetworkDispatcher type; a new request queue started for
        // an upload would add more.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void withoutANetworkTheEventsStay() throws Exception {
        // Clearing the active network makes the device look offline to the reporter.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        logEvents("e1");
        StatisticsReporter.getInstance().onAppBackground();
        assertTrue(waitFor(() -> stored().size() == 1, 5000));
        // Waiting 2.5 s more gives a poll time to run; the event must still be neither sent nor
        // removed.
        Thread.sleep(2500);
        assertTrue(server.received().isEmpty());
        assertEquals(1, stored().size());
    }

    @Test
    public void eventsOfAnOlderVersionGoUpInABatchOfTheirOwn() throws Exception {
        // Stores eventfreq_s as "1" among the downloaded remote parameters before the reporter
        // polls.
        new RemoteConfigCache().saveDownloadedParams(context, JsonParser.parseString("{\"eventfreq_s\":\"1\"}").getAsJsonObject());
        List<StatisticsBean2> old = new ArrayList<>();
        for (String id : new String[]{"old1", "old2"}) {
            StatisticsBean2 bean = new StatisticsBean2();
            bean.setUuid(id);
            bean.setEvent(id);
            bean.setStatus(1);
            // Version 0.9 differs from the app's 1.0, so these rows must go up as a separate body.
            bean.setVer("0.9");
            old.add(bean);
        }
        new StatisticsDbHelper(context, null).saveAll(old);
        logEvents("new1");
        StatisticsReporter.getInstance().onAppBackground();

        assertTrue(waitFor(() -> server.received().size() == 2, 15000));
        // The older version's batch is sent first, with its own appVer.
        assertEquals("0.9", server.received().get(0).get("appVer").getAsString());
        assertEquals(List.of("old1", "old2"), events(server.received().get(0)));
        assertEquals("1.0", server.received().get(1).get("appVer").getAsString());
        assertEquals(List.of("new1"), events(server.received().get(1)));
    }

    @Test
    public void withoutAnAppIdNoPollingStarts() throws Exception {
        // getSetting runs before the reflective read, so settings holds the loaded values when it
        // is taken.
        AppInfo.getSetting("app_id");
        Field settingsField = AppInfo.class.getDeclaredField("settings");
        settingsField.setAccessible(true);
        Properties settings = (Properties) settingsField.get(null);
        String appId = settings.getProperty("app_id");
        settings.setProperty("app_id", "");
        try {
            logEvents("e1");
            StatisticsReporter.getInstance().onAppBackground();
            Thread.sleep(1000);
            Field future = StatisticsReporter.class.getDeclaredField("pollFuture");
            future.setAccessible(true);
            // A null pollFuture means no poll was scheduled, and nothing reached the server.
            assertNull(future.get(StatisticsReporter.getInstance()));
            assertTrue(server.received().isEmpty());
        } finally {
            // The settings object is static, so the real app_id is restored even when an assertion
            // fails.
            settings.setProperty("app_id", appId);
        }
    }
}
