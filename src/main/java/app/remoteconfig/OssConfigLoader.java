/*
 * Downloads the remote files listed under "ossUrlParam" in a config JSON and saves each one in app
 * storage under a name derived from its signed URL. It then writes the mapping file
 * "RCFOSSConfigMapper", which maps each parameter key to its local file name. downloadOssFiles
 * makes up to five whole-batch attempts through downloadAndSaveFile and reports each attempt to
 * DownloadStats. The mapping is written only after every file in a batch succeeds. It is deleted
 * when the config no longer has "ossUrlParam". The static loadCachedMapping later reads the
 * mapping back and loads each file's content into a parameter map.
 */
package app.remoteconfig;

import util.AesUtil;
import util.UrlSigner;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import app.AppContextHolder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import analytics.AdmobManager;

public class OssConfigLoader {
    private final ContentFetcher contentFetcher;
    private final DownloadStats downloadStats;
    
    public OssConfigLoader(ContentFetcher contentFetcher, DownloadStats downloadStats) {
        this.contentFetcher = contentFetcher;
        this.downloadStats = downloadStats;
    }
    
    /**
     * Any non-empty file with this name counts as downloaded. Its content is not checked, so an
     * existing name is never fetched again.
     */
    private boolean isFileDownloaded(Context context, String fileName) {
        //判断当前文件是否下载过
        File file = new File(context.getFilesDir(), fileName);
        return file.exists() && file.length() > 0;
    }
    
    /**
     * Returns true when the file already exists or the content was saved. Returns false when
     * encryption is requested without a key, or when the content is null after fetching and
     * decrypting.
     */
    private boolean downloadAndSaveFile(Context context, boolean encrypt, String secretKey, String downloadUrl, String localFileName) throws Exception {
        if (encrypt && TextUtils.isEmpty(secretKey)) {
            Logger2.log("【OSS】文件加密 但密钥为空，失败");
            return false;
        }
        boolean isFileExists = isFileDownloaded(context, localFileName);
        //判断当前文件是否下载过
        if (isFileExists) {
            Logger2.log("【OSS】文件已经下载过, fileName:" + localFileName);
            return true;
        }
        //下载文件
        String content = contentFetcher.fetch(downloadUrl);
        Logger2.log("【OSS】下载文件内容 = " + downloadUrl);
        // Only non-empty content is decrypted. Empty content is written as is, but a zero-length
        // file fails isFileDownloaded, so a later call fetches it again.
        if (!TextUtils.isEmpty(content) && encrypt) {
            content = AesUtil.decrypt(content, secretKey, "0000000000000000");
        }
        if (content != null) {
            //文件写入本地
            Logger2.saveFile(context, localFileName, content);
            return true;
        }
        Logger2.log("【OSS】下载文件内容出现异常");
        return false;
    }
    
    /**
     * The mapping file's keys are parameter names and its values are local file names. Each file's
     * content is put into paramMap under its key, overwriting any online value with the same name.
     * A failure partway stops the loop but keeps the entries already added.
     */
    public static void loadCachedMapping(ConcurrentHashMap<String, String> paramMap) {
        String string;
        if (Logger2.exists(AppContextHolder.getContext(), "RCFOSSConfigMapper")) {
            string = Logger2.read(AppContextHolder.getContext(), "RCFOSSConfigMapper");
            try {
                //读取字符串
                if (!TextUtils.isEmpty(string)) {
                    Logger2.log("OSS配置文件内容 = " + string);
                }
                // Content that is not a JSON object, such as an empty file, makes this cast throw;
                // the catch below handles it.
                JsonObject object = (JsonObject) new JsonParser().parse(string);
                Set<String> keys = object.keySet();
                for (String key : keys) {
                    String fileName = object.get(key).getAsString();
                    String contentValue = Logger2.read(AppContextHolder.getContext(), fileName);
                    Logger2.log("OSS配置文件内容 key:" + key + " value:" + contentValue);
                    paramMap.put(key, contentValue);
                    if ("nds_event_filter".equals(key))  //特殊处理
                    {
                        // This key is also passed to AdmobManager, as a string primitive instead
                        // of the parsed element.
                        AdmobManager.instance().setEventFilter(new JsonPrimitive(contentValue));
                    }
                }
            } catch (Exception e) {
                Logger2.log("解析OSS配置文件出现异常");
            }
        }
    }
    
