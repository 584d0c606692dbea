/*
 * Wraps the Maticoo rewarded-video SDK, which is addressed entirely by the placement id mPid.
 * startRequestAd reads "appId,pid" from adIdVals and hands initialization to MaticooInitManager.
 * Loading starts only inside the init-success callback, so a true return means the request has
 * merely begun. SDK events reach mRewardedVideoListener, which turns them into base-class
 * notifications. isReportShowError limits show-failure reports to one per load. Readiness is never
 * cached locally: isLoaded asks the SDK each time.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.maticoo.sdk.ad.utils.error.Error;
import com.maticoo.sdk.ad.video.RewardedVideoAd;
import com.maticoo.sdk.ad.video.RewardedVideoListener;

public class MaticooRewardedVideoAdapter extends RewardedVideoAdapterBase {

    public final static int ADPLAT_ID = 258;
    private static final String TAG = "------ZMaticoo Video ";
    private String mPid;
    /**
     * Reset by loadVideo and set by the first show failure, so later failures for the same load
     * are dropped.
     */
    private boolean isReportShowError = false;

    public MaticooRewardedVideoAdapter(Context context, AdConfigs.AdConfig2 adzConfig, AdConfigs.AdPlatConfig platConfig, AdListeners.StatsCallback statsCallback) {
        super(context, adzConfig, platConfig, statsCallback);
    }

    @Override
    public boolean isLoaded() {
        // Before the first startRequestAd, mPid is still null and this queries the SDK with it.
        return RewardedVideoAd.isReady(mPid);
    }

    private void loadVideo() {
        log("loadVideo ");
        // The listener is registered before loadAd so that the load result for this placement is
        // delivered to it.
        RewardedVideoAd.setAdListener(mPid, mRewardedVideoListener);
        RewardedVideoAd.loadAd(mPid);
        // Cleared once a new load starts, so a show failure for the newly loaded ad can be
        // reported again.
        isReportShowError = false;
    }
    private void log(String msg) {
        String log = adPlatConfig.platId + TAG;
        AdUtils.LogUtil.LogDByDebug(log + msg);
    }

    @Override
    public boolean startRequestAd() {
        // Refuses to request when there is no context or the activity is finishing; the context is
        // used as an Activity elsewhere.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        log("startRequestAd ");
        String adIds[] = adPlatConfig.adIdVals.split(",");
        // A value without a comma, such as "A", yields one element and is rejected as a
        // configuration error.
        if (adIds.length < 2) {
            log("参数配置错误 ");
            return false;
        }
        String appId = adIds[0];
        mPid = adIds[1];
        // The result arrives asynchronously: a successful init calls loadVideo, and the outcome of
        // the load comes only through the listener.
        MaticooInitManager.getInstance().initSDK(ctx, appId, new SdkCallbacks.SdkInitCallback() {
            @Override
            public void onInitSucceed(Object o) {
                loadVideo();
            }

            @Override
            public void onInitFail(Object o) {
                notifyRequestAdFail("sdk init fail");
            }
        });
        return true;
    }

    @Override
    public void startShowAd() {
        log("startShowAd");
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //展示视频
                    if (isLoaded()){
                        RewardedVideoAd.showAd(mPid);
                    }

                }
            });
        }
    }


    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
    }

    @Override
    public void onFinishClearCache() {
        //销毁
        log("onFinishClearCache");
        // The SDK's ad for this placement is destroyed before the listener reference is dropped.
        RewardedVideoAd.destroy(mPid);
        if (mRewardedVideoListener != null) {
            mRewardedVideoListener = null;
        }
    }


    private RewardedVideoListener mRewardedVideoListener = new RewardedVideoListener() {
        @Override
        public void onRewardedVideoAdLoadSuccess(String placementId) {
            log("onRewardedVideoAdLoadSuccess ");
            notifyRequestAdSuccess();
        }

        @Override
        public void onRewardedVideoAdLoadFailed(String placementId,Error error) {
            // With a null error the failure is reported with an empty message; code 3 and message
            // "x" give "errcode: 3 errMsg: x".
            String errMsg = "";
            if (error != null){
                errMsg = "errcode: " + error.getCode() + " errMsg: " + error.getMessage();
            }
            log("onRewardedVideoAdLoadFailed " + errMsg);
            notifyRequestAdFail(errMsg);
        }

        @Override
        public void onRewardedVideoAdShowFailed(String placementId, Error error) {
            log("onRewardedVideoAdShowFailed ");
            // Only the first show failure since the last loadVideo reaches notifyShowAdError.
            if (isReportShowError){
                return;
            }
            isReportShowError = true;
            notifyShowAdError(error.getCode(),error.getMessage());
        }

        @Override
        public void onRewardedVideoAdClicked(String placementId) {
            log("onRewardedVideoAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onRewardedVideoAdRewarded(String placementId) {
            log("onRewardedVideoAdRewarded ");
            // Reward and completion are both sent from the SDK's rewarded callback, reward first;
            // the SDK's own completed callback does nothing.
            notifyVideoRewarded("");
            notifyVideoCompleted();
        }

        @Override
        public void onRewardedVideoAdStarted(String placementId) {
            log("onRewardedVideoAdStarted ");
            notifyVideoStarted();
        }

        @Override
        public void onRewardedVideoAdShowed(String s) {

        }

        @Override
        public void onRewardedVideoAdClosed(String placementId) {
            log("onRewardedVideoAdClosed ");
            //延时触发关闭回调
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyCloseVideoAd();
                }
            },150);

        }

        @Override
        public void onRewardedVideoAdCompleted(String s) {

        }
    };
}
