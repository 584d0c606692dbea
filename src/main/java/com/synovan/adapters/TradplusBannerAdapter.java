/*
 * Wraps a TradPlus TPBanner as a banner adapter that runs either as a waterfall entry or as a
 * client-side bidder, depending on what isBidding() returns. startRequestAd reads the app id and
 * placement id from adIdVals. It returns early until the SDK manager reports init, then builds the
 * TPBanner. The banner's listener turns SDK callbacks into request, show, click and revenue
 * notifications. On load, the winning child placement id and its virtual-id mapping are stored in
 * fields that setBidPlatformId, getFloorPrice and startShowAd read later, so showing only makes
 * sense after a successful load. onFinishClearCache detaches and destroys the current banner.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.banner.BannerAdListener;
import com.tradplus.ads.open.banner.TPBanner;

import java.util.HashMap;

import bidding.BiddingReporter;
import common.PriceFormatter;
import config.AdPlatConfig;
import config.AdzConfig;
import config.VirIds;
import listener.AdEventListener;
import utils.AdRevenueReporter;
import utils.AdRevenueReporter.AdRevenueData;
import utils.LogUtil;
import utils.VirIdManager;

/**
 * banner付费广告适配器
 */
public class TradplusBannerAdapter extends BannerAdapterBase {
    public static final int ADPLAT_ID = 744;//平台id


    /************************** 激活相关算法参数 ************************/

    public static final int ADPLAT_C2S_ID = 284;//C2S平台id
    //激活的广告，默认设置为空
    private String adNetWorkName = "";
    //上报数据的参数
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();
    /**
     * Child placement id of the ad that last loaded, resolved in onAdLoaded. startShowAd passes it
     * to saveBiddingPrice and getFloorPrice passes it to reportFilledValueEvent, so both see null
     * before the first successful load.
     */
    private String childPlacementId;
    /**
     * Placement id from the second adIdVals entry, kept for the BiddingReporter calls that run
     * later from SDK callbacks.
     */
    private String mPid;
    /**
     * Virtual-id mapping looked up in onAdLoaded from the child placement id and pid. When it is
     * null, setBidPlatformId turns bidding reports off and writes no extra parameters.
     */
    private VirIds mVirIds;

    /****************************************************************/

    //横幅对象
    private TPBanner tpBanner;

    /**
     * 构造函数
     *
     * @param rootView       rootview
     * @param ctx            activity context
     * @param adzConfig      广告位的所有配置参数
     * @param adPlatConfig   平台商配置参数
     * @param adEventListener 广告回调监听
     */
    public TradplusBannerAdapter(ViewGroup rootView, Context ctx, AdzConfig adzConfig, AdPlatConfig adPlatConfig, AdEventListener adEventListener) {
        super(rootView, ctx, adzConfig, adPlatConfig, adEventListener);
    }

    //Tradplus广告日志打印
    private void log(String msg) {
        String logPrint;
        // The prefix is chosen on every call, so the same adapter logs as C2S or waterfall
        // depending on isBidding() at that moment.
        if (isBidding()) {
            logPrint = adPlatConfig.platId + "------" + "Tradplus C2S Banner " + msg;
        } else {
            logPrint = adPlatConfig.platId + "------" + "Tradplus Banner " + msg;
        }
        LogUtil.LogDByDebug(logPrint);
    }

    /**
     * 是否是缓存请求，默认false
     */
    @Override
    public boolean isCacheRequest() {
        return false;
    }

    /**
     * 聚合类型
     */
    @Override
    public int getMediationType() {
        return 6;
    }

    /**
     * 激活广告的网络名，默认为空
     */
    @Override
    public String getAdNetworkName() {
        return adNetWorkName;
    }

    /**
     * 激活后填充的上报扩展参数：platformId、adzPlat、adIdVals、isSubPlat、pPlatId
     */
    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    /**
     * 广告激活后的清理
     */
    @Override
    public void onFinishClearCache() {
        // The banner is removed from rootView and destroyed only when rootView is present.
        log(" onFinishClearCache");
        if (rootView != null) {
            if (tpBanner != null) {
                rootView.removeView(tpBanner);
                tpBanner.onDestroy();
            }
        }
    }

