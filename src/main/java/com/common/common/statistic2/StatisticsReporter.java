/*
 * Collects named events, stores them in SQLite and uploads them in batches to a statistics
 * endpoint. A static `init` call must come first: until it does, `onEvent` and `onAppBackground`
 * return without doing anything. `onEvent` builds a record and puts it in an in-memory map. Once
 * polling has started, it also hands that map to the injected executor to be written to the
 * database. Moving the app to the background schedules a `PollTask` on a single-thread scheduler.
 * Each run flushes the map, picks one batch (earlier failed rows first), posts it encrypted and
 * blocks for the reply, then deletes the rows once the server answers "0". The task reschedules
 * itself with a longer delay after success or after 15 failed runs.
 */
package com.common.common.statistic2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.common.common.AppContext;
import com.common.common.net.NetworkUtils;
import com.common.common.net.ServerConfig;
import com.common.common.utils.AdInfo;
import com.common.common.utils.ChannelInfo;
import com.common.common.utils.CryptoUtils;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.FirstLaunchInfo;
import com.common.common.utils.InstallInfo;
import com.common.common.utils.Logger;
import com.common.common.utils.NamedThreadFactory;
import onlineconfig.OnlineConfig;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 新统计数据统计/上传 核心类
 */
public class StatisticsReporter {

    /**
     * Becomes true the first time a `PollTask` runs, and false again whenever `isDbReady` finds no
     * helper. While it is false, `onEvent` only fills the in-memory cache and does not flush it.
     */
    private boolean reporting = false;

    /**
     * Volatile so the double-checked locking in `getInstance` never hands out a reference to a
     * partly built object.
     */
    private static volatile StatisticsReporter instance = null;

    private static boolean initialized = false;

    private Context context;
    private RequestQueue requestQueue;
    private ExecutorService executor;
    /**
     * key：本机时间戳 + uuid
     * */
    private LinkedHashMap<String /*timestamp*/, StatisticsBean2> pendingCache;

    /**
     * One `Runnable` is created lazily and reused for every flush, so repeated submissions just
     * write whatever the cache holds at that moment.
     */
    private FlushTask flushTask;
    /**
     * key: upid
     * */
    private LinkedHashMap<String, ArrayList<StatisticsBean2>> failedCache;

    private StatisticsDbHelper dbHelper;
    private Gson gson;
    /**
     * Counts events since the last flush; `flushCache` and `triggerFlush` reset it to 0.
     */
    private int clickCount;

    private StatisticsReporter() {
    }

    public static StatisticsReporter getInstance() {
        if (instance == null) {
            synchronized (StatisticsReporter.class) {
                if (instance == null) {
                    instance = new StatisticsReporter();
                }
            }
        }
        return instance;
    }


    /**
     * 初始化
     */
    public static StatisticsReporter init(Context context, RequestQueue requestQueue, ExecutorService executor) {
        // Calling this again reuses the same singleton, overwrites its collaborators and builds a
        // new database helper.
        StatisticsReporter instance = StatisticsReporter.getInstance();
        instance.context = context;
        instance.requestQueue = requestQueue;
        instance.executor = executor;
        instance.initDb(context);
        instance.log("初始化完成");
        // Set last, so events arriving during setup are dropped instead of reaching a
        // half-initialized instance.
        initialized = true;
        return instance;
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Without an injected queue, the first call builds one and later calls reuse it.
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }


