/*
 * Holds online parameters, A/B values and server time, and persists them in SharedPreferences so
 * they survive restarts. Config JSON is stamped with "_cur_req_ver", saved under tag "onlineSp2"
 * and key "onlineJson2", then parsed by applyOnlineJson into paramMap. The OSS file contents from
 * OssConfigLoader.loadCachedMapping are then laid over paramMap. Readers load paramMap from
 * preferences if nothing has been applied yet. Server time is kept as a timestamp plus the
 * elapsedRealtime when it arrived, so the current value moves with the monotonic clock. Only
 * parseAbValues creates the A/B map, so the retry and removal methods need it called first.
 */
package app.remoteconfig;

import util.CacheVersionHelper;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.common.common.utils.SharedPreferencesUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.AppContextHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import analytics.AdmobManager;

public class RemoteConfigCache {
    /**
     * Null until applyOnlineJson first runs. Every value is a string; nested objects and arrays
     * are kept as their JSON text.
     */
    private ConcurrentHashMap<String, String> paramMap; // 在线参数
    private ConcurrentHashMap<String, String> abValueMap;
    private List<String> abKeyList = new ArrayList<>(4);  // 实验标签ID
    private String serverTimeZone; // 服务器TimeZone
    /**
     * Boxed so that null means "not yet read from preferences", while 0 means no server time is
     * known.
     */
    private Long serverTime; // 服务器时间
    private Long dynamicServerTime; // 动态时间
    private String requestHash;

    /**
     * Volatile, so once one thread sets the flag, reads on other threads see it.
     */
    private volatile boolean onlineParamsReady = false;

    private long getDynamicServerTime(){
        if (dynamicServerTime == null){
            dynamicServerTime = SharedPreferencesUtil.getInstance().getLong(AppContextHolder.getContext(), "DBT_DynamicServerTimeKey", 0L);
        }
        return dynamicServerTime;
    }

    /**
     * Empty or "{}" input leaves the current map as it is, but the OSS mapping is still merged in.
     * A parse error empties the map first. For example, {"a":1,"b":{"c":2}} stores "a" as "1" and
     * "b" as "{\"c\":2}".
     */
    private void applyOnlineJson(String cacheJson){
        if (paramMap == null) {
            paramMap = new ConcurrentHashMap<>();
        }
        String value;
        try{
            if (!TextUtils.isEmpty(cacheJson) && !"{}".equals(cacheJson)) {
                JsonObject object = (JsonObject) new JsonParser().parse(cacheJson);
                paramMap.clear();
                Set<String> keys = object.keySet();
                for (String cacheKey : keys) {
                    value = "";
                    JsonElement valueElement = object.get(cacheKey);
                    if (valueElement != null && valueElement.isJsonPrimitive()) {
                        value = valueElement.getAsString();
                    } else if (valueElement != null) {
                        //如果是{}，{}或者[]，JsonPrimitive类解析会异常，所以需要特殊处理
                        value = valueElement.toString();
                    }
                    if (value != null && cacheKey != null){
                        paramMap.put(cacheKey, value);
                    }
                }
                // Passes the element under "nds_event_filter", or null when the key is absent.
                AdmobManager.instance().setEventFilter(object.get("nds_event_filter"));
            }
        } catch (Exception e){
            paramMap.clear();
        }
        OssConfigLoader.loadCachedMapping(paramMap);//读取OSS配置
    }

    private void saveToSp(String key, String value){
        SharedPreferencesUtil.getInstance().setStringWithTag("onlineSp2", key, value);
    }

    public String getRequestHash() {
        return requestHash;
    }