    /**
     * Called from onAdImpression with a price in dollars per impression; nothing is reported when
     * adInfo is null or the price is not positive. The revenue record is sent first with the
     * dollar price. The price is then scaled to micro units for the price reports, e.g. 0.0025
     * becomes 2500.0 before formatting. Sources "Adx" and "Advalue" go to reportAdvPrice, "Max"
     * sends no child price, and every other source reports its child placement price to
     * BiddingReporter. reportUnionAdvPrice runs in all cases.
     */
    public void reportAdRevenue(TPAdInfo adInfo, double price) {
        if (adInfo != null && price > 0) {
            String platName = adInfo.adSourceName;

            AdRevenueData adRevenueData = new AdRevenueData(price, adPlatConfig.platId, adzConfig.adzCode, platName);
            adRevenueData.setPrecisionTypeStr(adInfo.ecpmPrecision);
            adRevenueData.setRotaMessage(adzConfig.setId, adzConfig.flowGroupId, adzConfig.rotaId);
            AdRevenueReporter.getInstance().reportTradplusAppPurchase(adRevenueData);

            price = price * 1E06;//微单位

            String priceStr = PriceFormatter.format(price);

            if (TextUtils.equals(platName, "Adx") || TextUtils.equals(platName, "Advalue")) {
                reportAdvPrice(priceStr, 1);
            } else {
                if (!TextUtils.equals(platName, "Max")) {
                    // This local shadows the field: it is resolved from this impression's adInfo,
                    // and the field keeps its value from onAdLoaded.
                    String childPlacementId = TradPlusSdkManager.getInstance().getTpPlacementId(adInfo, adzConfig.adzType);
                    BiddingReporter.getInstance().reportPrice(childPlacementId, priceStr, mPid);
                }
            }

            //上报联盟ADV价格
            reportUnionAdvPrice(priceStr);
        }
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");

        // adIdVals must hold at least two comma-separated entries, app id first and placement id
        // second; extra entries are ignored. For example "key,123" gives appid "key" and pid
        // "123", while a single entry returns false without requesting.
        String[] split = adPlatConfig.adIdVals.split(",");
        if (split.length < 2) {
            return false;
        }
        String appid = split[0];
        String pid = split[1];
        log("appkey : " + appid);
        log("pid : " + pid);
        mPid = pid;

        if (TextUtils.isEmpty(appid)
                || TextUtils.isEmpty(pid)) {
            return false;
        }

        //判断存不存ctx，不存在则不需要初始化和请求广告，直接返回
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            // ctx must be an Activity, since it is cast here and again for the TPBanner
            // constructor.
            return false;
        }

        //判断初始化状态，确保sdk是否已经初始化成功，如果没有，重新初始化，初始化成功后需要重新调用请求函数，如果已经初始化则不会重新初始化，继续执行下面流程
        if (!TradPlusSdkManager.getInstance().isInit()) {
            // When the SDK is not ready, this only starts initialisation with no callback and
            // returns false, so the caller must request again later for a load to happen.
            TradPlusSdkManager.getInstance().initSDK(ctx, appid, null);
            return false;
        }

        log("start load");

