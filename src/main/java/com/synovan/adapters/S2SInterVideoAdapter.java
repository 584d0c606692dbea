/*
 * Bids server-side with an OpenRTB request and plays the winning VAST video as an interstitial.
 * The base handleBidder obtains the request from preLoadBid. onBidResult stores the response, sets
 * the request timeout and submits the net price. startRequestAd then builds a VastRewardVideo from
 * the stored markup and wires its playback events to the base notify methods. Win, loss and
 * display notices use URLs from the stored response.
 */
package com.synovan.adapters;

import android.content.Context;
import android.text.TextUtils;

import com.common.common.OnlineConfigHelper;

import java.util.Map;

import bid.BidRequest;
import bid.BidResponse;
import config.AdPlatConfig;
import config.AdzSettings;
import listener.AdLoadListener2;
import tools.PriceFormatter;
import util.AdRealPriceHelper;
import util.LogUtil;
import vast.VastLoadListener;
import vast.VastRewardVideo;
import vast.VastVideoListener;

public class S2SInterVideoAdapter extends BaseBidVideoAdapter {

    /**
     * 当前广告平台
     */
    public static final int ADPLAT_S2S_ID = 3;
    private static final String TAG = "------Ortb S2S Inter Video ";
    private VastRewardVideo mVastRewardVideo;
    /**
     * Ad markup from the last bid response; startRequestAd needs onBidResult to have run first.
     */
    private String vastXml;
    /**
     * Last bid response, or null before any bid; receiveBidResult and receiveBidShow send no
     * notice while it is null.
     */
    private BidResponse resultBidder;

    public S2SInterVideoAdapter(Context context, AdzSettings adzSettings, AdPlatConfig adPlatConfig, AdLoadListener2 listener) {
        super(context, adzSettings, adPlatConfig, listener);
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

    @Override
    public BidRequest preLoadBid() {
        log(" prLoadBid");
        return new BidRequest()
                .setPlatId(adPlatConfig.platType + "")
                .setAdzTag(PriceFormatter.getAdzTag(adPlatConfig.platId))
                .setAdzType(adzConfig.adzType)
                .setzKey(adzConfig.adzCode)
                .setOpenRtb(1)
                .setMaterialType(3)
                .setIdVal(adPlatConfig.adIdVals);
    }

    @Override
    public void onBidResult(final BidResponse resultBidder) {
        log("onBidResult ");
        this.resultBidder = resultBidder;
        //请求超时时间（秒）可由在线参数配置，默认30秒，最少10秒
        String tmoutCacheStr = OnlineConfigHelper.getOnlineConfigParams("algorix_request_time");
        int tmoutCache = 30;
        if (!TextUtils.isEmpty(tmoutCacheStr)) {
            try {
                tmoutCache = Integer.parseInt(tmoutCacheStr);
            } catch (Exception e) {
                //解析失败时使用默认值
            }
        }
        // The value is in seconds and floored at 10. For example, a configured 5 becomes 10000 ms,
        // and an unparsable value keeps 30000 ms.
        setReqOutTime(Math.max(10, tmoutCache) * 1000);
        vastXml = resultBidder.getAdm();
        // Unescapes quotes in the markup before it is handed to the VAST player.
        vastXml = vastXml.replace("\\\"", "\"");
        // The raw bid price is converted with sharePercent before notifyBidPrice applies the floor
        // and timeout rules.
        notifyBidPrice( AdRealPriceHelper.getInstance().getAdRealPrice(resultBidder.getPrice(),adPlatConfig.sharePercent));
    }

    @Override
    public void receiveBidResult(boolean isWin, double myprice, String higherplatID, Map<String, Object> extra) {
        // The base call sets the flag that makes checkReceiveBidResult ignore later results, so
        // the platform gets one win or loss notice per bid.
        super.receiveBidResult(isWin, myprice, higherplatID, extra);
        if(resultBidder == null) return;
        notifyDisplayWinner(isWin, resultBidder.getNurl(), resultBidder.getLurl(),
                AdRealPriceHelper.getInstance().getReceiveBidPrice(resultBidder.getPrice(),adPlatConfig.sharePercent), higherplatID);

    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache ");
        if (mVastRewardVideo != null) {
            mVastRewardVideo.destroy();
        }
    }

    @Override
    public boolean isLoaded() {
        // Ready only once a video exists and reports that it can play.
        return mVastRewardVideo != null && mVastRewardVideo.isReady();
    }

    @Override
    public void requestTimeOut() {
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        // A new player is built for each request from the markup of the latest bid.
        mVastRewardVideo = new VastRewardVideo(ctx, vastXml, adzConfig.adzType, adPlatConfig.platId);
        mVastRewardVideo.setVideoListener(new VastVideoListener() {
            @Override
            public void onReward() {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onClose() {
                log(" onClose");
                notifyCloseAd();
            }

            @Override
            public void onDisplay() {
                log("onDisplay");
                // Besides the show notification, a display sends the bid's display notice through
                // receiveBidShow.
                notifyShowAd();
                receiveBidShow();
            }

            @Override
            public void onShowError() {
                log("onShowError ");
                notifyShowAdError(0, "error");
            }

            @Override
            public void onClick() {
                log("click");
                notifyClickAd();
            }
        });
        mVastRewardVideo.load(new VastLoadListener() {
            @Override
            public void onAdLoad() {
                log(" onAdLoad ");
                notifyRequestAdSuccess();
            }

            @Override
            public void onAdFail() {
                // Retries reuse the same listener until the player stops allowing them; only then
                // is the failure reported.
                if(mVastRewardVideo.canRetry()){
                    log("retry ");
                    mVastRewardVideo.load(this);
                }else{
                    log("onAdFail ");
                    notifyRequestAdFail("");
                }

            }
        });
        // Always returns true; load results arrive later through the listener.
        return true;
    }

    @Override
    public void startShowAd() {
        log("startShowAd ");
        if (mVastRewardVideo != null) {
            mVastRewardVideo.show();
        }
    }


    private void receiveBidShow() {
        // Sends the display notice with the raw bid price, not the share-adjusted price used in
        // the auction.
        if(resultBidder !=null){
            notifyAdDisplay(resultBidder.getBurl(), resultBidder.getPrice());
        }
    }

}
