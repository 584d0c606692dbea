/*
 * Runs a HyBid rewarded ad in two phases for the bidding layer. loadBid requests the ad, converts
 * its bid points into bidPrice and releases the caller's latch. loadAd later reports whether that
 * same ad is ready instead of fetching again, and show plays the ready ad on the UI thread. The
 * listener given to HyBidRewardedAd forwards open, close, click and reward events to the
 * AdAdapterListener. loadBid must come before loadAd; otherwise rewardedAd is null and loadAd
 * reports a load failure.
 */
package adsdk.core.bidding.networks.hybid.rewarded;

import adsdk.core.bidding.networks.base.AdAdapter;
import adsdk.core.bidding.networks.base.AdAdapterListener;
import adsdk.common.config.AdConfig;
import adsdk.common.log.AdLogger;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import java.util.concurrent.CountDownLatch;

import net.pubnative.lite.sdk.rewarded.HyBidRewardedAd;

public class HybidRewardedVideoAdapter extends AdAdapter {

    private static String logTag = "DAU-Bidding-" + "HybidVideoAdController";


    private Context context;
    private HyBidRewardedAd rewardedAd;
    private AdAdapterListener listener;
    private AdConfig adConfig;

    public HybidRewardedVideoAdapter(Context context, AdConfig adConfig) {
        this.context = context;
        this.adConfig = adConfig;
    }

    private void logEvent(String value) {
        AdLogger.LogDByDebug(logTag + "-" + value);
    }

    /**
     * Returned by getBidPrice: the CPM scaled by 100. It stays 0 when the load fails or carries no
     * positive points.
     */
    private double bidPrice;

    @Override
    public void loadBid(CountDownLatch latch) {

        // Takes the second comma-separated value of adIdVals, so "x,y" gives "y"; a value with no
        // comma makes this index throw.
        String adId = adConfig.adIdVals.split(",")[1];

        // Reset so that a failed load does not keep the previous round's price.
        bidPrice = 0;

        rewardedAd = new HyBidRewardedAd(context, adId, new HyBidRewardedAd.Listener() {
            @Override
            public void onRewardedLoaded() {
                Integer point = rewardedAd.getBidPoints();
                logEvent(" onAdLoaded point " + point);
                // Only a positive point count sets a price; for example, 1500 points give a CPM of
                // 1.5 and a bidPrice of 150.
                if (point > 0) {
                    // bid points are thousandths of the price
                    double cpm = point / 1000.0;
                    logEvent("hybid auction success price " + cpm);
                    bidPrice = cpm * 100;
                }
                // The success and failure paths each count down once, so the thread waiting on the
                // latch is released whatever the outcome.
                latch.countDown();
            }

            @Override
            public void onRewardedLoadFailed(Throwable throwable) {
                logEvent(" onRewardedLoadFailed " + throwable.getMessage());
                latch.countDown();
            }

            @Override
            public void onRewardedOpened() {
                logEvent(" onRewardedOpened ");
                if (listener != null) {
                    listener.onAdShow();
                }
            }

            @Override
            public void onRewardedClosed() {
                logEvent(" onRewardedClosed ");
                if (listener != null) {
                    listener.onAdClosed();
                }
            }

            @Override
            public void onRewardedClick() {
                logEvent(" onRewardedClick ");
                if (listener != null) {
                    listener.onAdClick();
                }
            }

            @Override
            public void onReward() {
                logEvent(" onReward ");
                if (listener != null) {
                    listener.onAdCompleted();
                }
            }
        });

        rewardedAd.load();
    }

    @Override
    public void loadAd(com.facebook.biddingkit.gen.eJSn bidResponse) {
        logEvent(" loadAd ");
        if (listener != null){
            listener.onAdRequest();
        }

        // No new request is made here. bidResponse is not read, and the result depends only on the
        // ad that loadBid loaded.
        if (rewardedAd != null && rewardedAd.isReady()) {
            if (listener != null) {
                listener.onAdLoaded();
            }
        } else {
            if (listener != null) {
                listener.onAdLoadFailed();
            }
        }
    }

    @Override
    public void show() {
        logEvent(" showAd ");
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The cast needs an Activity context. If the ad is not ready, the call does
                // nothing and no event reaches the listener.
                if (rewardedAd != null && rewardedAd.isReady()) {
                    rewardedAd.show();
                }
            }
        });
    }

    @Override
    public void attachContainer(ViewGroup viewContainer) {

    }

    @Override
    public void setListener(AdAdapterListener listenera) {
        this.listener = listenera;
    }

    @Override
    public void destroy() {

    }

    @Override
    public double getBidPrice() {
        return bidPrice;
    }

}