        // Reset per request so that a network name set by getFloorPrice on an earlier load does
        // not carry over.
        adNetWorkName = "";
        // A new TPBanner replaces the field on every request, so startShowAd and
        // onFinishClearCache act on the banner of the latest request.
        tpBanner = new TPBanner((Activity) ctx);
        tpBanner.setAdListener(new BannerAdListener() {
            @Override
            public void onAdLoaded(TPAdInfo adInfo) {
                if (adInfo != null) {
                    log(" onAdLoaded adSourceName " + adInfo.adSourceName
                            + " adSourceId " + adInfo.adSourceId
                            + " ecpm " + adInfo.ecpm
                            + " isBiddingNetwork " + adInfo.isBiddingNetwork
                            + " networkType " + adInfo.networkType
                    );

                    //获取当前展示广告的真正id，用于竞价用
                    childPlacementId = TradPlusSdkManager.getInstance().getTpPlacementId(adInfo, adzConfig.adzType);
                    //根据二者获取虚占位id列表
                    mVirIds = VirIdManager.getInstance().getTpVirIdsByUnionId(childPlacementId, pid);

                    // childPlacementId and mVirIds are set above before this branch, because
                    // setBidPlatformId and getFloorPrice read them.
                    if (isBidding()) {
                        // The bid in dollars per impression is the larger of the reported ecpm and
                        // the child price, divided by 1000. For example, ecpm "1.5" and child
                        // price 2.0 give 2.0 / 1000 = 0.002. A result at or below floorPrice goes
                        // through getFloorPrice, which raises it only for network ids "2" and "1".
                        double price = Math.max(PriceFormatter.parseDouble(adInfo.ecpm, 0.0),
                                getChildPrice(adInfo)) / 1000.0;
                        if (price <= floorPrice) {
                            price = getFloorPrice(adInfo.adNetworkId, price);
                        }
                        setBidPlatformId(adInfo.adSourceName);
                        notifyRequestAdSuccess(price);
                        reportUnionBidRequestSuccess(price);
                    } else {
                        setWFPlatformId(adInfo.adSourceName);
                        notifyRequestAdSuccess();
                    }
                } else {
                    // A load callback without adInfo is treated as a failure with an empty
                    // message.
                    notifyRequestAdFail("");
                }
            }

            @Override
            public void onAdLoadFailed(TPAdError error) {
                String logStr = " onAdLoadFailed 请求失败 code:" + error.getErrorCode() + " msg " + error.getErrorMsg();
                log(logStr);
                //如果不是竞价，上报请求
                if (!isBidding()) {
                    // In waterfall mode a failed load still counts as a request through
                    // reportRequestAd; in bidding mode only the failure is notified.
                    reportRequestAd();
                }
                notifyRequestAdFail(logStr);
            }

            @Override
            public void onAdImpression(TPAdInfo adInfo) {
                log(" onAdImpression ");

                notifyShowAd();

                // The ecpm is per thousand, so it is divided by 1000. The negated comparison also
                // catches NaN, and any non-positive result falls back to the adapter's stored
                // price from getAdPrice.
                double price = PriceFormatter.parseDouble(adInfo.ecpm, 0.0) / 1000.0;//单次美元
                if (!(price > 0)) {
                    price = getAdPrice().doubleValue();
                }
                //上报联盟收益
                reportAdRevenue(adInfo, price);
            }

            @Override
            public void onAdClicked(TPAdInfo adInfo) {
                log(" onAdClicked ");
                notifyClickAd();
            }

            @Override
            public void onBannerRefreshed() {
                log(" onBannerRefreshed ");
            }


            @Override
            public void onAdShowFailed(TPAdError error, TPAdInfo adInfo) {
                log(" onAdShowFailed ");
                notifyShowAdError(error.getErrorCode(), error.getErrorMsg());
            }

            @Override
            public void onAdClosed(TPAdInfo adInfo) {
                log(" onAdClosed ");
            }
        });

        //判断是否是竞价
        if (isBidding()) {
            //上报子平台商竞价请求
            reportChildBidRequest();
            //上报联盟竞价请求
            reportUnionBidRequest();
        } else {
            //上报联盟请求
            reportUnionRequest();
        }

