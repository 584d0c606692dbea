/*
 * Runs a Maticoo interstitial through server-side bidding. preLoadBid builds a BidRequest with a
 * bidding token for the placement, or starts SDK initialization instead when needed. onBidResult
 * stores the response and its bid id, and startRequestAd loads the ad with that bid id only after
 * a response has arrived. The listener maps load, display, click and close events to the base
 * class notifications, and startShowAd shows the ad on the UI thread only once it is ready.
 * placementId, requestId and resultBidder are shared across these steps, and onFinishClearCache
 * destroys the placement's ad.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.maticoo.sdk.ad.interstitial.InterstitialAd;
import com.maticoo.sdk.ad.interstitial.InterstitialAdListener;
import com.maticoo.sdk.core.MaticooAds;

import bidding.BidRequest;
import bidding.BidResponse;
import config.AdPlatConfig;
import config.AdzSettings;
import listener.AdLoadListener2;
import utils.LogUtil;

import java.util.Map;

public class MaticooS2sInterstitial extends BaseBidVideoAdapter {
    private static final String TAG = "------ZMaticoo S2S Interstitial ";
    public static final int ADPLAT_S2S_ID = 256;
    /**
     * Guards onAdDisplayFailed so at most one show error and close are reported per adapter
     * instance; nothing here resets it.
     */
    private boolean isReportShowError = false;
    private String placementId;
    /**
     * Bid id from onBidResult; startRequestAd refuses to load while it is empty, which enforces
     * the bid-before-load order.
     */
    private String requestId;
    private BidResponse resultBidder;

    private InterstitialAdListener mInterstitialAdListener = new InterstitialAdListener() {

        @Override
        public void onAdLoadSuccess (String p0) {
            log("onAdLoadSuccess ");
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdLoadFailed (String p0, com.maticoo.sdk.ad.utils.error.Error error) {

            String errStr = "";
            if (error != null) {
                errStr = "errcode: " + error.getCode() + " errMsg: " + error.getMessage();
            }
            log("onAdLoadFailed " + errStr);

            notifyRequestAdFail(errStr);

        }

        @Override
        public void onAdDisplayed (String p0) {
            log("onAdDisplayed ");
            notifyShowAd();
        }

        @Override
        public void onAdDisplayFailed (String p0, com.maticoo.sdk.ad.utils.error.Error error) {

            String errStr = "";
            if (error != null) {
                errStr = "errcode: " + error.getCode() + " errMsg: " + error.getMessage();
            }
            log("onAdDisplayFailed " + errStr);

            // Repeat display failures are only logged; the first one also reports the ad as
            // closed.
            if (isReportShowError) {
                return;
            }
            isReportShowError = true;

            notifyShowAdError(0, errStr);
            notifyCloseAd();
        }

        @Override
        public void onAdClicked (String p0) {
            log("onAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onAdClosed (String p0) {
            log("onAdClosed ");
            notifyCloseAd();
        }
    };

    public MaticooS2sInterstitial(Context context, AdzSettings adzSettings, AdPlatConfig adPlatConfig, AdLoadListener2 listener) {
        super(context, adzSettings, adPlatConfig, listener);
    }

    /**
     * The listener is registered for placementId before loading so callbacks from this load reach
     * it, and the bid id ties the load to the bid that was placed.
     */
    private void loadInter(){
        InterstitialAd.setAdListener(placementId,mInterstitialAdListener);
        InterstitialAd.loadAd(placementId,requestId);
    }

    @Override
    public boolean isLoaded() {
        return InterstitialAd.isReady(placementId);
    }

    /**
     * 生成竞价请求
     */
    @Override
    public BidRequest preLoadBid() {
        log(" preLoadBid:" + adPlatConfig.adIdVals);
        String[] adsIds = adPlatConfig.adIdVals.split(",");
        // Needs the app id at index 0 and the placement id at index 1; a null return means no bid
        // is made this round, including while the SDK is still being initialized.
        if (adsIds.length < 2) {
            return null;
        }

        if (!MaticooSdkManager.getInstance().isInit()) {
            MaticooSdkManager.getInstance().initSDK(ctx, adsIds[0], null);
            return null;
        }

        placementId = adsIds[1];
        // The same timestamp is used to create the token and is sent in the request.
        long timestamp = System.currentTimeMillis();
        String token = MaticooAds.getBiddingToken(placementId, timestamp);
        BidRequest request = new BidRequest()
                .setAppId(adsIds[0])
                .setPlacementId(placementId)
                .setPlatId("163")
                .setAdzTag(""+adPlatConfig.platId)
                .setToken(token)
                .setTimestamp(timestamp)
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);


        // Only the exact value "0" turns the floor off; a missing key or any other value sets the
        // floor to getConfigAdPrice() in USD.
        String s2sReturnFloorPrice = adzConfig.customParams.get("s2s_return_floor_price");
        boolean s2s = !TextUtils.equals(s2sReturnFloorPrice, "0");
        if (s2s) {
            request.setS2s_return_floor_price(s2s);
            request.setBidFloor(getConfigAdPrice());
            request.setBidFloorCur("USD");
        }

        return request;
    }

    @Override
    public void onBidResult(BidResponse bidResult) {
        log(" onBidResult");
        resultBidder = bidResult;
        // The bid id becomes the request id used by loadInter, and the bid price is reported back.
        requestId = resultBidder.getBidId();
        notifyBidPrice(resultBidder.getPrice());
    }


    /**
     * 竞价结果通知
     *
     * @param isWin
     * @param winnerPrice
     * @param lossReason
     */
    @Override
    public void receiveBidResult(boolean isWin, double winnerPrice, String lossReason, Map<String, Object> ext) {
        super.receiveBidResult(isWin, winnerPrice, lossReason, ext);

        // Win and loss URLs come from the stored response, so no notice is sent when no bid
        // response has arrived.
        if (resultBidder == null) {
            return;
        }

        notifyDisplayWinner(isWin, resultBidder.getNurl(), resultBidder.getLurl(), winnerPrice, lossReason);
    }

    @Override
    public boolean startRequestAd() {

        if (ctx==null || ((Activity) ctx).isFinishing() || TextUtils.isEmpty(requestId)) {
            return false;
        }
        log("startRequestAd ");
        loadInter();
        return true;
    }

    @Override
    public void startShowAd() {

        log("startShowAd");
        if(ctx==null || ((Activity)ctx).isFinishing()){
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The ad is shown only when the SDK reports it ready for this placement; otherwise
                // the call does nothing.
                if (isLoaded()) {
                    InterstitialAd.showAd(placementId);
                }
            }
        });
    }


    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        InterstitialAd.destroy(placementId);
        mInterstitialAdListener = null;
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

}
