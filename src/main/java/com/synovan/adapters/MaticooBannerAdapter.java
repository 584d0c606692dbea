/*
 * Wraps a Maticoo BannerAd as a waterfall banner adapter. startRequestAd reads the app key and
 * placement id from adIdVals and, once the SDK manager reports init, lodeBanner creates a BannerAd
 * with auto-refresh turned off and attaches the shared listener. onBannerAdReady stores the
 * delivered view in bannerView, and startShowAd later adds that view to the container on the UI
 * thread. The other callbacks map to fail, show, show-error and click notifications.
 * onFinishClearCache removes and destroys the BannerAd and drops the stored view.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.maticoo.sdk.ad.banner.BannerAd;
import com.maticoo.sdk.ad.banner.BannerAdListener;
import com.maticoo.sdk.ad.banner.BannerAdOptions;
import com.maticoo.sdk.ad.utils.error.Error;

import config.AdPlatConfig;
import config.AdzConfig;
import crash.CrashReporter;
import listener.AdEventListener;
import utils.LogUtil;

/**
 * banner付费广告适配器
 */
public class MaticooBannerAdapter extends BannerAdapterBase {
    public static final int ADPLAT_ID = 258;
    private static final String TAG = "------" + "ZMaticoo Banner ";

    //横幅对象
    private BannerAd mBannerAd;
    /**
     * Set only by onBannerAdReady with a non-null view; startShowAd shows nothing while it is
     * null.
     */
    private View bannerView;
    /**
     * Latch that limits onBannerAdShowFailed to a single notification; this class never resets it.
     */
    private boolean isReportShowError = false;

    /**
     * 构造函数
     *
     * @param rootView       rootview
     * @param ctx            activity context
     * @param adzConfig      广告位的所有配置参数
     * @param adPlatConfig   平台商配置参数
     * @param adEventListener 广告回调监听
     */
    public MaticooBannerAdapter(ViewGroup rootView, Context ctx, AdzConfig adzConfig, AdPlatConfig adPlatConfig, AdEventListener adEventListener) {
        super(rootView, ctx, adzConfig, adPlatConfig, adEventListener);
    }

    //Maticoo广告日志打印
    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

    /**
     * 广告激活后的清理
     */
    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache ");
        // The BannerAd is removed and destroyed only when rootView is also present, while
        // bannerView is dropped in either case.
        if (mBannerAd != null) {
            if (rootView != null) {
                rootView.removeView(mBannerAd);
                mBannerAd.destroy();
                mBannerAd = null;
            }
        }

        if (bannerView != null) {
            bannerView = null;
        }
    }


    @Override
    public boolean startRequestAd() {
        //判断存不存ctx，不存在则不需要初始化和请求广告，直接返回
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            // ctx must be an Activity, since it is cast for isFinishing and passed on to the SDK.
            return false;
        }

        log("startRequestAd ");
        // adIdVals must hold the app key and then the placement id, comma-separated; with fewer
        // than two entries nothing is requested.
        String[] split = adPlatConfig.adIdVals.split(",");
        if (split.length < 2) {
            log("参数配置错误 ");
            return false;
        }

        String appkey = split[0];
        String pid = split[1];

        //判断初始化状态，确保sdk是否已经初始化成功，如果没有，重新初始化，初始化成功后需要重新调用请求函数，如果已经初始化则不会重新初始化，继续执行下面流程
        if (!MaticooSdkManager.getInstance().isInit()) {
            // This only starts initialisation with no callback and returns false, so a later call
            // to startRequestAd is needed to load.
            MaticooSdkManager.getInstance().initSDK(ctx, appkey, null);
            return false;
        }

        lodeBanner(pid);

        // true means the load was started; fill or failure arrives through mBannerAdListener.
        return true;
    }

    /**
     * 加载bannder广告
     */
    private void lodeBanner(String pid) {
        // 创建横幅广告
        BannerAdOptions options = new BannerAdOptions.Builder(pid)
                .setAutoRefresh(false)
                .build();

        // A new BannerAd replaces the field on each request, and the listener is attached before
        // loadAd so that load callbacks reach it.
        mBannerAd = new BannerAd(ctx, options);
        mBannerAd.setAdListener(mBannerAdListener);
        mBannerAd.loadAd();
    }

    /**
     * 广告显示之前必须把view添加到viewgroup中
     */
    private void showBannerView(View bannerView) {
        // The view is detached from any earlier parent first, because an Android View can have
        // only one parent.
        try {
            if (bannerView.getParent() != null) {
                ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            }
            addAdView(bannerView);
        } catch (Exception e) {
            log("showBannerView Exception " + e.getMessage());
            // Exceptions are logged and sent to CrashReporter rather than thrown, so a failed add
            // leaves the ad unshown without a notifyShowAdError.
            CrashReporter.reportThrowable(new Throwable("show zmaticoo banner error " + e.toString()));
        }
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        //判断ctx不存在就不用展示广告，直接返回
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        //展示广告，需要在ui线程中更新ui
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //展示广告
                if (bannerView != null) {
                    // Only a view delivered by onBannerAdReady is shown; before that the posted
                    // task does nothing.
                    showBannerView(bannerView);
                }
            }
        });
    }


    /****************************************************************************************************
     ****************************************** 横幅广告回调 ***********************************************
     ****************************************************************************************************/

    private BannerAdListener mBannerAdListener = new BannerAdListener() {

        // A ready callback with a null view counts as a load failure.
        @Override
        public void onBannerAdReady(String ritId, View view) {
            if (view != null) {
                log("onBannerAdReady ");
                bannerView = view;

                //请求成功，回调接口
                notifyRequestAdSuccess();
            } else {
                log("onBannerAdFailed ");
                //请求失败，回调接口
                notifyRequestAdFail("view is null");
            }
        }

        @Override
        public void onBannerAdFailed(String ritId, Error error) {
            // The error details only go to the log; notifyRequestAdFail always gets an empty
            // message from this callback.
            String logStr = "";
            if (error != null) {
                logStr += ("errcode: " + error.getCode() + " errMsg: " + error.getMessage());
            }
            log("onBannerAdFailed " + logStr);

            //请求失败，回调接口
            notifyRequestAdFail("");
        }

        @Override
        public void onBannerAdShow(String ritId) {
            log("onBannerAdShow ");
            //展示广告
            notifyShowAd();
        }

        @Override
        public void onBannerAdShowFailed(String ritId, Error error) {
            log("onBannerAdShowFailed: " + error.getCode() + ", message: " + error.getMessage());
            //展示失败只回调一次
            if (isReportShowError) {
                return;
            }
            isReportShowError = true;
            //展示失败，回调接口
            notifyShowAdError(error.getCode(), error.getMessage());
        }

        @Override
        public void onBannerAdClicked(String ritId) {
            log("onBannerAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onBannerAdClosed(String ritId) {
            log("onBannerAdClosed: " + ritId);
        }
    };
}