        //是否开启了自刷新
        log("isOpenAutoRefresh : " + tpBanner.isOpenAutoRefresh());
        //刷新轮播请求时间
        setRotaRequestTime();
        //请求广告,这里会回调上面的方法
        tpBanner.loadAd(pid);
        // true only means the load was started; fill or failure arrives through the listener
        // above.
        return true;
    }

    @Override
    public void startShowAd() {
        // The bidding result is saved synchronously with the childPlacementId of the last load,
        // before the view is posted to the UI thread.
        log(" startShowAd ");

        //判断ctx不存在就不用展示广告，直接返回
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        //保存竞败信息
        BiddingReporter.getInstance().saveBiddingPrice(childPlacementId, getAdPrice(), getLosePrice(), getLosePlat());

        //展示广告，需要在ui线程中更新ui
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log(" showBannerView");
                if (tpBanner != null) {
                    //展示广告
                    ViewGroup parent = (ViewGroup) tpBanner.getParent();
                    // The banner is detached from any earlier parent before addAdView, because an
                    // Android View can have only one parent and adding it again would throw.
                    if (parent != null) {
                        parent.removeView(tpBanner);
                    }
                    addAdView(tpBanner);
                }
            }
        });
    }

    /****************************************** 激活相关参数的填充 ************************************************/

    /**
     * 修改竞价id
     */
    private void setBidPlatformId(String platName) {
        //判断展示广告的来源,如果来源是Adx或Advalue，则作为特殊平台商报数据,否则作为标准回传平台商报数据
        if (TextUtils.equals(platName, "Adx")
                || TextUtils.equals(platName, "Advalue")) {
            //设置是特殊平台商
            canReportData = true;
        } else {
            //设置不是特殊平台商
            canReportData = false;

            // Sources other than "Adx" and "Advalue" need a virtual-id mapping; without one,
            // bidding reports are off and the extra parameters are left as they were.
            if (mVirIds == null) {
                canReportBidding = false;
                return;
            }

            //设置是否是竞价激活
            if (mVirIds.bidding == 1) {
                // Only a mapping whose bidding field equals 1 enables bidding reports.
                canReportBidding = true;
            } else {
                canReportBidding = false;
            }
            // These keys are what getExtraReportParameter returns. This class never clears the
            // map, so values from an earlier load stay until they are overwritten.
            extraReportParameter.put("platformId", mVirIds.platformId);
            extraReportParameter.put("adzPlat", mVirIds.adzPlat);
            extraReportParameter.put("adIdVals", mVirIds.virId);
            extraReportParameter.put("isSubPlat", getMediationType());
            extraReportParameter.put("pPlatId", adPlatConfig.platId);
        }
    }

    /**
     * 修改瀑布流id
     */
    private void setWFPlatformId(String platName) {
        //判断展示广告的来源,如果来源是Adx或Advalue，则作为特殊平台商报数据,否则作为标准回传平台商报数据
        if (TextUtils.equals(platName, "Adx")
                || TextUtils.equals(platName, "Advalue")) {
            //设置是特殊平台商
            canReportData = true;

            // In waterfall mode only the "Adx" and "Advalue" sources count a request at load time;
            // failed loads are counted in onAdLoadFailed.
            reportRequestAd();
        } else {
            //设置不是特殊平台商
            canReportData = false;
        }
    }
    /****************************************** 算法的ecpm填充 ************************************************/

    /**
     * 获取子平台商的竞价
     */
    private double getChildPrice(TPAdInfo adInfo) {
        // Only network id "2" looks up a stored child price. Any other id contributes 0, so the
        // bid then rests on the reported ecpm alone.
        if ("2".equalsIgnoreCase(adInfo.adNetworkId)) {
            String childPlacementId = TradPlusSdkManager.getInstance().getTpPlacementId(adInfo, adzConfig.adzType);
            return BiddingReporter.getInstance().getChildPrice(childPlacementId, mPid);
        }
        return 0.00;
    }

    /**
     * 获取地板价
     */
    private double getFloorPrice(String networkId, double price) {
        // For network ids "2" and "1", a low bid is reported through reportFilledValueEvent with
        // its original price, recorded in adNetWorkName and replaced by floorPrice; other networks
        // keep their own price. For example, with floor 0.003, network "1" and price 0.001, the
        // method returns 0.003 and adNetWorkName becomes "1".
        if ("2".equalsIgnoreCase(networkId)
                || "1".equalsIgnoreCase(networkId)) {
            reportFilledValueEvent(networkId, childPlacementId, price);
            adNetWorkName = networkId;
            return floorPrice;
        }
        return price;
    }
}