    /**
     * Example: server time 1,000,000 received at elapsed 5,000; at elapsed 8,000 this returns
     * 1,003,000. A stored elapsed value that is later than now cannot belong to the current boot,
     * because elapsedRealtime restarts at boot. In that case, and when the stored value is 0, the
     * time is cleared and 0 is returned.
     */
    public long getCurrentServerTime(){
        long serverTime = getServerTime();
        if (serverTime == 0) {
            return 0;
        }
        long nowTime = SystemClock.elapsedRealtime();
        long serverDynamicTime = getDynamicServerTime();
        if (serverDynamicTime == 0 || serverDynamicTime > nowTime) {
            clearServerTime();
            return 0;
        }
        return serverTime + nowTime - serverDynamicTime;
    }

    public void saveServerTime(JsonElement serverTimeElement){
        if (serverTimeElement != null) {
            serverTime = serverTimeElement.getAsLong();
            dynamicServerTime = SystemClock.elapsedRealtime();
            SharedPreferencesUtil.getInstance().setLong(AppContextHolder.getContext(), "DBT_ServerTimeKey", serverTime);
            SharedPreferencesUtil.getInstance().setLong(AppContextHolder.getContext(), "DBT_DynamicServerTimeKey", dynamicServerTime);
        }
    }

    public void setRequestHash(String requestHash) {
        this.requestHash = requestHash;
        SharedPreferencesUtil.getInstance().setStringWithTag("onlineSp2", "REQUEST_HASH_KEY", requestHash);
    }

    public void saveServerTimeZone(JsonElement serverTimeZoneElement){
        if (serverTimeZoneElement != null) {
            String timeZone = serverTimeZoneElement.getAsString();
            if (timeZone != null) {
                serverTimeZone = timeZone;
                SharedPreferencesUtil.getInstance().setString(AppContextHolder.getContext(), "DBT_ServerTimeZoneKey", serverTimeZone);
            }
        }
    }

    public void clearServerTime(){
        // Both fields become 0 rather than null, so later getters return 0 without reading
        // preferences again.
        serverTime = dynamicServerTime = 0L;
        SharedPreferencesUtil.getInstance().setLong(AppContextHolder.getContext(), "DBT_ServerTimeKey", serverTime);
        SharedPreferencesUtil.getInstance().setLong(AppContextHolder.getContext(), "DBT_DynamicServerTimeKey", serverTime);
    }

    public String getServerTimeZone()
    {
        // An empty stored zone is kept in the field, so later calls return null without rereading
        // preferences.
        if (serverTimeZone == null) {
            serverTimeZone = SharedPreferencesUtil.getInstance().getString(AppContextHolder.getContext(), "DBT_ServerTimeZoneKey", "");
        }
        if (TextUtils.isEmpty(serverTimeZone)) {
            return null;
        }
        return serverTimeZone;
    }
    /**
     * Re-applies the last saved JSON with a fresh version stamp. An empty or malformed stored
     * string throws at the parse or cast, and then nothing is saved or applied.
     */
    public void applyCachedParams(Context context) {
        String cacheJson = SharedPreferencesUtil.getInstance().getStringWithTag("onlineSp2", "onlineJson2", "");  //用来生效上一次有效的缓存

        try{
            //写入当前请求版本号：_cur_req_ver
            JsonObject object = (JsonObject) new JsonParser().parse(cacheJson);
            object.addProperty("_cur_req_ver", CacheVersionHelper.instance().getVersion(context));
            cacheJson = object.toString();
            saveToSp("onlineJson2", cacheJson);
            applyOnlineJson(cacheJson);
            Logger2.log("请求缓存生效中，缓存参数配置 = " + cacheJson);
        } catch (Exception ex){
            Logger2.log("请求缓存生效中，本地配置合并版本号失败, exception:" + ex.getMessage());
        }
    }

