/*
 * Runs a TradPlus rewarded video through the video adapter base class. startRequestAd checks
 * canRequestTradPlusAds, reads an app key and placement id, and starts the SDK. In the init
 * callback it creates the TPReward with its listener, reports the union request, records the
 * request time, and loads. On load it records the child placement id and uses the filling ad
 * source to set canReportData. On impression the ecpm becomes a per-impression price, which
 * reportAdRevenue sends to the revenue, bidding and union reporters. startShowAd saves bidding
 * prices for childPlacementId before it shows on the UI thread.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.reward.RewardAdListener;
import com.tradplus.ads.open.reward.TPReward;

import bidding.BiddingReporter;
import common.PriceFormatter;
import configs.AdConfig2;
import configs.AdPlatConfig;
import listeners.StatsCallback;
import utils.AdRevenueReporter;
import utils.LogUtil;

/**
 * TradPlus 激励视频
 */
public class TradPlusRewardAdapter extends VideoAdapterBase {
    public static final int ADPLAT_ID = 744; //平台id
    private static final String TAG = "------Tradplus Video ";

    /**
     * Created only inside the init callback; destroyed and set to null by onFinishClearCache.
     */
    private TPReward tpReward;
    /**
     * The raw placement id, passed as the last argument of BiddingReporter.reportPrice.
     */
    private String mPid;
    /**
     * Taken from the filling ad at load time and saved with bidding prices at show time. It is
     * null if show runs before any load.
     */
    private String childPlacementId;

    public TradPlusRewardAdapter(Context ctx, AdConfig2 adzConfig, AdPlatConfig adPlatConfig, StatsCallback statsCallback) {
        super(ctx, adzConfig, adPlatConfig, statsCallback);
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

    @Override
    public boolean isLoaded() {
        return tpReward != null && tpReward.isReady();
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        if (tpReward != null) {
            // onDestroy is called before the reference is dropped, so the SDK object is released
            // as well as forgotten.
            tpReward.onDestroy();
            tpReward = null;
        }
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        
        // When the manager refuses, the request fails before the config is even parsed.
        if (!TradPlusSdkManager.getInstance().canRequestTradPlusAds()) {
            log(" Android 15 以上 不请求 tp 广告");
            return false;
        }

        // For example, "key,123" gives accountId "key" and pid "123". A value like "key," splits
        // into one part and fails.
        String[] idVals = adPlatConfig.adIdVals.split(",");
        if (idVals.length < 2) return false;
        String accountId = idVals[0];
        String pid = idVals[1];

        log("appkey : " + accountId);
        log("pid : " + pid);
        // Assigned before the emptiness check, so even a rejected empty pid overwrites the
        // previous value.
        mPid = pid;

        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(pid)) {
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        TradPlusSdkManager.getInstance().initSDK(ctx, accountId, new AdSdkManager.SdkInitCallback() {
            @Override
            public void onInitSucceed(Object val) {
                log("start load");
                // Built directly inside the init callback, not posted to the UI thread the way
                // show is. ctx must be an Activity.
                tpReward = new TPReward((Activity) ctx, pid);
                tpReward.setAdListener(new RewardAdListener() {

                    @Override
                    public void onAdLoaded(TPAdInfo tpAdInfo) {
                        //广告加载成功
                        if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                            return;
                        }
                        // A missing ad info is reported as a failure with an empty message.
                        if (tpAdInfo == null) {
                            String error = "";
                            notifyRequestAdFail(error);
                            return;
                        }

                        log(" onAdLoaded adSourceName " + tpAdInfo.adSourceName
                                + " adSourceId " + tpAdInfo.adSourceId
                                + " ecpm " + tpAdInfo.ecpm
                                + " isBiddingNetwork " + tpAdInfo.isBiddingNetwork
                                + " networkType " + tpAdInfo.networkType);

                        // Computed before success is reported, so later show and revenue steps
                        // have it.
                        childPlacementId = TradPlusSdkManager.getInstance().getTpPlacementId(tpAdInfo, adzConfig.adzType);
                        setWFPlatformId(tpAdInfo.adSourceName);
                        notifyRequestAdSuccess();
                    }

                    @Override
                    public void onAdImpression(TPAdInfo tpAdInfo) {
                        //展示广告 返回 ecpm
                        log(" onAdImpression");
                        notifyVideoStarted();
                        // The ecpm string is a price per thousand impressions, so dividing by 1000
                        // gives a per-impression price. For example, "2.5" becomes 0.0025. An
                        // unparsable value defaults to 0.0, and the adapter's own getAdPrice is
                        // used instead.
                        double price = PriceFormatter.toDouble(tpAdInfo.ecpm, 0.0) / 1000.0;
                        reportAdRevenue(tpAdInfo, price > 0 ? price : getAdPrice().doubleValue());
                    }

                    @Override
                    public void onAdFailed(TPAdError tpAdError) {
                        //加载失败
                        if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                            return;
                        }
                        String error = " onAdLoadFailed 请求失败 code:" + tpAdError.getErrorCode() + " msg " + tpAdError.getErrorMsg();
                        log(error);

                        // The request is reported on failure too, before the failure notification.
                        reportRequestAd();
                        notifyRequestAdFail(error);
                    }

                    /**
                     * 广告关闭
                     * @param tpAdInfo
                     */
                    @Override
                    public void onAdClosed(TPAdInfo tpAdInfo) {
                        log(" onAdClosed");
                        notifyCloseVideoAd();
                    }

                    @Override
                    public void onAdVideoStart(TPAdInfo tpAdInfo) {
                        //视频播放开始
                        log(" onAdVideoStart");
                    }

                    @Override
                    public void onAdReward(TPAdInfo tpAdInfo) {
                        //奖励回调
                        log(" onAdRewarded");
                        // The reward, with an empty name, is reported before completion.
                        notifyVideoRewarded("");
                        notifyVideoCompleted();
                    }

                    @Override
                    public void onAdVideoEnd(TPAdInfo tpAdInfo) {
                        //视频播放结束
                        log(" onAdVideoEnd");
                    }

                    @Override
                    public void onAdClicked(TPAdInfo tpAdInfo) {
                        //广告点击
                        log(" onAdClicked");
                        notifyClickAd();
                    }

                    @Override
                    public void onAdVideoError(TPAdInfo tpAdInfo,TPAdError tpAdError) {
                        //播放失败
                        log(" onAdVideoError");
                        // The SDK's error code and message are passed through unchanged.
                        notifyShowAdError(tpAdError.getErrorCode(), tpAdError.getErrorMsg());
                    }
                });

                reportUnionRequest();
                setRotaRequestTime();
                tpReward.loadAd();

            }

            @Override
            public void onInitFail(Object val) {
                notifyRequestAdFail("sdk init fail");
            }
        });

