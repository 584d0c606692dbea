/*
 * Loads an AdMob rewarded ad for one mediation slot, shows it and reports its paid events as
 * revenue. startRequestAd resets per-request state and initializes through AdSdkManager, then
 * loads on the UI thread with mRewardedAdLoadCallback. onAdLoaded stores the RewardedAd and
 * compares its mediation adapter class name with AdmobManager.ADMOB_ADAPTER_NAME. That comparison
 * separates ads served by AdMob itself from ads served by another network, and it picks the
 * reporting path and whether the ad expires. onAdLoaded also attaches the paid-event and
 * full-screen callbacks, and startShowAd shows the stored ad. isLoaded combines the loaded flag,
 * which is cleared once content is shown, with a one-hour age limit.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.adv.core.AdsManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdmobRewardedVideoAdapter extends RewardedVideoAdapterBase {

    public final static int ADPLAT_ID = 108;//Admob 平台id
    /**
     * Assigned only in onAdLoaded and cleared in onFinishClearCache; startShowAd does nothing
     * while it is null.
     */
    private RewardedAd mVideoAd = null;

    private boolean loaded = false;
    /**
     * Load time in seconds since the epoch; 0 means no age limit applies, which onAdLoaded uses
     * for ads from other networks.
     */
    private long mVideoLoadedTime = 0;
    /**
     * Age limit in seconds, compared against the seconds-based mVideoLoadedTime.
     */
    private static long ONE_HOUR_TIME = 3600L;
    /**
     * Mediation adapter class name of the last loaded ad; it picks the reporting branch in the
     * paid-event listener.
     */
    private String mVideoLoadName = "";
    private String mPid;

    /**
     * Reset at each request so that only the first click on an ad is notified.
     */
    private boolean isClick = false;
    /**
     * Price of the last accepted paid event in whole currency units, reset to 0 at each request;
     * getSDKPrice exposes it.
     */
    private double ecpm;
    private RewardItem item;

    public AdmobRewardedVideoAdapter(Context context, AdConfigs.AdConfig2 adzConfig, AdConfigs.AdPlatConfig platConfig, AdListeners.StatsCallback statsCallback) {
        super(context, adzConfig, platConfig, statsCallback);
    }

    private AdRequest getRequest() {
        return AdmobManager.getInstance().getRequestWithBundle(ctx, null,adzConfig, mPid);
    }

    private void log(String msg) {
    }

    /**
     * Example: loaded at 1000 s and checked at 4601 s gives a duration of 3601 > 3600, so false;
     * at 4600 s it gives 3600, not greater, so true. A zero load time always passes.
     */
    private boolean isReadyShow() {
        long curTime = System.currentTimeMillis() / 1000;
        long duration = curTime - mVideoLoadedTime;
        AdUtils.LogUtil.LogE("isLoaded time : " + duration);
        if (mVideoLoadedTime != 0 && duration > ONE_HOUR_TIME) {
            //广告已经长达1小时没有使用
            AdUtils.LogUtil.LogE("isLoaded over time  ");
            return false;
        }
        return true;
    }

    @Override
    public int getMediationType() {
        return 1;
    }

    @Override
    public double getSDKPrice() {
        // Reports 0 unless reqOpzRule is 777 or 168, in which case the last accepted paid-event
        // value is returned.
        return needReturnRealPrice() ? ecpm : 0;
    }


    @Override
    public boolean isLoaded() {
        // Needs an unshown load and an age within the hour; both are required.
        return loaded && isReadyShow();
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }

    @Override
    public boolean isCanReportWFUserValueGroup() {
        return false;
    }

    private boolean needReturnRealPrice() {
        // (reqOpzRule == 777 || reqOpzRule == 168) 返回真实价格
        int reqOpzRule = adzConfig.reqOpzRule;
        return reqOpzRule == 777 || reqOpzRule == 168;
    }


    @Override
    public boolean startRequestAd() {
        log("广告开始");
        // Only the first comma-separated entry is used. An empty adIdVals still splits into one
        // empty element, which the isEmpty check below rejects.
        String adIds[] = adPlatConfig.adIdVals.split(",");
        if (adIds.length < 1) {
            return false;
        }
        // State is reset before validation, so even a refused request clears the previous load and
        // click flags and the price.
        loaded = false;
        isClick = false;
        mPid = adIds[0];
        ecpm = 0;
        log("pid : " + mPid);
        if (TextUtils.isEmpty(mPid)) {
            return false;
        }

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        // true is returned as soon as init is requested; the load itself runs later on the UI
        // thread, and its outcome arrives through mRewardedAdLoadCallback.
        AdSdkManager.getInstance().initSDK(ctx, "", new SdkCallbacks.SdkInitCallback() {
            @Override
            public void onInitSucceed(Object o) {
                ((Activity)ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        log("loadVideo");
                        // Checked again because the activity can finish between the request and
                        // the init callback.
                        if (ctx == null || ((Activity) ctx).isFinishing()) {
                            return;
                        }
                        RewardedAd.load(ctx, mPid, getRequest(), mRewardedAdLoadCallback);
                        // Request time and the union request are recorded only after the load call
                        // is made.
                        setRotaRequestTime();
                        reportUnionRequest();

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
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            log("startShowAd");
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //展示视频
                    if (mVideoAd != null) {
                        // Each earned reward sends the rewarded notification and then the
                        // completed one.
                        mVideoAd.show((Activity) ctx, new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                log("onUserEarnedReward:" + rewardItem.getType() + rewardItem.getAmount());
                                notifyVideoRewarded("");
                                notifyVideoCompleted();
                            }
                        });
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
        log("onFinishClearCache");
        //销毁
        if (mVideoAd != null) {
            mVideoAd = null;
        }

        if (mRewardedAdLoadCallback != null) {
            mRewardedAdLoadCallback = null;
        }
    }

    @Override
    public void requestTimeOut() {
        log("requestTimeOut");
        // A timed-out request is handed to the base class's finish().
        finish();
    }

    private RewardedAdLoadCallback mRewardedAdLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            // On failure the request is always reported, unlike on success, where only ads served
            // by AdMob itself report it.
            loaded = false;
            //广告请求失败,上报请求
            reportRequestAd();
            log("RewardedVideoAdFailedToLoad = " + loadAdError.getCode());
            notifyRequestAdFail("RewardedVideoAdFailedToLoad = " + loadAdError.getCode());

            AdUtils.ErrorReporter.getInstance().reportErrorMsg(new AdUtils.ErrorReporter.ErrorInfo(loadAdError.getCode(), loadAdError.getMessage()));
        }

        @Override
        public void onAdLoaded(RewardedAd rewardedAd) {
            log("RewardedVideoLoaded");
            loaded = true;
            mVideoAd = rewardedAd;
            // Without response info, the adapter name and creative id keep their earlier values.
            if (mVideoAd.getResponseInfo() != null) {
                mVideoLoadName = mVideoAd.getResponseInfo().getMediationAdapterClassName();
                String creativeId = mVideoAd.getResponseInfo().getResponseId();
                log("creativeId:" + creativeId);
                setCreativeId(creativeId);
            }
            log(" Loaded name : " + mVideoLoadName);
            // For another network's ad, data reporting is disabled and the load time is zeroed so
            // the one-hour expiry never applies. An AdMob ad is timestamped and its request
            // reported.
            if (!TextUtils.equals(mVideoLoadName, AdmobManager.ADMOB_ADAPTER_NAME)) {
                canReportData = false;
                mVideoLoadedTime = 0;
            } else {
                canReportData = true;
                mVideoLoadedTime = System.currentTimeMillis() / 1000;
                reportRequestAd();
            }
            notifyRequestAdSuccess();
            AdUtils.ErrorReporter.getInstance().reportAdSuccess();

            mVideoAd.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    AdUtils.LogUtil.LogE(" onPaidEvent mVideoAd adValue.getValueMicros() : " + adValue.getValueMicros());
                    // Micros are converted to currency units: 1,500,000 micros gives 1.5.
                    double priceVal = adValue.getValueMicros() / 1000000d;
                    AdUtils.AdRevenueReporter.AdRevenueData adRevenueData = new AdUtils.AdRevenueReporter.AdRevenueData(priceVal, adPlatConfig.platId, adzConfig.adzCode, mVideoLoadName, 0);
                    adRevenueData.setPrecisionType(adValue.getPrecisionType());
                    adRevenueData.setRotaMessage(adzConfig.setId, adzConfig.flowGroupId, adzConfig.rotaId);
                    if (TextUtils.equals(mVideoLoadName, AdmobManager.ADMOB_ADAPTER_NAME)) {
                        adRevenueData.setCreativeId(creativeId);
                    }
                    // The price filter runs first; if it refuses the event, or the value is zero
                    // or negative, nothing is stored or reported.
                    if (!AdUtils.AdRevenueReporter.getInstance().canReportAdmobPurchase(adRevenueData,adzConfig.priceFilterMap)) {
                        return;
                    }
                    if (adValue.getValueMicros() <= 0) {
                        return;
                    }

                    ecpm = priceVal;
                    // The user value group price is saved only when this adapter is not bidding.
                    if (!isBidding()) {
                        saveUserValueGroupPrice(priceVal);
                    }

                    AdsManager.getInstance().ecpmCallBack(adzConfig.adzType, adValue.getValueMicros() / 1000000d);
                    String priceValue = PriceFormats.PriceFormatter.formatPrice(adValue.getValueMicros());
                    // An ad served by AdMob itself reports its price directly. For another
                    // network's ad, the price goes to a pending show id for this slot if one
                    // exists, and is otherwise saved under adzId.
                    if (TextUtils.equals(mVideoLoadName, AdmobManager.ADMOB_ADAPTER_NAME)) {
                        reportAdvPrice(priceValue, 1);
                    } else {
                        String showId = PriceReports.ShowPriceManager.getInstance().getShowIdValue(adzConfig.adzId);
                        if (!TextUtils.isEmpty(showId)) {
                            PriceReports.ShowPriceManager.getInstance().reportPrice(showId, priceValue, mPid);
                        } else {
                            PriceReports.ShowPriceManager.getInstance().saveShowPrice(adzConfig.adzId, priceValue);
                        }
                    }

                    // Every accepted paid event also reaches the union price report, whatever its
                    // branch.
                    reportUnionAdvPrice(priceValue);
                }
            });

            item = mVideoAd.getRewardItem();
            mVideoAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    log("onAdClicked");
                    // isClick keeps repeated clicks on the same ad from being notified more than
                    // once.
                    if (!isClick) {
                        notifyClickAd();
                        isClick = true;
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    log("onRewardedAdClosed");
                    notifyCloseVideoAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    log("onRewardedAdFailedToShow:" + adError.getCode());
                    // A show failure notifies close before the error, so the caller sees the video
                    // as finished.
                    notifyCloseVideoAd();
                    notifyShowAdError(adError.getCode(),adError.getMessage());
                }

                @Override
                public void onAdImpression() {
                    log("onAdImpression");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    log("onRewardedAdOpened");
                    // Clearing loaded makes isLoaded false once the ad is on screen.
                    loaded = false;
                    notifyVideoStarted();
                }
            });
        }
    };

}