    /**
     * Returns "" when the key is missing or when loading fails.
     */
    public String getOnlineParam(String key){
        String valueStr = "";
        try {
            if (paramMap == null){
                String cacheJson = SharedPreferencesUtil.getInstance().getStringWithTag("onlineSp2", "onlineJson2", "");
                applyOnlineJson(cacheJson);
            }
            if (paramMap.containsKey(key)){
                valueStr = paramMap.get(key);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return valueStr;
    }

    /**
     * Mutates the caller's object by adding "_cur_req_ver" before saving and applying it.
     */
    public void saveDownloadedParams(Context context, JsonObject downloadJson) {
        //写入当前请求版本号：_cur_req_ver
        downloadJson.addProperty( "_cur_req_ver", CacheVersionHelper.instance().getVersion(context));
        String downloadJsonStr = downloadJson.toString();
        saveToSp("onlineJson2", downloadJsonStr);
        applyOnlineJson(downloadJsonStr);
        Logger2.log("请求缓存不生效，保存下发的参数配置");
    }

    /**
     * A stored value that is not numeric makes parseInt throw NumberFormatException. A missing
     * entry gives 0.
     */
    public int getRetryCount(String abKey) {
        String retryKey = abKey + "_RETRY_COUNT";
        String retryCountStr = abValueMap.get(retryKey);
        if (retryCountStr != null){
            return Integer.parseInt(retryCountStr);
        }
        return 0;
    }

    public void setRetryCount(String abKey, String retryCountStr) {
        String retryKey = abKey + "_RETRY_COUNT";
        abValueMap.put(retryKey, retryCountStr);
    }

    /**
     * A null element changes nothing. Otherwise a new map replaces the old one, but the key list
     * is cleared in place. Lists from getAbKeys see the update, while maps from getAbValueMap keep
     * the old values. Any retry counts are dropped.
     */
    public void parseAbValues(JsonElement abValuesElement){
        if (abValuesElement != null) {
            Logger2.log("解析到abValueMap");
            JsonObject abValuesObject = abValuesElement.getAsJsonObject();
            abValueMap = new ConcurrentHashMap<>();
            abKeyList.clear();
            Set<String> abKeySet = abValuesObject.keySet();
            for (String abKey : abKeySet) {
                abKeyList.add(abKey);
                abValueMap.put(abKey, abValuesObject.get(abKey).getAsString());
            }
            Logger2.log(abValueMap.toString());
        }
    }

    /**
     * Also drops the key's retry counter, so a later getRetryCount for it returns 0.
     */
    public void removeAbValue(String abKey) {
        abValueMap.remove(abKey);
        abKeyList.remove(abKey);
        abValueMap.remove(abKey + "_RETRY_COUNT");
    }

    /**
     * An empty stored hash leaves the in-memory value unchanged.
     */
    public void loadRequestHash(){
        String hashValue = SharedPreferencesUtil.getInstance().getStringWithTag("onlineSp2", "REQUEST_HASH_KEY", "");
        if (!TextUtils.isEmpty(hashValue)) {
            this.requestHash = hashValue;
            Logger2.log("getCachedRequestHash hashValue:" + hashValue);
        }
    }

    public void markOnlineParamsReady() {
        onlineParamsReady = true;
        Logger2.log("通知在线参数已经拿到, 结果:true");
    }

    public boolean isOnlineParamsReady() {
        return onlineParamsReady;
    }

    /**
     * Returns the live map and list, not copies, so a caller's changes affect this cache.
     */
    public Map<String, String> getAbValueMap(){
        return abValueMap;
    }
    public List<String> getAbKeys(){
        return abKeyList;
    }

    /**
     * Returns a copy, so the caller's changes do not affect the cached parameters.
     */
    public HashMap<String, String> getOnlineParams(){
        if (this.paramMap == null){
            String cacheJson = SharedPreferencesUtil.getInstance().getStringWithTag("onlineSp2", "onlineJson2", "");
            applyOnlineJson(cacheJson);
        }
        return new HashMap<>(paramMap);
    }

    public long getServerTime(){
        if (serverTime == null){
            serverTime = SharedPreferencesUtil.getInstance().getLong(AppContextHolder.getContext(), "DBT_ServerTimeKey", 0L);
        }
        return serverTime;
    }
}