        return true;
    }

    @Override
    public void startShowAd() {
        log(" showAd ");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        // Saved on every show attempt, even if the ad is not ready, and even while
        // childPlacementId is still null.
        BiddingReporter.getInstance().saveBiddingPrice(childPlacementId,getAdPrice(),getLosePrice(),getLosePlat());

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (tpReward != null && tpReward.isReady()) {
                    // Readiness is checked on the UI thread itself. The ad is shown with an empty
                    // scene id.
                    tpReward.showAd((Activity) ctx, "");
                }
            }
        });

    }

    @Override
    public int getMediationType() {
        return 6;
    }


    //设置 tp wf id
    private void setWFPlatformId(String adResource) {
        //广告源  Adx Advalue  才给填
        if (TextUtils.equals(adResource, "Adx") || TextUtils.equals(adResource, "Advalue")) {
            canReportData = true;
            reportRequestAd();
        } else {
            canReportData = false;
        }
    }

    //收益上报
    public void reportAdRevenue(TPAdInfo tpAdInfo, double price) {
        // Skips a null info and any price that is zero, negative or NaN, since !(price > 0) is
        // true for NaN.
        if (tpAdInfo == null || !(price > 0)) return;

        String adSource = tpAdInfo.adSourceName;

        AdRevenueReporter.AdRevenueData adRevenueData = new AdRevenueReporter.AdRevenueData(price, adPlatConfig.platId, adzConfig.adzCode, adSource);
        adRevenueData.setPrecisionTypeStr(tpAdInfo.ecpmPrecision);
        adRevenueData.setRotaMessage(adzConfig.setId, adzConfig.flowGroupId, adzConfig.rotaId);
        AdRevenueReporter.getInstance().reportTradplusAppPurchase(adRevenueData);

        // The per-impression price is scaled by 1,000,000, so 0.0025 becomes 2500 before
        // formatting.
        String adsourcePrice = PriceFormatter.formatDecimal(price * 1000000);

        //adx 上报自身的价格
        if (TextUtils.equals(adSource, "Adx") || TextUtils.equals(adSource, "Advalue")) {
            reportAdvPrice(adsourcePrice, 1);
        }
        //Max 不上报
        else if (!TextUtils.equals(adSource, "Max")) {
            String placementId = TradPlusSdkManager.getInstance().getTpPlacementId(tpAdInfo, adzConfig.adzType);
            BiddingReporter.getInstance().reportPrice(placementId, adsourcePrice, mPid);
        }

        // The union price is reported for every source, Max included.
        reportUnionAdvPrice(adsourcePrice);
    }
}
