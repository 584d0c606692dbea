/*
 * Wraps a Maticoo interstitial placement behind the mediation adapter interface. startRequestAd
 * reads an app key and pid from the config, initialises the SDK and loads on success. The SDK's
 * InterstitialAd is static and keyed by placement, so load, readiness, show and destroy all go
 * through mPid and one listener object. The listener's callbacks become load, show, click and
 * close notifications.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;

import com.maticoo.sdk.ad.interstitial.InterstitialAd;
import com.maticoo.sdk.ad.interstitial.InterstitialAdListener;
import com.maticoo.sdk.ad.utils.error.Error;

import config.AdPlatConfig;
import config.InterstitialAdzConfig;
import listener.AdLoadListener2;
import utils.LogUtil;

public class ZMaticooInterstitialAdapter extends BaseBidVideoAdapter {


    private static final String TAG = "------ZMaticoo Interstitial ";
    public static final int ADPLAT_ID = 258;
    /**
     * Cleared on every load, so that a display failure is reported at most once per load.
     */
    private boolean isReportShowError = false;

    public ZMaticooInterstitialAdapter(Context context, InterstitialAdzConfig adzConfig, AdPlatConfig adPlatConfig, AdLoadListener2 loadListener) {
        super(context, adzConfig, adPlatConfig, loadListener);
    }
        /**
         * Set by startRequestAd; every static InterstitialAd call uses it as the key.
         */
        private String mPid;

        @Override
        public boolean startRequestAd() {

            if (ctx == null || ((Activity) ctx).isFinishing()) {
                return false;
            }

            log("startRequestAd ");
            String adIdStr = adPlatConfig.adIdVals;
            String[] adStr = adIdStr.split(",");
            // adIdVals must split into at least "appkey,pid"; with fewer parts nothing is
            // requested.
            if (adStr.length < 2) {
                log("参数配置错误 ");
                return false;
            }
            String appkey = adStr[0];
            mPid = adStr[1];
            MaticooInitManager.getInstance().initSDK(ctx, appkey, new SdkCallbacks.SdkInitCallback() {
                @Override
                public void onInitSucceed(Object result) {
                    loadInter();
                }

                @Override
                public void onInitFail(Object result) {
                    notifyRequestAdFail("sdk init fail");
                }
            });

            // True only means the request has started; the result comes later through
            // mInterstitialAdListener or a failed init.
            return true;
        }

        private void loadInter() {
            // The listener is registered for mPid before loadAd, so the load callback reaches this
            // adapter.
            InterstitialAd.setAdListener(mPid,mInterstitialAdListener);
            InterstitialAd.loadAd(mPid);
            isReportShowError =false;
        }

    @Override
        public void startShowAd() {
            log("startShowAd");
            if (ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }

            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The show step is skipped without any notification when the SDK reports no
                    // ready ad for mPid.
                    if (isLoaded()) {
                        InterstitialAd.showAd(mPid);
                    }

                }
            });
        }

        @Override
        public boolean isLoaded() {
            return InterstitialAd.isReady(mPid);
        }

        @Override
        public void onFinishClearCache() {
            log("onFinishClearCache");
            // Destroys the SDK's ad for mPid and drops this adapter's listener reference.
            InterstitialAd.destroy(mPid);
            mInterstitialAdListener = null;

        }

        private void log(String msg) {
            LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
        }

        private InterstitialAdListener mInterstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onAdLoadSuccess(String s) {
                log("onAdLoadSuccess ");
                notifyRequestAdSuccess();
            }

            @Override
            public void onAdLoadFailed(String s, Error error) {
                String errDetail = "";
                if (error != null) {
                    // A null error still reports the failure, with an empty detail string.
                    errDetail = "errcode: " + error.getCode() + " errMsg: " + error.getMessage();
                }
                log("onAdLoadFailed " + errDetail);
                notifyRequestAdFail(errDetail);
            }

            @Override
            public void onAdDisplayed(String s) {
                log("onAdDisplayed ");
                notifyShowAd();
            }

            @Override
            public void onAdDisplayFailed(String s, Error error) {
                String errDetail = "";
                if (error != null) {
                    errDetail = "errcode: " + error.getCode() + " errMsg: " + error.getMessage();
                }
                log("onAdDisplayFailed " + errDetail);
                // Report a display failure only once per load
                if (isReportShowError) {
                    return;
                }

                isReportShowError = true;
                // The failure is followed by a close notification, so the caller treats the ad as
                // finished.
                notifyShowAdError(0, errDetail);
                notifyCloseAd();

            }

            @Override
            public void onAdClicked(String s) {
                log("onAdClicked ");
                notifyClickAd();
            }

            @Override
            public void onAdClosed(String s) {
                log("onAdClosed ");
                notifyCloseAd();
            }
        };

}
