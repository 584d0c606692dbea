/*
 * Adapts a TradPlus interstitial to the bidding video flow and lets a load that outlives its
 * timeout be reused later. startRequestAd reads the account id and placement id from adIdVals,
 * initializes the SDK, and on success either loads a new TPInterstitial or takes a loaded one from
 * TradplusAdsPool under the key placementId_typeKey. requestC2STimeOut parks an in-flight
 * interstitial in that pool, and isRequestingC2SInstanceAds tells whether a parked one is still
 * loading. When a load arrives, notifyAdLoad derives the bid price from the ecpm, child-platform
 * prices and the floor, and fills the reporting state; the impression callback reports revenue.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.interstitial.InterstitialAdListener;
import com.tradplus.ads.open.interstitial.TPInterstitial;

import java.util.HashMap;

import bidding.BiddingReporter;
import config.AdPlatConfig;
import config.AdzSettings;
import config.VirIdInfo;
import format.PriceFormatter;
import listener.AdLoadListener2;
import utils.AdRevenueReporter;
import utils.LogUtil;
import utils.TpVirIdManager;

public class TradplusC2SInterstitial extends BaseBidVideoAdapter {

    public static final int ADPLAT_C2S_ID = 284;
    /**
     * Set by loadAd; requestC2STimeOut parks the instance only when a load was actually started.
     */
    private boolean isStartLoad;
    private TPInterstitial tpInterstitial;
    private String mPid;
    /**
     * True when the interstitial came from the pool; the impression callback then also fires the
     * timeout-show event.
     */
    private boolean isCacheInstance;
    private static final String TAG = "------Tradplus C2S Inter ";
    private String adNetWorkName = "";
    /**
     * Filled by setBidPlatformId for sources other than Adx and Advalue and returned as is by
     * getExtraReportParameter; entries are never cleared here, so a later load without virtual ids
     * keeps earlier values.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();
    /**
     * Resolved in notifyAdLoad; startShowAd saves bidding prices under it, so it is null if no
     * load was reported.
     */
    private String childPlacementId;
    private VirIdInfo mVirIds;

    public TradplusC2SInterstitial(Context context, AdzSettings adzSettings, AdPlatConfig adPlatConfig, AdLoadListener2 adLoadListener2) {
        super(context, adzSettings, adPlatConfig, adLoadListener2);
    }

    @Override
    public void requestC2STimeOut() {
        log("requestC2STimeOut isStartLoad " + isStartLoad + " tpInterstitial " + tpInterstitial);
        // The key, e.g. "p1_" plus the type key, matches the one built in onInitSucceed, so a
        // later request for the same placement and slot type can find this instance; the start
        // time travels with it.
        if (isStartLoad && tpInterstitial != null) {
            StringBuilder key = new StringBuilder();
            key.append(mPid);
            key.append("_");
            key.append(getPlatAdzCodeAdzTypeKey());
            TradplusCachedAd cachedAds = new TradplusCachedAd(key.toString(), tpInterstitial);
            cachedAds.setStartRotaRequestTime(getStartRotaRequestTime());
            TradplusAdsPool.putTradplusAds(key.toString(), cachedAds);
        }
    }

    @Override
    public boolean isRequestingC2SInstanceAds() {
        log("isRequestingC2SInstanceAds");
        String[] adIdSplit = adPlatConfig.adIdVals.split(",");
        if (adIdSplit.length < 2) {
            return false;
        }

        String pid = adIdSplit[1];
        log("pid : " + pid);
        if (TextUtils.isEmpty(pid)) {
            return false;
        }

        // The key uses the pid parsed above, so a new instance finds what an earlier one parked
        // before its own startRequestAd has set mPid.
        StringBuilder key = new StringBuilder();
        key.append(pid);
        key.append("_");
        key.append(getPlatAdzCodeAdzTypeKey());
        TradplusCachedAd cachedTPAds = TradplusAdsPool.getTradplusAds(key.toString());

        if (cachedTPAds == null) {
            return false;
        }

        // true means a parked instance exists but has not finished loading; false covers both no
        // entry and an entry already loaded.
        return !cachedTPAds.isLoadAds();
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // Destroys the SDK instance and drops it, so isLoaded is false afterwards.
        if (tpInterstitial != null) {
            tpInterstitial.onDestroy();
            tpInterstitial = null;
        }
    }

    @Override
    public int getMediationType() {
        // The same value is also sent as isSubPlat in extraReportParameter.
        return 6;
    }

    @Override
    public boolean startRequestAd() {
        // Returns false without any request when the SDK manager does not allow TradPlus requests.
        boolean canRequest = TradPlusSdkManager.getInstance().canRequestTradPlusAds();
        if (!canRequest) {
            log(" Android 15 以上 不请求 tp 广告");
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        String[] adIdSplit = adPlatConfig.adIdVals.split(",");
        if (adIdSplit.length < 2) {
            return false;
        }
        String accountID = adIdSplit[0];
        String pid = adIdSplit[1];
        log("appkey : " + accountID);
        log("pid : " + pid);

        //设置pid
        this.mPid = pid;

        // mPid is assigned before this check, so an empty pid still replaces the previous value.
        if (TextUtils.isEmpty(accountID) || TextUtils.isEmpty(pid)) {
            return false;
        }

        // Returns true once initialization is requested; the load result arrives asynchronously
        // through tpAdListener or the pool.
        TradPlusSdkManager.getInstance().initSDK(ctx, accountID, new SdkCallbacks.SdkInitCallback() {
            @Override
            public void onInitSucceed(Object o) {

                if (ctx == null || ((Activity) ctx).isFinishing()) {
                    return;
                }

                // After the adapter has timed out, neither a load nor pool reuse is started.
                if (isTimeOut) {
                    return;
                }

                log("onInitSucceed");
                //判断缓存
                StringBuilder key = new StringBuilder();
                key.append(pid);
                key.append("_");
                key.append(getPlatAdzCodeAdzTypeKey());
                TradplusCachedAd cachedAds = TradplusAdsPool.getTradplusAds(key.toString());
                if (cachedAds == null) {
                    //没有缓存，开始请求
                    loadAd();
                } else {
                    // A pooled entry that is still loading leads to nothing here: only a loaded
                    // entry with an instance is reused, and no new load starts in either case.
                    if (cachedAds.isLoadAds() && cachedAds.getTpInterstitial() != null) {
                        //存在缓存，直接使用
                        useCachedMaterial(key.toString(), cachedAds);
                    }
                }

            }

            @Override
            public void onInitFail(Object o) {
                notifyRequestAdFail("sdk init fail");
            }
        });

        return true;
    }

    private void loadAd() {
        log("start load");
        // Marks the load as started before the instance exists, which requestC2STimeOut checks
        // together with the instance.
        isStartLoad = true;
        tpInterstitial = new TPInterstitial(ctx, mPid);
        tpInterstitial.setAdListener(tpAdListener);
        // The request time and the child and union request reports are recorded before loadAd so
        // they come before any load callback.
        setRotaRequestTime();

        //上报请求数据
        reportChildBidRequest();
        reportUnionBidRequest();

        tpInterstitial.loadAd();
    }

    private void useCachedMaterial(String key, TradplusCachedAd cachedAds) {
        log("存在缓存，直接使用");
        isCacheInstance = true;
        // Removing the entry first keeps the same pooled instance from going to another adapter;
        // the listener is rebound so its callbacks reach this adapter.
        TradplusAdsPool.removeTradplusAds(key);
        setStartRotaRequestTime(cachedAds.getStartRotaRequestTime());
        tpInterstitial = cachedAds.getTpInterstitial();
        tpInterstitial.setAdListener(tpAdListener);

        TPAdInfo adInfo = cachedAds.getAdInfo();
        // Reports the load at once with the ad info stored in the pool, using the same pricing
        // path as a fresh load.
        notifyAdLoad(adInfo);
    }

    @Override
    public String getAdNetworkName() {
        return adNetWorkName;
    }

    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    @Override
    public void startShowAd() {
        log("startShowAd");

        // Bidding prices are saved before the ready check, so they are stored even if nothing is
        // shown.
        BiddingReporter.getInstance().saveBiddingPrice(childPlacementId, getAdPrice(), getLosePrice(), getLosePlat());
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows only a ready instance, with an empty scene id; nothing is reported when it
                // is not ready.
                if (tpInterstitial != null && tpInterstitial.isReady()) {
                    log(" showInterstitial ");
                    tpInterstitial.showAd((Activity) ctx, "");
                }
            }
        });
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        return tpInterstitial != null && tpInterstitial.isReady();
    }

    public InterstitialAdListener tpAdListener = new InterstitialAdListener() {
        @Override
        public void onAdImpression(TPAdInfo tpAdInfo) {
            log(" onAdImpression ");

            notifyShowAd();
            if (isCacheInstance) {
                adsOnAdTimeOutShowNewEvent(200);
            }

            //自己计算上报ltv
            double price = PriceFormatter.parseDouble(tpAdInfo.ecpm, 0.0) / 1000.0;
            // ecpm is divided by 1000, e.g. "12.5" gives 0.0125; when the result is not positive,
            // NaN included, the adapter's own bid price is used instead.
            if (!(price > 0)) {
                price = getAdPrice().doubleValue();
            }
            reportAdRevenue(tpAdInfo, price);
        }

        @Override
        public void onAdLoaded(TPAdInfo tpAdInfo) {
            log(" onAdLoaded ");
            notifyAdLoad(tpAdInfo);
        }

        @Override
        public void onAdClicked(TPAdInfo tpAdInfo) {
            log(" onAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onAdClosed(TPAdInfo tpAdInfo) {
            log(" onAdClosed ");
            notifyCloseAd();
        }

        @Override
        public void onAdVideoStart(TPAdInfo tpAdInfo) {

        }

        @Override
        public void onAdVideoEnd(TPAdInfo tpAdInfo) {

        }

        @Override
        public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {
            log("onAdVideoError");
            notifyShowAdError(tpAdError.getErrorCode(), tpAdError.getErrorMsg());
        }

        @Override
        public void onAdFailed(TPAdError tpAdError) {
            String error = " onAdLoadFailed 请求失败 code:" + tpAdError.getErrorCode() + " msg " + tpAdError.getErrorMsg();
            log(error);
            notifyRequestAdFail(error);
        }
    };

    public void reportAdRevenue(TPAdInfo tpAdInfo, double price) {
        // Nothing is reported without ad info or with a price that is not positive.
        if (tpAdInfo != null && price > 0) {
            String adSourceName = tpAdInfo.adSourceName;
            AdRevenueReporter.AdRevenueData adRevenueData = new AdRevenueReporter.AdRevenueData(price, adPlatConfig.platId, adzConfig.adzCode, adSourceName);
            adRevenueData.setPrecisionTypeStr(tpAdInfo.ecpmPrecision);
            adRevenueData.setRotaMessage(adzConfig.setId, adzConfig.flowGroupId, adzConfig.rotaId);

            AdRevenueReporter.getInstance().reportTradplusAppPurchase(adRevenueData);

            // The price is scaled by one million for the price reports, e.g. 0.0125 becomes 12500
            // before formatting.
            String adValue = PriceFormatter.formatNumber(price * 1000000);
            // Adx and Advalue report the price directly, Max reports neither platform price, and
            // other sources report under their child placement id; the union report runs for all
            // of them.
            if (TextUtils.equals(adSourceName, "Adx") || TextUtils.equals(adSourceName, "Advalue")) {
                reportAdvPrice(adValue, 1);
            } else if (!TextUtils.equals(adSourceName, "Max")) {
                String childId = TradPlusSdkManager.getInstance().getTpPlacementId(tpAdInfo, adzConfig.adzType);
                BiddingReporter.getInstance().reportPrice(childId, adValue, mPid);
            }

            reportUnionAdvPrice(adValue);
        }
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

    private void notifyAdLoad(TPAdInfo tpAdInfo) {
        // Missing ad info fails the request with an empty reason.
        if (tpAdInfo == null) {
            notifyRequestAdFail("");
            return;
        }

        log(" onAdLoaded adSourceName " + tpAdInfo.adSourceName + " adSourceId " + tpAdInfo.adSourceId
                + " ecpm " + tpAdInfo.ecpm + " isBiddingNetwork " + tpAdInfo.isBiddingNetwork);

        childPlacementId = TradPlusSdkManager.getInstance().getTpPlacementId(tpAdInfo, adzConfig.adzType);
        mVirIds = TpVirIdManager.getInstance().getTpVirIdsByUnionId(childPlacementId, mPid);
        double childPrice = getChildPrice(tpAdInfo);

        // The child price is non-zero only for network id "2", and the higher of it and the ad's
        // ecpm is used.
        double ecpm = Math.max(PriceFormatter.parseDouble(tpAdInfo.ecpm, 0.0), childPrice);

        double price = ecpm / 1000;

        // At or below the floor, networks "1" and "2" are raised to exactly the floor, e.g. ecpm
        // "0.5" gives 0.0005 and with a floor of 0.001 becomes 0.001; other networks keep their
        // own price.
        if (price <= floorPrice) {
            price = getFloorPrice(tpAdInfo.adNetworkId, price);
        }

        setBidPlatformId(tpAdInfo.adSourceName);
        notifyRequestAdSuccess(price);

        reportUnionBidRequestSuccess(price);
    }

    private void setBidPlatformId(String adSourceName) {
        // Adx and Advalue turn data reporting on and skip the virtual-id parameters; all other
        // sources turn it off and depend on virtual ids for bidding reports.
        if (TextUtils.equals(adSourceName, "Adx") || TextUtils.equals(adSourceName, "Advalue")) {
            canReportData = true;
        } else {
            canReportData = false;

            // Without virtual ids bidding reports are off and extraReportParameter is left
            // unchanged.
            if (mVirIds == null) {
                canReportBidding = false;
                return;
            }
            if (mVirIds.bidding == 1) {
                canReportBidding = true;
            } else {
                canReportBidding = false;
            }

            extraReportParameter.put("platformId", mVirIds.platformId);
            extraReportParameter.put("adzPlat", mVirIds.adzPlat);
            extraReportParameter.put("adIdVals", mVirIds.virId);
            extraReportParameter.put("isSubPlat", getMediationType());
            extraReportParameter.put("pPlatId", adPlatConfig.platId);
        }
    }

    private double getChildPrice(TPAdInfo tpAdInfo) {
        if ("2".equalsIgnoreCase(tpAdInfo.adNetworkId)) {
            //子平台竞价优化
            String childId = TradPlusSdkManager.getInstance().getTpPlacementId(tpAdInfo, adzConfig.adzType);
            return BiddingReporter.getInstance().getChildPrice(childId, mPid);
        }

        return 0;
    }

    private double getFloorPrice(String adNetworkId, double price) {
        if ("2".equalsIgnoreCase(adNetworkId) || "1".equalsIgnoreCase(adNetworkId)) {
            reportFilledValueEvent(adNetworkId, childPlacementId, price);

            // adNetWorkName is set only when the floor is applied, so getAdNetworkName stays empty
            // otherwise.
            adNetWorkName = adNetworkId;

            return floorPrice;
        } else {
            return price;
        }
    }
}