    /**
     * Returns false when parsing fails or all five attempts fail. Returns true when every file is
     * saved, or when there is no "ossUrlParam" and the old mapping has been removed. A missing
     * "paramValueMap" also leads to false, through the catch.
     */
    public boolean downloadOssFiles(Context context, JsonObject downloadJson) {
        //解析下载文件对应的URL参数
        if (downloadJson.has("ossUrlParam")) {
            try {
                JsonArray ossUrlWholeParams = downloadJson.getAsJsonArray("ossUrlParam");
                JsonObject ossUrlEncryption = downloadJson.getAsJsonObject("ossUrlEncryption");
                JsonElement element2 = downloadJson.get("remoteOssSecretKey");
                String remoteOssSecretKey = element2 == null ? null : element2.getAsString();
                
                //循环解析在线参数对应的key和URL
                Map<String, String> ossUrlParamMap = new HashMap<>();
                JsonObject paramValueMap = downloadJson.getAsJsonObject("paramValueMap");
                // Only listed keys that also have a value in paramValueMap are downloaded. That
                // value is the path appended to the base host.
                for (JsonElement ossUrlWholeParam : ossUrlWholeParams) {
                    String ossUrlKey = ossUrlWholeParam.getAsString();
                    if (paramValueMap.has(ossUrlKey)) {
                        ossUrlParamMap.put(ossUrlKey, paramValueMap.get(ossUrlKey).getAsString());
                    }
                }
                Logger2.log("【OSS】ossUrlParamMap = " + ossUrlParamMap.toString());
                
                //mapping 映射JsonObject
                JsonObject ossResultObject = new JsonObject();
                
                boolean bAllDown = false;
                int retryCount = 5;
                String currentUrl = "";
                // Each attempt walks all keys again, but files saved in an earlier attempt return
                // early in downloadAndSaveFile. A retry therefore downloads only the files still
                // missing.
                for (int index = 0; index < retryCount; ++index) {
                    // 生成一个请求任务的task id
                    String taskId = UUID.randomUUID().toString();
                    // 记录请求开始时间
                    long startT = System.currentTimeMillis();
                    try {
                        Set<String> ossUrlParamKeys = ossUrlParamMap.keySet();
                        for (String ossBusKey : ossUrlParamKeys) {
                            boolean isEncrypt = false;
                            if (ossUrlEncryption != null) {
                                JsonElement encryption = ossUrlEncryption.get(ossBusKey);
                                if (encryption != null) {
                                    isEncrypt = encryption.getAsBoolean();
                                }
                            }
                            //获取业务Key对应的具体URL路径
                            String downloadUrl = "https://config-files.example" + ossUrlParamMap.get(ossBusKey);
                            //进行URL加密签名
                            String localFileName = UrlSigner.sign(downloadUrl);
                            currentUrl = downloadUrl;
                            //判断当前文件是否下载过，下载失败返回false，结束本次执行。
                            boolean downFileSucc = downloadAndSaveFile(context, isEncrypt, remoteOssSecretKey, currentUrl, localFileName);
                            if (!downFileSucc) {
                                Logger2.log("【OSS】OSS文件下载失败" + currentUrl);
                                // Throwing skips the remaining keys in this attempt. Entries
                                // already added to ossResultObject stay, and re-adding them on a
                                // retry replaces them under the same key.
                                throw new RuntimeException("文件下载失败");
                            }
                            ossResultObject.add(ossBusKey, new JsonPrimitive(localFileName));
                        }
                        //执行到此处即认为osss成功
                        bAllDown = true;
                        //计算请求耗时
                        int delta = (int) (System.currentTimeMillis() - startT);
                        /* 记录请求结果 */
                        downloadStats.record(true, currentUrl, taskId, index + 1, delta);
                        break;
                        
                    } catch (Exception e) {
                        Logger2.log("【OSS】下载文件内容出现异常" + currentUrl);
                        //计算请求耗时
                        int delta = (int) (System.currentTimeMillis() - startT);
                        /* 记录请求结果 */
                        downloadStats.record(false, currentUrl, taskId, index + 1, delta);
                    }
                }
                // 判断是否全部下载成功
                if (!bAllDown) {
                    Logger2.log("【OSS】OSS文件整体下载失败");
                    throw new RuntimeException("文件下载失败");
                }
                //保存OSS业务key映射文件
                Logger2.saveFile(context, "RCFOSSConfigMapper", ossResultObject.toString());
                Logger2.log("【OSS】OSS文件 全部下载成功！");
            } catch (Exception e) {
                Logger2.log("【OSS】解析OSS配置出现异常");
                return false;
            }
        } else {
            //如果不存在ossUrlParam参数，清除本地配置
            if (Logger2.exists(context, "RCFOSSConfigMapper")) {
                Logger2.log("【OSS】OSS_LOCAL_FILE_NAME delete success:" + Logger2.deleteFile(context, "RCFOSSConfigMapper"));
            }
            Logger2.log("【OSS】没有找到ossUrlParam字段");
        }
        return true;
    }
}
