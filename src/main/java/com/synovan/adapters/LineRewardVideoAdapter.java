/*
 * Wraps a Line rewarded video placement, built on the five_corp SDK, for the mediation layer.
 * startRequestAd checks that the config holds "appId,pid" and initialises the SDK. When init
 * succeeds, loadVideo builds a FiveAdVideoReward whose load listener reports success or failure,
 * unless the request has already timed out or the activity is finishing. mSuccessLoaded is the
 * readiness flag that isLoaded and startShowAd depend on. The event listener is attached only
 * after a successful load and turns playback events into start, click, reward and close
 * notifications.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.five_corp.ad.FiveAdErrorCode;
import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdLoadListener;
import com.five_corp.ad.FiveAdVideoReward;
import com.five_corp.ad.FiveAdVideoRewardEventListener;

import config.AdConfig2;
import config.AdPlatConfig;
import helpers.FiveAdEventHelper;
import listener.StatsCallback;
import utils.LogUtil;

public class LineRewardVideoAdapter extends WebBaseAdapter {

    public static final int ADPLAT_ID = 141;
    private static final String TAG = "------Line Video ";


    public LineRewardVideoAdapter(Context context, AdConfig2 adzConfig, AdPlatConfig adPlatConfig, StatsCallback statsCallback) {
        super(context, adzConfig, adPlatConfig, statsCallback);

    }

    /**
     * Replaced on every loadVideo and set to null by onFinishClearCache.
     */
    public FiveAdVideoReward mFiveAdVideoReward;
    private String mPid;
    /**
     * True only between a successful load callback and the next failure, new request or cache
     * clear.
     */
    private boolean mSuccessLoaded;

        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {

        }

        @Override
        public boolean startRequestAd() {

            if (ctx == null || ((Activity) ctx).isFinishing()) {
                return false;
            }
            log(" 广告开始");
            String adIdStr = adPlatConfig.adIdVals;
            String[] adStr = adIdStr.split(",");
            if (adStr.length < 2) {
                log("参数配置错误");
                return false;
            }

            String appId = adStr[0];
            mPid = adStr[1];

            log("appid : " + appId);
            log(" pid : " + mPid);
            // Both parts must be non-empty; the pid is still stored in mPid before this check.
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(mPid)) {
                log("参数配置错误");
                return false;
            }
            // Cleared before init, so a previous load cannot make isLoaded true while this request
            // is pending.
            mSuccessLoaded = false;
            LineSdkManager.getInstance().initSDK(ctx, appId, new SdkCallbacks.SdkInitCallback() {
                @Override
                public void onInitSucceed(Object result) {
                    loadVideo();
                }

                @Override
                public void onInitFail(Object result) {
                    notifyRequestAdFail("sdk init fail");
                }
            });

            return true;
        }

        @Override
        public void startShowAd() {
            log(" startShowAd");
            if (ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // isLoaded needs both a reward object and a successful load; otherwise the
                    // show is skipped without any notification.
                    if (isLoaded()) {
                        mFiveAdVideoReward.showAd();
                    }
                }
            });
        }

        private void log(String msg) {
            LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
        }

        @Override
        public boolean isLoaded() {
            return mFiveAdVideoReward != null && mSuccessLoaded;
        }

        @Override
        public void onFinishClearCache() {
            log(" onFinishClearCache");
            // Clearing the flag and the reward makes isLoaded return false afterwards.
            mSuccessLoaded = false;
            fiveAdInterstitialEventListener = null;
            mFiveAdVideoReward = null;
        }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        // On timeout the adapter ends itself through the base class's finish().
        finish();
    }

    private void loadVideo() {
        log("loadVideo");
        // The constructor takes ctx cast to an Activity, so ctx must be one.
        mFiveAdVideoReward = new FiveAdVideoReward((Activity) ctx, mPid);
        mFiveAdVideoReward.setLoadListener(new FiveAdLoadListener() {
            @Override
            public void onFiveAdLoad(@NonNull FiveAdInterface fiveAdInterface) {
            // A result that arrives after a timeout or while the activity is finishing is ignored;
            // no notification fires and mSuccessLoaded keeps its value.
            if(isTimeOut){
                return;
            }
            if(ctx == null || ((Activity) ctx).isFinishing()){
                return;
            }

                mSuccessLoaded = true;
                log("onFiveAdLoad");
                // The event listener is attached only here, so a failed load never delivers
                // playback events to this adapter.
                mFiveAdVideoReward.setEventListener(fiveAdInterstitialEventListener);
                notifyRequestAdSuccess();
            }

            @Override
            public void onFiveAdLoadError(@NonNull FiveAdInterface fiveAdInterface, @NonNull FiveAdErrorCode fiveAdErrorCode) {
                if(isTimeOut){
                    return;
                }
                if(ctx == null || ((Activity) ctx).isFinishing()){
                    return;
                }

                mSuccessLoaded = false;
                log("onFiveAdLoadError: " + fiveAdErrorCode);
                // The SDK error code's text becomes the failure message.
                notifyRequestAdFail(fiveAdErrorCode.toString());

            }
        });
        // Loading is asynchronous; the result arrives only through the load listener above.
        mFiveAdVideoReward.loadAdAsync();
    }

        private FiveAdVideoRewardEventListener fiveAdInterstitialEventListener = new FiveAdVideoRewardEventListener() {
            @Override
            public void onFullScreenClose(@NonNull FiveAdVideoReward fiveAdVideoReward) {
                // Each event is first passed to FiveAdEventHelper, then logged, and mapped to a
                // notification where one applies.
                FiveAdEventHelper.onFullScreenClose(this, fiveAdVideoReward);
                log("onFullScreenClose");
                notifyCloseVideoAd();
            }

            @Override
            public void onFullScreenOpen(@NonNull FiveAdVideoReward fiveAdVideoReward) {
                FiveAdEventHelper.onFullScreenOpen(this, fiveAdVideoReward);
            }

            @Override
            public void onClick(@NonNull FiveAdVideoReward fiveAdVideoReward) {
                FiveAdEventHelper.onClick(this, fiveAdVideoReward);
                log("onClick");
                notifyClickAd();
            }

            @Override
            public void onImpression(@NonNull FiveAdVideoReward fiveAdVideoReward) {
                FiveAdEventHelper.onImpression(this, fiveAdVideoReward);
                log("onImpression");
                notifyVideoStarted();
            }

            @Override
            public void onPause(@NonNull FiveAdVideoReward fiveAdVideoReward) {
                FiveAdEventHelper.onPause(this, fiveAdVideoReward);
                log("onPause");
            }

            @Override
            public void onPlay(@NonNull FiveAdVideoReward fiveAdVideoReward) {
                FiveAdEventHelper.onPlay(this, fiveAdVideoReward);
                log("onPlay");
            }

            @Override
            public void onReward(@NonNull FiveAdVideoReward fiveAdVideoReward) {
                log("onReward");
                // Completion is notified before the reward.
                notifyVideoCompleted();
                notifyVideoRewarded("");
            }

            @Override
            public void onViewError(@NonNull FiveAdVideoReward fiveAdVideoReward, @NonNull FiveAdErrorCode fiveAdErrorCode) {
                log("onViewError");
                // The error code's value is sent with a fixed message, and the ad is then closed
                // so the caller stops waiting.
                notifyShowAdError(fiveAdErrorCode.value, "展示错误");
                notifyCloseVideoAd();
            }

            @Override
            public void onViewThrough(FiveAdVideoReward fiveAdVideoReward) {
                FiveAdEventHelper.onViewThrough(this, fiveAdVideoReward);
            }
        };


}
