/*
 * Wraps a TradPlus rewarded video placement as a client-side bidding source for the mediation
 * layer. startRequestAd splits the config into an app key and a pid and initialises the SDK. It
 * then either starts a fresh TPReward load or adopts one that an earlier timed-out request left in
 * TradPlusAdsCache. Every successful load ends in notifyAdLoad, which derives a per-impression
 * price, sets the reporting flags and reports success, while tpAdListener turns later playback
 * events into notifications. tpReward, mPid and childPlacementId are shared by these steps, so
 * startRequestAd must run before any show, timeout or cache lookup.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.reward.RewardAdListener;
import com.tradplus.ads.open.reward.TPReward;

import java.util.HashMap;

import bidding.BiddingReporter;
import config.AdConfig2;
import config.AdPlatConfig;
import config.VirIdsInfo;
import format.PriceFormatter;
import listener.StatsCallback;
import utils.AdRevenueReporter;
import utils.AdzSettings;
import utils.LogUtil;

public class TradPlusRewardVideoAdapter extends WebBaseAdapter {

    private static final String TAG = "------Tradplus C2S Video ";
    public static final int ADPLAT_C2S_ID = 284;
    /**
     * Set once loadAd has created a TPReward; requestC2STimeOut parks an instance only when this
     * is true.
     */
    private boolean isStartLoad;
    private TPReward tpReward;
    private String mPid;
    private String childPlacementId;
    /**
     * Stays empty until getFloorPrice lifts a price to the floor, then holds that network id for
     * getAdNetworkName.
     */
    private String adNetWorkName = "";
    /**
     * True when the reward came from TradPlusAdsCache, which makes onAdImpression also send the
     * timeout-show event.
     */
    private boolean isCacheInstance;
    private VirIdsInfo mVirIds;
    /**
     * Filled by setBidPlatformId only for sources other than Adx and Advalue that have virtual
     * ids; entries from an earlier load stay until they are overwritten.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();

        public TradPlusRewardVideoAdapter(Context context, AdConfig2 adzConfig, AdPlatConfig adPlatConfig, StatsCallback statsCallback) {
            super(context, adzConfig, adPlatConfig, statsCallback);
        }

        private void loadAd() {

            log("start load");
            isStartLoad = true;
            // A new TPReward is created for mPid on every load, and tpAdListener is attached
            // before loadAd so no load callback is missed.
            tpReward = new TPReward(ctx, mPid);
            tpReward.setAdListener(tpAdListener);
            // The rotation request time and both bid-request reports are recorded before the
            // network request starts.
            setRotaRequestTime();
            reportChildBidRequest();
            reportUnionBidRequest();
            tpReward.loadAd();
        }

        @Override
        public void startShowAd() {
            log(" showAd ");
            // Stores this adapter's price with the losing price and platform under
            // childPlacementId, which notifyAdLoad sets; before any successful load that id is
            // null.
            BiddingReporter.getInstance().saveBiddingPrice(childPlacementId, getAdPrice(), getLosePrice(),getLosePlat());
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Showing is skipped without any notification when the reward was cleared or
                    // is not ready.
                    if (tpReward != null && tpReward.isReady()) {
                        tpReward.showAd((Activity) ctx, "");
                    }
                }
            });

        }


        @Override
        public boolean isCacheRequest() {
            return false;
        }

        @Override
        public void requestC2STimeOut() {
            log("requestC2STimeOut isStartLoad " + isStartLoad + " tpReward " + tpReward);
            // Keep the still-loading reward so a later request can reuse it
            if (isStartLoad) {
                if (tpReward != null) {
                    // The key is the pid plus the slot key, the same form that startRequestAd and
                    // isRequestingC2SInstanceAds look up. The original start time is stored with
                    // it so that later latency is measured from the first request.
                    String key = mPid + "_" + getPlatAdzCodeAdzTypeKey();
                    TradPlusCachedAds tradPlusCachedAds = new TradPlusCachedAds(key, tpReward);
                    tradPlusCachedAds.setStartRotaRequestTime(getStartRotaRequestTime());
                    TradPlusAdsCache.putTradplusAds(key, tradPlusCachedAds);
                }
            }
        }

    @Override
    public boolean startRequestAd() {

            // When the SDK manager refuses TradPlus requests, nothing is requested and false is
            // returned.
            if (!TradPlusSdkManager.getInstance().canRequestTradPlusAds()) {
                log(" Android 15 以上 不请求 tp 广告");
                return false;
            }
            if (ctx != null && !((Activity) ctx).isFinishing()) {
                // adIdVals must read "appKey,pid". For example "k1,p9" gives app key k1 and pid
                // p9, and the cache key becomes "p9_" plus the slot key.
                String[] adIds = adPlatConfig.adIdVals.split(",");
                if (adIds.length < 2) {
                    return false;
                }
                String appKey = adIds[0];
                String pid = adIds[1];

                log("appkey : " + appKey);
                log("pid : " + pid);
                // mPid is assigned before the emptiness check, so it holds the pid even when this
                // request is refused.
                mPid = pid;
                if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(pid)) {
                    return false;
                }
                TradPlusSdkManager.getInstance().initSDK(ctx, appKey, new SdkCallbacks.SdkInitCallback() {
                    @Override
                    public void onInitSucceed(Object result) {
                        if (ctx != null && !((Activity) ctx).isFinishing()) {

                            // After a timeout the init callback does nothing, because
                            // requestC2STimeOut may already have parked this adapter's reward.
                            if (!isTimeOut) {
                                log("onInitSucceed");
                                String key = pid + "_" + getPlatAdzCodeAdzTypeKey();
                                TradPlusCachedAds tradPlusCachedAds = TradPlusAdsCache.getTradplusAds(key);
                                if (tradPlusCachedAds == null) {
                                    loadAd();
                                } else {
                                    // If the parked reward is still loading or has no TPReward,
                                    // the callback returns without loading, so this path reports
                                    // neither success nor failure.
                                    if (!tradPlusCachedAds.isLoadAds() || tradPlusCachedAds.getTpReward() == null) {
                                        return;
                                    }
                                    useCachedMaterial(key, tradPlusCachedAds);
                                }
                            }
                        }
                    }

                    @Override
                    public void onInitFail(Object result) {
                        notifyRequestAdFail("sdk init fail");
                    }
                });
                // True only means the request has started; the outcome arrives later through
                // tpAdListener, useCachedMaterial or a failed init.
                return true;
            }
            return false;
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
            // The reward is destroyed and its reference cleared, so isLoaded and startShowAd
            // afterwards see no ad.
            if (tpReward != null) {
                tpReward.onDestroy();
                tpReward = null;
            }
        }


        public RewardAdListener tpAdListener = new RewardAdListener() {
            @Override
            public void onAdLoaded(TPAdInfo tpAdInfo) {
                log(" onAdLoaded ");
                notifyAdLoad(tpAdInfo);
            }

            @Override
            public void onAdFailed(TPAdError tpAdError) {
                String err = " onAdLoadFailed 请求失败 code:" + tpAdError.getErrorCode() + " msg " + tpAdError.getErrorMsg();
                log(err);
                notifyRequestAdFail(err);
            }

            @Override
            public void onAdImpression(TPAdInfo tpAdInfo) {
                log(" onAdImpression");
                notifyVideoStarted();
                // Only an instance taken from the cache sends this event, with the value 200.
                if(isCacheInstance){
                    adsOnAdTimeOutShowNewEvent(200);
                }
                // The ecpm is per thousand impressions, so "1500" gives 1.5. Any result that is
                // not positive, including NaN, which !(price > 0) also catches, falls back to
                // getAdPrice().
                double price = PriceFormatter.parseDouble(tpAdInfo.ecpm,0) / 1000;
                if(!(price > 0)){
                    price = getAdPrice();
                }
                reportAdRevenue(tpAdInfo,price);
            }

            @Override
            public void onAdVideoStart(TPAdInfo tpAdInfo) {

            }

            @Override
            public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {
                log(" onAdVideoError");
                notifyShowAdError(tpAdError.getErrorCode(), tpAdError.getErrorMsg());
            }

            @Override
            public void onAdVideoEnd(TPAdInfo tpAdInfo) {

            }

            @Override
            public void onAdReward(TPAdInfo tpAdInfo) {
                log(" onAdRewarded");
                // The reward is notified before completion.
                notifyVideoRewarded("");
                notifyVideoCompleted();
            }

            @Override
            public void onAdClicked(TPAdInfo tpAdInfo) {
                log(" onAdClicked");
                notifyClickAd();
            }

            @Override
            public void onAdClosed(TPAdInfo tpAdInfo) {
                log(" onAdClosed");
                notifyCloseVideoAd();
            }
        };

        private void notifyAdLoad(TPAdInfo adInfo) {
            // Null load info counts as a failed request with an empty message.
            if (adInfo == null) {
                notifyRequestAdFail("");
            } else {
                log(" onAdLoaded adSourceName " + adInfo.adSourceName + " adSourceId " + adInfo.adSourceId + " ecpm " + adInfo.ecpm + " isBiddingNetwork " + adInfo.isBiddingNetwork);
                // childPlacementId and mVirIds must be set here, before setBidPlatformId and the
                // later price reports read them.
                childPlacementId = TradPlusSdkManager.getInstance().getTpPlacementId(adInfo,adzConfig.adzType);
                mVirIds = AdzSettings.getInstance().getTpVirIdsByUnionId(childPlacementId,mPid);
                // The larger of the SDK ecpm and the child price is divided by 1000. Example: ecpm
                // "2.0" and a child price of 3.0 give 0.003. With floorPrice 0.005 and adNetworkId
                // "1" or "2" the result becomes 0.005; any other network keeps 0.003.
                double price = PriceFormatter.parseDouble(adInfo.ecpm, 0);
                double price1 = getChildPrice(adInfo);
                price = Math.max(price, price1);
                price = price/1000;
                if (price <= floorPrice){
                    price =  getFloorPrice(adInfo.adNetworkId, price);
                }
                setBidPlatformId(adInfo.adSourceName);
                notifyRequestAdSuccess(price);
                reportUnionBidRequestSuccess(price);
            }
        }

        // Networks "1" and "2" are raised to the floor price and reported as filled
        private double getFloorPrice(String adNetWorkName, double price) {
            // Any other network returns the price unchanged, and adNetWorkName is updated only on
            // this path.
            if ("2".equalsIgnoreCase(adNetWorkName) || "1".equalsIgnoreCase(adNetWorkName)) {
                reportFilledValueEvent(adNetWorkName, childPlacementId, price);
                this.adNetWorkName = adNetWorkName;
                return floorPrice;
            }
            return price;
        }

        private double getChildPrice(TPAdInfo tpAdInfo) {
            // Only network "2" has a child price, looked up by its placement and mPid; any other
            // network returns 0, so Math.max in notifyAdLoad keeps the SDK ecpm.
            if ("2".equalsIgnoreCase(tpAdInfo.adNetworkId)) {
                String placementId = TradPlusSdkManager.getInstance().getTpPlacementId(tpAdInfo,adzConfig.adzType);
                return BiddingReporter.getInstance().getChildPrice(placementId, mPid);
            }
            return 0;
        }


        @Override
        public HashMap<String, Object> getExtraReportParameter() {
            return extraReportParameter;
        }

        private void useCachedMaterial(String key, TradPlusCachedAds tradPlusCachedAds) {

            log("存在缓存，直接使用");
            isCacheInstance = true;
            // The cache entry is removed before the reward is used, so later lookups for this key
            // find nothing. The saved start time replaces this request's own, and the listener is
            // moved to this adapter before the cached info is reported.
            TradPlusAdsCache.removeTradplusAds(key);
            setStartRotaRequestTime(tradPlusCachedAds.getStartRotaRequestTime());
            tpReward = tradPlusCachedAds.getTpReward();
            tpReward.setAdListener(tpAdListener);
            notifyAdLoad(tradPlusCachedAds.getAdInfo());
        }

    @Override
    public boolean isRequestingC2SInstanceAds() {
        log("isRequestingC2SInstanceAds ");
        String[] adIds = adPlatConfig.adIdVals.split(",");
        if (adIds.length < 2) {
            return false;
        }
        String pid = adIds[1];
        log("pid : " + pid);
        if (TextUtils.isEmpty(pid)) {
            return false;
        }
        String key = pid + "_" + getPlatAdzCodeAdzTypeKey();
        TradPlusCachedAds tradPlusCachedAds = TradPlusAdsCache.getTradplusAds(key);
        if (tradPlusCachedAds == null) {
            return false;
        }
        // True only while a parked reward exists and has not yet finished loading.
        return !tradPlusCachedAds.isLoadAds();
    }

    @Override
    public int getMediationType() {
        return 6;
    }

    @Override
    public String getAdNetworkName() {
        return adNetWorkName;
    }

        private void setBidPlatformId(String adSourceName) {
            // Adx and Advalue sources enable canReportData. Any other source disables it and sets
            // canReportBidding to true only when mVirIds exists with bidding equal to 1.
            if(TextUtils.equals(adSourceName,"Adx")||TextUtils.equals(adSourceName,"Advalue")){
                canReportData =true;
            }else {
                canReportData = false;
                if(mVirIds  == null){
                    canReportBidding = false;
                }else {
                    if(mVirIds.bidding ==1 ){
                        canReportBidding = true;
                    }else {
                        canReportBidding = false;
                    }

                    // Extra report parameters are written only when virtual ids were found for the
                    // child placement.
                    extraReportParameter.put("platformId", mVirIds.platformId);
                    extraReportParameter.put("adzPlat", mVirIds.adzPlat);
                    extraReportParameter.put("adIdVals", mVirIds.virId);
                    extraReportParameter.put("isSubPlat", getMediationType());
                    extraReportParameter.put("pPlatId", adPlatConfig.platId);
                }
            }

        }

    public void reportAdRevenue(TPAdInfo tpAdInfo, double price) {

        // Nothing is reported when the info is missing or the price is zero or negative.
        if(tpAdInfo == null||price <= 0 ){
            return;
        }
        String network = tpAdInfo.adSourceName;
        AdRevenueReporter.AdRevenueData adRevenueData = new AdRevenueReporter.AdRevenueData(
                price,
                adPlatConfig.platId,
                adzConfig.adzCode,
                network);
        adRevenueData.setPrecisionTypeStr(tpAdInfo.ecpmPrecision);
        adRevenueData.setRotaMessage(adzConfig.setId,adzConfig.flowGroupId,adzConfig.rotaId);
        AdRevenueReporter.getInstance().reportTradplusAppPurchase(adRevenueData);

        // The per-impression price is scaled by one million before formatting; for example, 0.0015
        // becomes 1500.0.
        String priceStr = PriceFormatter.formatPrice(price * 1E06);
        // Adx and Advalue prices go to reportAdvPrice, Max sources skip the per-placement report,
        // and every other source reports by child placement. reportUnionAdvPrice runs in every
        // case.
        if(TextUtils.equals(network,"Adx")||TextUtils.equals(network,"Advalue")){
            reportAdvPrice(priceStr,1);
        }else if(!TextUtils.equals(network,"Max")){
            String placementId = TradPlusSdkManager.getInstance().getTpPlacementId(tpAdInfo,adzConfig.adzType);
            BiddingReporter.getInstance().reportPrice(placementId,priceStr, mPid);
        }
        reportUnionAdvPrice(priceStr);
    }
    }
