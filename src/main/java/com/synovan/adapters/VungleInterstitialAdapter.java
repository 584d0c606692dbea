/*
 * Wraps the Vungle SDK interstitial for server-to-server bidding. preLoadBid builds a bid request
 * carrying the SDK bidding token and an optional floor price, and onBidResult keeps the winning
 * payload as ad markup. startRequestAd loads that markup into a new InterstitialAd, and
 * startShowAd plays it on the UI thread. A single listener converts SDK load, impression, click,
 * failure and close callbacks into the base class notifications.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.InterstitialAd;
import com.vungle.ads.InterstitialAdListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;

import java.util.Map;

public class VungleInterstitialAdapter extends BaseBidVideoAdapter {
    public static final int ADPLAT_S2S_ID = 790;
    private String adMarkup;
    private bidding.BidResponse resultBidder;
    private String placementId = null;
    private InterstitialAd mInterstitialAd;

    /**
     * One listener instance is shared by every InterstitialAd this adapter creates. A play failure
     * reports the error and then a close, so callers waiting for a close are still released.
     */
    private InterstitialAdListener mInterstitialAdListener = new InterstitialAdListener() {
        @Override
        public void onAdEnd(@NonNull BaseAd baseAd) {
            log("onAdEnd ");
            notifyCloseAd();
        }


        @Override
        public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
            log("onAdFailedToPlay "+vungleError.getErrorMessage());
            notifyShowAdError(vungleError.getCode(),vungleError.getErrorMessage());
            notifyCloseAd();
        }

        @Override
        public void onAdStart(@NonNull BaseAd baseAd) {
        }

        @Override
        public void onAdImpression(@NonNull BaseAd baseAd) {
            log("onAdImpression ");
            notifyShowAd();
        }

        @Override
        public void onAdClicked(@NonNull BaseAd baseAd) {
            log("onAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onAdLeftApplication(@NonNull BaseAd baseAd) {
        }

        @Override
        public void onAdLoaded(@NonNull BaseAd baseAd) {
            log("onAdLoaded ");
            // Uses an empty creative id when the SDK gives no ad object.
            setCreativeId(null != baseAd?baseAd.getCreativeId():"");
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
            log("onAdFailedToLoad "+vungleError.getErrorMessage());
            notifyRequestAdFail("no ad");
        }
    };

    public VungleInterstitialAdapter(Context context, config.AdzSettings adzSettings, config.AdPlatConfig adPlatConfig, listeners.AdLoadListener2 adLoadListener) {
        super(context, adzSettings, adPlatConfig, adLoadListener);
    }
    private void log(String msg) {
        logging.LogUtil.LogDByDebug(adPlatConfig.platId + "------Vungle S2S Interstitial " + msg);
    }

    @Override
    public void onBidResult(bidding.BidResponse bidResponse) {
        log( " onBidResult");
        this.resultBidder = bidResponse;
        // The bid payload is the ad markup that startRequestAd later passes to load, so this must
        // run first.
        this.adMarkup = bidResponse.getPayLoad();
        notifyBidPrice(bidResponse.getPrice());
    }

    @Override
    public void receiveBidResult(boolean isWin, double price, String lossWinUrl, Map<String, Object> extra) {
        super.receiveBidResult(isWin, price, lossWinUrl, extra);
        // 处理win Url or Lose url

        if (resultBidder == null) {
            return;
        }
        notifyDisplayWinner(isWin, this.resultBidder.getNurl(), this.resultBidder.getLurl(), price, lossWinUrl);

    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
    }

    @Override
    public bidding.BidRequest preLoadBid() {

        log(" preLoadBid:"+adPlatConfig.adIdVals);
        String[] appInfos = adPlatConfig.adIdVals.split(",");
        if (appInfos.length < 2) {
            return null;
        }
        // The placement id is stored here for startRequestAd, so preLoadBid must have parsed
        // adIdVals first, or the ad is created with a null placement.
        placementId = appInfos[1];
        boolean isInit = VungleSdkManager.getInstance().isInit();
        // When the SDK is not yet initialised, this starts initialisation with the app id and
        // returns null, skipping this bid round; a later call after init completes builds the
        // request.
        if (!isInit)
        {
            VungleSdkManager.getInstance().initSDK(ctx,appInfos[0],null);
            log(" vungle s2s not init");
            return null;
        }
        // The token is taken with the application context, so it does not depend on the current
        // activity.
        String token = VungleAds.getBiddingToken(appcontext.AppContextHolder.getContext().getApplicationContext());
        bidding.BidRequest bidRequest = new bidding.BidRequest()
                .setAppId(appInfos[0])
                .setPlacementId(placementId)
                .setPlatId(utils.PriceFormatter.format(7))
                .setAdzTag(utils.PriceFormatter.format(adPlatConfig.platId))
                .setInstl( 1 )
                .setToken(token)
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);

        // The floor is sent unless the custom param is exactly "0". A missing key compares as not
        // equal, so it also sends the floor: absent gives true, "0" gives false, and "1" gives
        // true.
        boolean s2s_return_floor_price = !TextUtils.equals(adzConfig.customParams.get("s2s_return_floor_price"), "0");
        if (s2s_return_floor_price)
        {
            bidRequest.setS2s_return_floor_price(s2s_return_floor_price);
            // The floor value comes from the configured ad price and is always marked as USD.
            bidRequest.setBidFloor(getConfigAdPrice());
            bidRequest.setBidFloorCur("USD");
        }
        return bidRequest;
    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
    }

    @Override
    public boolean startRequestAd() {
        log( "广告开始 ");
        AdConfig adConfig = new AdConfig();
        // Each call replaces any earlier InterstitialAd. It returns true at once, and the load
        // outcome arrives through the shared listener.
        mInterstitialAd = new InterstitialAd(ctx,placementId,adConfig);
        mInterstitialAd.setAdListener(mInterstitialAdListener);
        mInterstitialAd.load(adMarkup);
        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd" );
        if (ctx == null || ((Activity)ctx).isFinishing())
        {
            return;
        }
        ((Activity)ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Playing only when the SDK reports the ad as playable; otherwise the show request
                // is dropped without any callback.
                if (isLoaded())
                {
                    mInterstitialAd.play(ctx);
                }
            }
        });
    }

    @Override
    public boolean isLoaded()
    {
        return mInterstitialAd!=null&&mInterstitialAd.canPlayAd();
    }
}
