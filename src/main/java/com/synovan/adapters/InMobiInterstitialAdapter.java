/*
 * Loads and shows an InMobi interstitial through the video adapter base class. startRequestAd
 * reads an account id and a numeric placement id from the config and starts the SDK. Once the SDK
 * reports success, it builds the interstitial on the UI thread, wires it to the shared adListener,
 * and loads it. The listener turns SDK events into the base class's notify calls. isShow is set
 * when the ad appears and cleared on dismissal or when the user leaves the app, so startShowAd
 * will not show the ad twice.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.Map;

import configs.AdConfig2;
import configs.AdPlatConfig;
import listeners.StatsCallback;
import utils.LogUtil;

public class InMobiInterstitialAdapter extends VideoAdapterBase {
    public static final int ADPLAT_ID = 106; //平台id
    private boolean isShow = false; //是否展示广告了
    /**
     * Created only after SDK init succeeds, so isLoaded stays false until that callback has run.
     */
    private InMobiInterstitial mVideoAd = null;
    /**
     * Parsed with Long.parseLong, so a non-numeric second config value throws
     * NumberFormatException out of startRequestAd.
     */
    private Long mPid;//广告位id

    public InMobiInterstitialAdapter(Context ctx, AdConfig2 adzConfig, AdPlatConfig adPlatConfig, StatsCallback statsCallback) {
        super(ctx, adzConfig, adPlatConfig, statsCallback);
    }

    @Override
    public boolean isLoaded() {
        // Readiness comes from the SDK object, so this is false both before the interstitial
        // exists and while it is still loading.
        return mVideoAd != null && mVideoAd.isReady();
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Inmobi Video " + msg);
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        if (adListener != null) {
            adListener = null;
        }
        if (mVideoAd != null) {
            mVideoAd = null;
        }
    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        finish();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public boolean startRequestAd() {
        // Reset so this new request can be shown even if the previous ad never reported a
        // dismissal.
        isShow = false;
        log("广告开始");
        // The config is expected as "accountId,placementId". For example, "abc,1234" gives
        // accountId "abc" and mPid 1234. With fewer than two parts the request fails
        // synchronously.
        final String[] idVals = adPlatConfig.adIdVals.split(",");
        if (idVals.length < 2) return false;
        String accountId = idVals[0];
        mPid = Long.parseLong(idVals[1]);
        log("pid : " + mPid);

        // Returns true as soon as init is started; the load result arrives later through
        // adListener.
        InMobiSdkManager.getInstance().initSDK(ctx, accountId, new AdSdkManager.SdkInitCallback() {
            @Override
            public void onInitSucceed(Object o) {
                log("start request");
                ((Activity) ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mVideoAd = new InMobiInterstitial(ctx, mPid, adListener);
                        mVideoAd.load();
                    }
                });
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
        log(" startShowAd");
        // Checked before the Activity cast is used to post work.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        // Set by onAdDisplayed, this stops a second show while the ad is still on screen.
        if (isShow) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Readiness is checked again on the UI thread because the state can change between
                // posting and running.
                if (isLoaded()) {
                    mVideoAd.show();
                }
            }
        });

    }


    /**
     * A field initializer, so it exists before any request. The same listener instance is shared
     * by every interstitial this adapter creates.
     */
    private InterstitialAdEventListener adListener = new InterstitialAdEventListener() {
        @Override
        public void onAdLoadSucceeded(@NonNull InMobiInterstitial inMobiInterstitial, @NonNull AdMetaInfo adMetaInfo) {
            // Results that arrive after a timeout, or once the Activity is finishing, are dropped,
            // so no success is reported late.
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            log("onAdLoadSucceeded");
            String creativeId = adMetaInfo.getCreativeID();
            log("creativeId:" + creativeId);
            // Stored before success is reported, so the creative id is already set when listeners
            // react.
            setCreativeId(creativeId);
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            log("onAdLoadFailed");
            notifyRequestAdFail(inMobiAdRequestStatus.getMessage());
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
            log(" onAdDisplayFailed ");
            // The SDK callback gives no details, so error code 0 and an empty message are
            // reported.
            notifyShowAdError(0,"");
        }

        @Override
        public void onAdDisplayed(@NonNull InMobiInterstitial inMobiInterstitial, @NonNull AdMetaInfo adMetaInfo) {
            isShow = true;
            log("onAdDisplayed");
            notifyVideoStarted();

        }

        @Override
        public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
            log("onAdWillDisplay");
        }

        @Override
        public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
            // Clearing the flag lets startShowAd show again.
            isShow = false;
            log("onAdDismissed");
            notifyCloseVideoAd();
        }

        @Override
        public void onAdClicked(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
            log("onAdClickeds");
            notifyClickAd();
        }

        /**
         * Indicates that the user has completed the action to be incentivised.
         */
        @Override
        public void onRewardsUnlocked(InMobiInterstitial inMobiInterstitial,Map<Object, Object> rewards) {
            log("onRewardsUnlocked");
            // Completion is reported before the reward, and the reward name is empty.
            notifyVideoCompleted();
            notifyVideoRewarded("");
        }

        @Override
        public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
            // Clears the shown flag without notifying a close.
            isShow = false;
            log("onUserLeftApplication");
        }

    };
}
