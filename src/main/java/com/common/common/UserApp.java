/*
 * When created, it stores itself for the static getters and starts StatisticsReporter with a
 * Volley request queue and a single named flush thread. It then counts started Activities through
 * lifecycle callbacks. When the count drops to zero on a stop that is not a configuration change,
 * it tells the reporter that the app has gone to the background.
 */
package com.common.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.toolbox.Volley;
import com.common.common.statistic2.StatisticsReporter;
import com.common.common.utils.NamedThreadFactory;
import com.common.common.utils.SharedPreferencesUtil;

import java.util.concurrent.Executors;

/**
 * The app's Application, declared in the manifest. It starts the event statistics and tells them
 * when the app goes to the background.
 */
public class UserApp extends Application {

    private static UserApp curApp;

    /**
     * Counts Activities between onStart and onStop. Only the lifecycle callbacks change it, and
     * Android runs those on the main thread.
     */
    private int startedActivities = 0;

    public static UserApp curApp() {
        return curApp;
    }

    public static void LogD(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first, so AppContext and AppInfo can reach the Application before the reporter
        // starts.
        curApp = this;
        StatisticsReporter.init(this, Volley.newRequestQueue(this),
                Executors.newSingleThreadExecutor(new NamedThreadFactory("Statistics2Flush")));
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                // isChangingConfigurations rules out a stop caused by rotation, after which the
                // recreated Activity starts again. For example, a single Activity stopping on Home
                // takes the count from 1 to 0 and reports the background, but rotating it does
                // not.
                if (startedActivities == 0 && !activity.isChangingConfigurations()) {
                    StatisticsReporter.getInstance().onAppBackground();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Boolean preferences go through SharedPreferencesUtil's shared instance; the Application only
     * forwards the key and the default.
     */
    public boolean getSharePrefParamBooleanValue(String key, boolean defValue) {
        return SharedPreferencesUtil.getInstance().getBoolean(key, defValue);
    }

    public void setSharePrefParamBooleanValue(String key, boolean value) {
        SharedPreferencesUtil.getInstance().setBoolean(key, value);
    }
}
