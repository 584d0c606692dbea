/*
 * Loads the offline API ad configuration once, on a scheduled background thread, and tells waiting
 * InitListeners whether it succeeded. initSDK answers at once when the config is already present,
 * queues the listener when a load is running, and otherwise starts a load. That load builds
 * RequestUtil, prepares the zipped config files, then parses AdsCfg.json with Gson into the static
 * mApiConfig. Last, it notifies every queued listener and takes each off the queue.
 */
package ad.api;

import android.content.Context;

import com.common.common.utils.ThreadPools;

import com.common.common.UserApp;
import com.google.gson.Gson;
import com.self.api.config.bean.ConfigRootBean;

import ad.api.files.ApiConfigFiles;
import ad.api.files.DownLoaderUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ad.api.util.LogHelper;
import ad.api.util.RequestUtil;

public class AdsApiManager {

    private static final String KEY_API_FIRST_LOAD = "key_api_first_load";
    private static final String TAG = "API DobestAdsManager";
    public RequestUtil requestUtil;
    public DownLoaderUtil mDownLoaderUtil;
    public ScheduledExecutorService service = ThreadPools.newScheduledExecutor("ad-app46-apiAds");

    private static volatile AdsApiManager instance;
    private boolean mCanShowNoNetAd = false;
    private boolean isLoadLocalConfig = false;
    public List<InitListener> listenerList = new CopyOnWriteArrayList<>();

    /**
     * The singleton is created lazily, and it is checked again inside the lock so that racing
     * first callers share one instance.
     */
    public static AdsApiManager getInstance() {
        if (instance == null) {
            synchronized (AdsApiManager.class) {
                if (instance == null) {
                    instance = new AdsApiManager();
                }
            }
        }
        return instance;
    }

    private void initRequestUtil(Context context) {
        requestUtil = new RequestUtil();
        requestUtil.initParams(context);
    }

    private void initAdsApiConfigZip(Context context) {

        ApiConfigFiles.initZipAdsApiConfig(context);
    }

    private static ConfigRootBean mApiConfig;
    private static String AdsCfgFileName = "AdsCfg.json";

    private synchronized void initConfig(Context context) {
        mApiConfig = readApiConfig(context, AdsCfgFileName);
        if (mApiConfig != null) {
            // Both branches clear the in-progress flag. After a failure mApiConfig stays null, so
            // a later initSDK starts a new load.
            isLoadLocalConfig = false;
            for (InitListener listener1 : listenerList) {
                listenerList.remove(listener1);
                if (listener1 != null) {
                    listener1.onOfflineInitSucceed();
                }
            }
        } else {
            isLoadLocalConfig = false;
            for (InitListener listener1 : listenerList) {
                listenerList.remove(listener1);
                if (listener1 != null) {
                    listener1.onOfflineInitFailed();
                }
            }
        }
        // Each listener leaves the queue as it is told, so one queued by a new load that a
        // callback starts stays for that load.
    }

    private ConfigRootBean readApiConfig(Context context, String configFileName) {
        ConfigRootBean configRootBean = null;
        try {
            String result = ApiConfigFiles.readApiConfigFile(context, configFileName);
            // Any read or parse exception is logged and leaves the result null, which initConfig
            // treats as failure.
            configRootBean = new Gson().fromJson(result, ConfigRootBean.class);
        } catch (Exception e) {
            LogHelper.LogD(TAG,"readApiConfig e : " + e.getMessage());
        }
        return configRootBean;
    }

    public boolean canShowNoNetAd() {
        return mCanShowNoNetAd;
    }

    public interface InitListener {
        void onOfflineInitSucceed();

        void onOfflineInitFailed();
    }

    /**
     * The context is unused. This returns null until a load succeeds.
     */
    public ConfigRootBean getConfig(Context context) {
        return mApiConfig;
    }


    public synchronized void initSDK(Context ctx, InitListener initListener) {
        if (mApiConfig != null) {
            if (initListener != null) {
                initListener.onOfflineInitSucceed();
            }
            return;
        }
        // isLoadLocalConfig marks a load in progress. A second caller during the load only queues
        // its listener and returns.
        if (!isLoadLocalConfig) {
            isLoadLocalConfig = true;
        } else {
            if (initListener != null) {
                listenerList.add(initListener);
            }
            return ;
        }

        if (initListener != null) {
            listenerList.add(initListener);
        }
        // The preference defaults to true when it is unset, so only a first launch sees true.
        boolean isFirstInit = UserApp.curApp().getSharePrefParamBooleanValue(KEY_API_FIRST_LOAD, true);
        LogHelper.LogD(TAG, "initSDK firstload : " + isFirstInit);

        // The very first launch loads the config with a 10 second delay.
        int delayTime = 0;
        if (isFirstInit) {
            delayTime = 10;
            // The flag is cleared before the delayed load runs, so later calls never wait, even if
            // this first load never completes.
            UserApp.curApp().setSharePrefParamBooleanValue(KEY_API_FIRST_LOAD, false);
        }
        service.schedule(new Runnable() {
            @Override
            public void run() {
                // These three steps run in this order on the executor thread, and initConfig
                // notifies the queued listeners last.
                initRequestUtil(ctx);
                initAdsApiConfigZip(ctx);
                initConfig(ctx);
            }
        }, delayTime, TimeUnit.SECONDS);
    }


}
