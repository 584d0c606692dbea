/*
 * Wraps the Mintegral bidding native SDK as a banner adapter that works in two phases. preLoadBid
 * reads the unit id from the comma-separated config, starts a client-side bid and reports the
 * price later through notifyBidPrice, keeping a successful response in responsed. receiveBidResult
 * sends the win or loss notice for that response. startRequestAd then loads the ad with the stored
 * bid token, and the shared listener checks the first campaign, builds and renders a
 * NativeBannerView, and caches it. startShowAd binds that cached view to the campaign and adds it
 * to the container, while the impression is reported later by the SDK callback.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mbridge.msdk.mbbid.out.BidListennning;
import com.mbridge.msdk.mbbid.out.BidLossCode;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.mbbid.out.BidResponsed;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.Frame;
import com.mbridge.msdk.out.MBBidNativeHandler;
import com.mbridge.msdk.out.NativeListener;
import com.mbridge.msdk.widget.MBAdChoice;

import java.util.List;
import java.util.Map;

import bid.BidRequest;
import config.AdPlatConfig;
import config.AdzConfig;
import listener.AdEventListener;
import utils.LogUtil;
import view.NativeBannerView;

public class MintegralC2SNativeBanner extends BannerAdapterBase {

    private MBBidNativeHandler mMBNativeHandler;
    /**
     * Successful bid response stored by preLoadBid; its token drives bidLoad and its notices are
     * sent in receiveBidResult, and it stays null when the bid failed.
     */
    private BidResponsed responsed;
    private Campaign campaign = null;
    private NativeBannerView mNativeBannerView;
    /**
     * Set only when rendering succeeds; startShowAd shows nothing while it is null.
     */
    private NativeBannerView cacheNativeBannerView = null;

    public static final int ADPLAT_C2S_ID = 327;

    /**
     * Third comma field of adIdVals, set by preLoadBid; startRequestAd parses its own copy instead
     * of reading this.
     */
    public String mUnitid;

    public MintegralC2SNativeBanner(ViewGroup viewGroup, Context context, AdzConfig adzConfig, AdPlatConfig adPlatConfig, AdEventListener adEventListener) {
        super(viewGroup, context, adzConfig, adPlatConfig, adEventListener);
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Mintegral C2S Native Banner " + msg);
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        if (mNativeAdListener != null) {
            mNativeAdListener = null;
        }

        // Releases the bid handler and detaches the listener before dropping the reference.
        if (mMBNativeHandler != null) {
            mMBNativeHandler.bidRelease();
            mMBNativeHandler.setAdListener(null);
            mMBNativeHandler = null;
        }

        if (campaign != null) {
            campaign = null;
        }

        if (cacheNativeBannerView != null) {
            cacheNativeBannerView = null;
        }
    }

    @Override
    public BidRequest preLoadBid() {
        log(" preLoadBid");

        String[] adIdSplit = adPlatConfig.adIdVals.split(",");

        // adIdVals needs at least three comma fields with the unit id third; e.g. "a,b,u1" gives
        // u1, while "a,b" gives no bid.
        if (adIdSplit.length < 3) {
            return null;
        }
        mUnitid = adIdSplit[2];
        if (TextUtils.isEmpty(mUnitid)) {
            return null;
        }

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return null;
        }

        //sdk init
        if (!MintegralSdkManager.getInstance().isInit()) {
            // When the SDK is not yet initialized this only starts initialization and returns
            // null, so no bid is made on this call; a later preLoadBid after init can bid.
            MintegralSdkManager.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
            return null;
        }

        BidManager bidManager = new BidManager("", mUnitid);
        bidManager.setBidListener(new BidListennning() {
            @Override
            public void onFailed(String msg) {
                log("onFailed msg " + msg);

                // A failed bid is answered with a zero price rather than left without a price, and
                // an earlier round's response is dropped.
                responsed = null;
                notifyBidPrice(0.0);
            }

            @Override
            public void onSuccessed(BidResponsed bidResponsed) {
                log("onSuccessed bidResponsed " + bidResponsed);
                // A response missing either the token or the price counts as no bid.
                if (bidResponsed == null || TextUtils.isEmpty(bidResponsed.getBidToken()) || TextUtils.isEmpty(bidResponsed.getPrice())) {
                    responsed = null;
                    notifyBidPrice(0.0);
                } else {
                    double bidPrice = Double.parseDouble(bidResponsed.getPrice());
                    responsed = bidResponsed;
                    // The parsed price is divided by 1000 before it is reported, e.g. "1500"
                    // becomes 1.5.
                    notifyBidPrice(bidPrice / 1000.0);
                }
            }
        });
        bidManager.bid();
        // An empty BidRequest is returned at once to show a bid is pending; the price itself
        // arrives later through the listener.
        return new BidRequest();
    }

    @Override
    public void receiveBidResult(boolean isWin, double winnerPrice, String lossReason, Map<String, Object> lossExt) {
        super.receiveBidResult(isWin, winnerPrice, lossReason, lossExt);

        // Notices go out only for a bid that succeeded; every loss uses the not-highest-price code
        // whatever lossReason says.
        if (responsed == null) {
            return;
        }
        if (isWin) {
            responsed.sendWinNotice(ctx);
        } else {
            responsed.sendLossNotice(ctx, BidLossCode.bidPriceNotHighest());
        }
    }

    @Override
    public boolean isPreLoadBid() {
        return true;
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        // Same three-field layout as preLoadBid; appKey is read but never checked.
        String[] adIdSplit = adPlatConfig.adIdVals.split(",");
        if (adIdSplit.length < 3) {
            return false;
        }

        String appId = adIdSplit[0];
        String appKey = adIdSplit[1];
        String unitId = adIdSplit[2];

        log(" unitid: " + unitId);

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(unitId)) {
            return false;
        }


        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The handler is built on the UI thread and set up for one ad with video allowed.
                Map<String, Object> properties = MBBidNativeHandler.getNativeProperties("", unitId);
                properties.put("ad_num", 1);
                properties.put("videoSupport", Boolean.TRUE);
                mMBNativeHandler = new MBBidNativeHandler(properties, ctx);

                mMBNativeHandler.setAdListener(mNativeAdListener);
                // bidLoad runs only when preLoadBid stored a response, so without a successful bid
                // no load is started here.
                if (mMBNativeHandler != null && responsed != null) {
                    mMBNativeHandler.bidLoad(responsed.getBidToken());
                }
            }
        });

        // true only means the load was scheduled; success or failure is reported later through
        // mNativeAdListener.
        return true;
    }

    private NativeListener.NativeAdListener mNativeAdListener = new NativeListener.NativeAdListener() {
        @Override
        public void onAdLoaded(List<Campaign> list, int i) {
            log("onAdLoaded");
            // Only the first campaign is used; a missing list, campaign, app name or image URL
            // fails the request.
            if (list == null || list.isEmpty()) {
                log("素材加载错误");
                notifyRequestAdFail("素材加载错误");
                return;
            }

            campaign = list.get(0);
            if (campaign == null || TextUtils.isEmpty(campaign.getAppName())) {
                log("素材加载错误");
                notifyRequestAdFail("素材加载错误");
                return;
            }

            if (TextUtils.isEmpty(campaign.getImageUrl())) {
                notifyRequestAdFail("url is null");
                return;
            }

            String appName = campaign.getAppName();
            String appDesc = campaign.getAppDesc();
            // Only a null call-to-action gets the default text; an empty one is kept as it is.
            String ctaText = campaign.getAdCall() == null ? "look over now" : campaign.getAdCall();

            if (mMBNativeHandler != null) {
                // The creative id is recorded before the view is built, so it is set even if
                // rendering later fails.
                String creativeId = mMBNativeHandler.getCreativeIdWithUnitId();
                log("creativeId:" + creativeId);
                setCreativeId(creativeId);
            }

            //build mNativeBannerView
            if (ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }

            MBAdChoice mbAdChoice = new MBAdChoice(ctx);
            mbAdChoice.setCampaign(campaign);

            NativeBannerView.NativeBannerViewBuilder builder = new NativeBannerView.NativeBannerViewBuilder();
            // Render type 0 with a fresh RelativeLayout as the ad layout, and the MBAdChoice tied
            // to this campaign as the options view.
            mNativeBannerView = builder.setRenderType(0)
                    .setNativeAdLayout(new RelativeLayout(ctx))
                    .setTitle(appName)
                    .setMediaUrl(campaign.getImageUrl())
                    .setDesc(appDesc)
                    .setCtaText(ctaText)
                    .setAdOptionsView(mbAdChoice)
                    .build(ctx);

            // Rendering is asynchronous; only onRenderSuccess caches the view and reports the
            // request as successful.
            mNativeBannerView.render(new NativeBannerView.NativeRenderListener() {
                @Override
                public void onRenderSuccess(NativeBannerView banner) {
                    log("onRenderSuccess");
                    cacheNativeBannerView = banner;
                    // 成功回调
                    notifyRequestAdSuccess();
                }

                @Override
                public void onRenderFail(String msg) {
                    log("onRenderFail: " + msg);
                    notifyRequestAdFail("onRenderFail");
                }
            });
        }

        @Override
        public void onAdLoadError(String s) {
            log("onAdLoadError: " + s);
            notifyRequestAdFail("onAdLoadError");
        }

        @Override
        public void onAdClick(Campaign campaign) {
            log("onAdClick");
            notifyClickAd();
        }

        @Override
        public void onAdFramesLoaded(List<Frame> list) {
            log("onAdFramesLoaded");
        }

        @Override
        public void onLoggingImpression(int adSourceType) {
            // The show is reported from this SDK impression callback, not from startShowAd.
            log("onLoggingImpression");
            notifyShowAd();
        }
    };

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //register view for interaction
                if (mMBNativeHandler == null || campaign == null || cacheNativeBannerView == null) {
                    return;
                }
                // All three values exist only after onAdLoaded and a successful render, so calling
                // startShowAd earlier shows nothing.
                mMBNativeHandler.registerView(cacheNativeBannerView, campaign);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // -1 is RelativeLayout.TRUE, which centers the full-width, content-height banner
                // in its parent.
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

                addAdView(cacheNativeBannerView, layoutParams);
            }
        });
    }
}