    /**
     * Exceptions from opening or creating the table are swallowed, so `dbHelper` stays non-null
     * even if the table could not be created; `isDbReady` only checks for null.
     */
    private void initDb(Context context) {
        dbHelper = new StatisticsDbHelper(context, null);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            dbHelper.createTable(db, new StatisticsDao2());
        } catch (Exception e) {
        }
    }

    private void ensureDbInit(Context context) {
        if (!isDbReady()) {
            initDb(context);
        }
    }


    private boolean isDbReady() {
        if (dbHelper == null) {
            // Clearing the flag here makes later `onEvent` calls stop flushing until a poll run
            // sees a ready database again.
            reporting = false;
            return false;
        }
        return true;
    }

    public void onAppBackground() {
        if (!isInitialized()) {
            return;
        }

        reportOnBackground();
    }


    /**
     * The result is a form map of three entries: the version under the caller-chosen key, the
     * encrypted JSON and a signature of the plain JSON. For example, `buildParams` sends
     * `statVer=3.1`.
     */
    private HashMap<String, String> encryptParams(String json, String version, String key) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put(key, version);
        params.put("ENCODE_DATA", CryptoUtils.encrypt(json));
        params.put("sign", CryptoUtils.sign(json));
        log("加密后：" + params.toString());
        return params;
    }

    private HashMap<String, String> buildParams(RqStatisBean2 body) throws Exception {
        String json = getGson().toJson(body, RqStatisBean2.class);
        log("入参json：" + json);
        return encryptParams(json, "3.1", "statVer");
    }


    /**
     * Both branches build the same URL: the "oldevent" base address from `ServerConfig` followed
     * by the given path.
     */
    private String buildUrl(String url) {
        if (AppContext.isDebug()) {
            return ServerConfig.getInstance().getUrl("oldevent") + url;
        }
        return ServerConfig.getInstance().getUrl("oldevent") + url;
    }

    private class ParamsRequest extends StringRequest {

        private HashMap<String, String> params;

        public ParamsRequest(int method, String url, HashMap<String, String> params,
                             Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
            this.params = params;
            // A 10,000 ms socket timeout with zero Volley retries, so a failed post is retried
            // only by the next poll run.
            setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            // Volley form-encodes this map into the POST body; with no map the request falls back
            // to the default empty parameters.
            if (params != null) {
                return params;
            }
            return super.getParams();
        }

    }
    /**
     * Blocks the calling thread until the future completes. Callers run it on the scheduler
     * thread, never on the thread that receives Volley responses.
     */
    private String postToServer(RqStatisBean2 body) throws Exception {
        log("开始上传到服务器");
        RequestFuture<String> future = RequestFuture.newFuture();
        ParamsRequest request = new ParamsRequest(Request.Method.POST,
                buildUrl("/EventStatSeqRTServ/report.do"),
                buildParams(body), future, future);
        request.setTag("Statistics2Thread");
        getRequestQueue().add(request);
        // Waits at most 10,000 ms. A Volley error surfaces as `ExecutionException` and the wait
        // running out as `TimeoutException`; `uploadEvents` reports both as failure.
        String resp = future.get(10000, TimeUnit.MILLISECONDS);
        log("服务器返回：" + resp);
        return resp;

    }

    /**
     * Maps the body to "0" only when it is exactly "0" after trimming; anything else gives "-1". A
     * null body throws inside the try and also gives "-1".
     */
    private String parseResponse(String s) {
        String res = "-1";
        try {
            if ("0".equals(s.trim())) {
                res = "0";
            }
        } catch (Exception e) {
            log("同步程序异常，返回数据解析异常:" + e);
        }
        return res;
    }

    /**
     * Returns 1 when the network is up and either there was nothing to send or the server accepted
     * the batch, and -1 otherwise. `PollTask` treats both kinds of 1 as success.
     */
    private int uploadEvents(RqStatisBean2 body) {
        int res = -1;
        boolean isNetConnected = isNetworkAvailable();
        // Runs before the network check, so cached events reach the database even when offline.
        flushCache(isNetConnected);
        if (isNetConnected) {
            ArrayList<StatisticsBean2> data = loadPendingData();
            if (data == null || data.isEmpty()) {
                log("没有要同步的数据");
            } else {
                // All rows in one batch share an upid, so the first row's upid identifies the
                // whole upload to the server.
                body.setUuid(data.get(0).getUpid());
                // Rows from an older app version keep their own version string. Only rows with
                // none fall back to the current version.
                if (TextUtils.isEmpty(data.get(0).getVer())) {
                    body.setAppVer(getAppVersion(AppContext.getContext()));
                } else {
                    body.setAppVer(data.get(0).getVer());
                }

                String oaid = DevicesUtils.getOaid();
                if (oaid == null) {
                    oaid = "";
                }
                body.setOaid(oaid);
                body.setData(data);
                try {
                    String responseCode = parseResponse(postToServer(body));
                    if (!"0".equals(responseCode)) {
                        log("同步失败");
                        return res;
                    }

                    log("上传服务器成功");
                    // Rows are removed only after a "0" reply. On every failure path they stay in
                    // the database with their upid, so a later run can regroup and resend the same
                    // batch.
                    deleteSynced(data);
                    log("删除已同步的本地数据");
                } catch (InterruptedException ee) {
                    log("同步失败，InterruptedException:" + ee.getMessage());
                    Thread.currentThread().interrupt();
                    return res;
                } catch (ExecutionException e1) {
                    log("同步失败，ExecutionException:" + e1.getMessage());
                    return res;
                } catch (TimeoutException e2) {
                    log("同步失败 TimeoutException:" + e2.getMessage());
                    return res;
                } catch (Exception e) {
                    log("同步程序异常，err:" + e);
                    return res;
                }
            }
            res = 1;
        } else {
            log("没有网络");
        }
        return res;
    }

    /**
     * Returns one batch, in this order of choice: a group still held in `failedCache`, then
     * previously failed database rows grouped by upid, then unsent rows from another app version,
     * then ordinary unsent rows. Fresh batches get a new shared upid and are saved back before
     * upload.
     */
    private ArrayList<StatisticsBean2> loadPendingData() {
        List<StatisticsBean2> data;
        // The map is refilled from the database only once it has run dry, so leftover groups are
        // served one per call without querying again.
        if (failedCache == null || failedCache.isEmpty() || failedCache.size() <= 0) {
            data = new ArrayList<>();
            List<StatisticsBean2> failedData = dbHelper.queryFailed(1);

            String upid = "";
            if (failedData != null && !failedData.isEmpty()) {
                log("查询本地DB上传不成功的数据条数：" + failedData.size());
                if (failedCache == null) {
                    failedCache = new LinkedHashMap<>();
                }
                // Groups rows by upid in the order the rows came back. For example, upids A, A, B
                // give {A: 2 rows, B: 1 row}; this call returns A's two rows and leaves B for the
                // next call.
                for (StatisticsBean2 bean : failedData) {
                    if (TextUtils.isEmpty(upid)) {
                        upid = bean.getUpid();
                    }
                    if (failedCache.containsKey(bean.getUpid())) {
                        failedCache.get(bean.getUpid()).add(bean);
                    } else {
                        ArrayList<StatisticsBean2> list = new ArrayList<>();
                        list.add(bean);
                        failedCache.put(bean.getUpid(), list);
                    }
                }
                data = failedCache.remove(upid);
            } else {
                // 没有上传失败的数据时，查询是否有其他版本未上传的数据
                List<StatisticsBean2> failedData100 = dbHelper.queryOtherVersion(1, 100, getAppVersion(AppContext.getContext()));
                if (failedData100 != null && !failedData100.isEmpty()) {
                    log("发现上一版本有没有上传的数据(最大条数100)条数:" + failedData100.size());
                    // 只取与第一条数据版本号相同的数据
                    for (StatisticsBean2 data100 : failedData100) {
                        // Here `upid` holds the version string of the first row, and only rows
                        // with that same version join the batch, so a batch never mixes app
                        // versions.
                        if (TextUtils.isEmpty(upid)) {
                            upid = data100.getVer();
                            log("上一版本的版本号:" + upid);
                        }
                        if (data100.getVer().equals(upid)) {
                            data.add(data100);
                        }
                    }

                } else {
                    data = dbHelper.query(1, 100);
                    log("查询本地DB未上传的数据条数(最大条数100)：" + data.size());
                }
                if (!data.isEmpty()) {
                    log("最终准备上报的数据条数(最大条数100)：" + data.size());
                    // The new upid is stored on every row and written back with `saveAll`, so an
                    // interrupted upload can later be regrouped under the same id.
                    upid = generateUpid();
                    for (StatisticsBean2 bean : data) {
                        bean.setUpid(upid);
                    }
                    dbHelper.saveAll(data);
                }
            }
            log("准备上传的数据条数：" + data.size());
        } else {
            String firstKey = (String) failedCache.keySet().toArray()[0];
            log("发现有上传不成功的缓存数据key：" + firstKey);
            data = failedCache.get(firstKey);
            failedCache.remove(firstKey);
            log("发现有上传不成功的缓存数据条数：" + data.size());
        }

        // The upid grouping and the version filter already build `ArrayList`s. A list from
        // `dbHelper.query` of another type is copied.
        if (data instanceof ArrayList) {
            return (ArrayList<StatisticsBean2>) data;
        }
        ArrayList<StatisticsBean2> res = new ArrayList<>();
        res.addAll(data);
        return res;
    }

    private void deleteSynced(List<StatisticsBean2> data) {
        dbHelper.deleteAll(data);
    }

    private class PollTask extends TimerTask {

        /**
         * `retryCount` counts consecutive failed runs of this task object. It resets only because
         * a new `PollTask` is created on each reschedule.
         */
        int retryCount = 0;
        boolean finished = false;
        private RqStatisBean2 bean;

        public PollTask(RqStatisBean2 bean) {
            this.bean = bean;
        }

        @Override
        public void run() {
            log("子线程轮询开始");
            // After success or exhaustion the task marks itself finished, so a run that was
            // already queued before the cancel does nothing.
            if (finished) {
                log("子线程已结束");
                return;
            }

            if (!isDbReady()) {
                log("没有初始化");
                return;
            }

            reporting = true;
            try {
                int status = uploadEvents(bean);
                if (status == 1) {
                    log("数据上报成功");
                    // `onUploadSuccess` cancels this task's schedule and starts a new one, so the
                    // next upload waits for the configured delay instead of the 2,000 ms interval.
                    finished = true;
                    StatisticsReporter.getInstance().onUploadSuccess();
                } else {
                    retryCount += 1;
                    log("上报失败，重试次数：" + retryCount);
                    // After the 15th consecutive failure the fast 2-second retries stop, and
                    // `onRetryExhausted` restarts polling after a 60,000 ms pause.
                    if (retryCount >= 15) {
                        log("上报失败，重试大于了要求次数：15");
                        finished = true;
                        StatisticsReporter.getInstance().onRetryExhausted();
                    }
                }
            } catch (Exception e) {
                log("轮询程序异常：" + e.getMessage());
            }
            log("等待下一次轮询");
        }

    }

    private void triggerFlush() {
        clickCount += 1;
        // With a threshold of 1, every event after polling has begun submits a flush to the
        // executor.
        int STATISTICS_FLUSH_CLICK_COUNT = 1;
        if (clickCount >= STATISTICS_FLUSH_CLICK_COUNT) {
            log("点击次数超过阈值" + STATISTICS_FLUSH_CLICK_COUNT);
            if (flushTask == null) {
                flushTask = new FlushTask();
            }
            // Uses the executor passed to `init`, which must be non-null once `reporting` is true.
            executor.execute(flushTask);
            clickCount = 0;
        }
    }

    private class FlushTask implements Runnable {

        @Override
        public void run() {
            if (isDbReady()) {
                if (pendingCache != null && !pendingCache.isEmpty()) {
                    log("将缓存写入本地DB size: " + pendingCache.size());
                    // The lock matches `putCache`, so no event can be added between `saveAll` and
                    // `clear` and then lost.
                    synchronized(pendingCache) {
                        Collection<StatisticsBean2> pendingList = pendingCache.values();
                        dbHelper.saveAll(pendingList);
                        pendingCache.clear();
                    }
                }
            }
        }

    }

    /**
     * Same write-and-clear as `FlushTask`, but run inline on the polling thread. It also resets
     * the flush counter; the `hasNet` argument is not read.
     */
    private void flushCache(boolean hasNet) {
        if (pendingCache == null || pendingCache.isEmpty()) {
            return;
        }

        log("将缓存写入到本地DB cache size:" + pendingCache.size());
        synchronized (pendingCache) {
            Collection<StatisticsBean2> pendingList = pendingCache.values();
            dbHelper.saveAll(pendingList);
            pendingCache.clear();
        }
        clickCount = 0;
    }

    private void putCache(String timestamp, StatisticsBean2 bean) {
        // Created lazily; `LinkedHashMap` keeps events in arrival order when they are saved.
        if (pendingCache == null) {
            pendingCache = new LinkedHashMap<>();
        }

        synchronized (pendingCache) {
            pendingCache.put(timestamp, bean);
        }
    }


    private StatisticsBean2 createBean(String eventId, String label, String date) {
        StatisticsBean2 bean = new StatisticsBean2();
        // Each event gets its own random 32-character hex id. The batch id (`upid`) is assigned
        // later, in `loadPendingData`.
        bean.setUuid(generateUpid());
        bean.setEvent(eventId);
        bean.setLabel(label);
        bean.setTstamp(System.currentTimeMillis());
        bean.setDate(date);
        // Status 1 is also the value passed to the `dbHelper` query methods in `loadPendingData`.
        bean.setStatus(1);
        bean.setVer(getAppVersion(AppContext.getContext()));
        return bean;
    }

    private String generateUpid() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    private static boolean isInitialized() {
        return initialized;
    }

    /**
     * Synchronized on the class, so concurrent callers build and insert events one at a time.
     */
    public synchronized static void onEvent(String event_id, String label) {
        if (!isInitialized()) {
            return;
        }

        final StatisticsReporter instance = getInstance();
        instance.log( "触发事件统计onEvent  event_id(事件ID)/label(事件名称)：" + event_id + "/" + label);
        String date = instance.getDateString();
        StatisticsBean2 bean = instance.createBean(event_id, label, date);
        // The event's uuid follows the time, so events within the same millisecond keep their own
        // keys.
        String timestamp = System.currentTimeMillis() + bean.getUuid();
        instance.putCache(timestamp, bean);

        if (getInstance().reporting) {
            getInstance().ensureDbInit(AppContext.getContext());
            getInstance().triggerFlush();
        }
    }

    private String getDateString() {
        // The date is always taken in the GMT+8 zone, whatever the device zone. For example, month
        // 3 and day 7 give year·10000 + 307.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"), Locale.CHINA);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int dateInt = year * 10000 + month * 100 + day;
        String date = dateInt + "";
        // A four-digit year always gives eight digits. Any other length is formatted with
        // zero-padded month and day instead.
        if (date.length() == 8) {
            return date;
        }
        return String.format(Locale.CHINA, "%d%02d%02d", year, month, day);
    }

    private Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    /**
     * Reads the online parameter "eventfreq_s" in seconds and returns milliseconds. For example,
     * "30" gives 30,000; an empty value gives 60,000; a non-number keeps the default 60 and also
     * gives 60,000.
     */
    private long getPollDelay() {
        String delay_sec = OnlineConfig.getString("eventfreq_s");
        if (TextUtils.isEmpty(delay_sec)) {
            return 1 * 60 * 1000;
        }
        log("获取在线参数的轮询时间(秒)：" + delay_sec);
        int delay = 60;
        try {
            delay = Integer.valueOf(delay_sec);
        } catch (Exception e) {
            log("在线参数转换失败：" + delay_sec);
        }
        return delay * 1000L;
    }

    public String getAppVersion(Context context){
        return AppContext.getVersionName(context);
    }

    private static boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(AppContext.getContext());
    }

    private void log(String msg) {
        String TAG = "COM-Statistics2";
        Logger.d(TAG, msg);
    }
    /**
     * One worker thread, so at most one `PollTask` runs at a time, and uploads never overlap.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Handle of the current schedule. `cancel(false)` stops further runs but lets a run already in
     * progress finish.
     */
    private ScheduledFuture<?> pollFuture;


    private void startPolling(long delay, long interval) {
        if (scheduler == null) {
            scheduler = Executors.newScheduledThreadPool(1, new NamedThreadFactory("Statistics2ThreadPool"));
        }
        // Polling only starts when the request body can be built and carries a non-empty app id;
        // otherwise nothing is scheduled.
        RqStatisBean2 bean = buildRequestBean();
        if (bean == null) {
            return;
        }

        if (!TextUtils.isEmpty(bean.getAppId())) {
            PollTask pollTask = new PollTask(buildRequestBean());
            // With a fixed delay, the 2,000 ms gap starts when the previous run ends, so a
            // 10-second blocked upload stretches the cycle.
            pollFuture = scheduler.scheduleWithFixedDelay(pollTask, delay, interval, TimeUnit.MILLISECONDS);
        }
    }

    void reportOnBackground() {
        log("应用切到后台立即上报一次");
        if (pollFuture != null) {
            pollFuture.cancel(false);
        }
        // Starts at once, and each later background switch replaces the previous schedule instead
        // of adding another.
        startPolling(0, 2000);
    }

    void onRetryExhausted() {
        log("失败了15次后，延迟：60000再次轮询");
        if (pollFuture != null) {
            pollFuture.cancel(false);
        }
        startPolling(60000, 2000);
    }

    void onUploadSuccess() {
        long delay = getPollDelay();
        log("成功后延迟：" + delay + "再次轮询");
        if (pollFuture != null) {
            pollFuture.cancel(false);
        }
        startPolling(delay, 2000);
    }


    /**
     * Any exception leaves the remaining fields unset but still returns the partly filled object;
     * only `new` failing would give null.
     */
    private RqStatisBean2 buildRequestBean() {
        RqStatisBean2 body = null;
        try {
            String channel = ChannelInfo.getInstance().getChannel();
            body = new RqStatisBean2();
            body.setAdId(ChannelInfo.getInstance().getAdId() + "");
            body.setOriChnl(ChannelInfo.getInstance().getOriginalChannel());
            body.setAppId(AdInfo.getInstance().getAppId());
            body.setPkg(AppContext.getContext().getPackageName());
            body.setChnl(channel);
            body.setDevType("1");
            body.setOsVer(String.valueOf(Build.VERSION.SDK_INT));
            body.setDeviceId(DevicesUtils.getDeviceId(false));
            body.setAdrid(DevicesUtils.getAndroidId());
            body.setImei(DevicesUtils.getImei());
            body.setImsi(DevicesUtils.getImsi());
            body.setDevsn(DevicesUtils.getSerial());
            body.setMac(DevicesUtils.getMac(null));
            body.setAfid(AdInfo.getAfid(AppContext.getContext()));
            body.setCamp(AdInfo.getCampaign(AppContext.getContext()));
            body.setSite_id(AdInfo.getSiteId(AppContext.getContext()));
            body.setMedia(AdInfo.getMedia(AppContext.getContext()));
            body.setFstTime(FirstLaunchInfo.getFirstTime(context));
            body.setInstallVer(InstallInfo.getInstance().getInstallVersion(context));
            body.setTimeSp(System.currentTimeMillis());
        } catch (Exception e) {
            log("构建requestBean出错，" + e.getMessage());
        }
        return body;
    }


}
