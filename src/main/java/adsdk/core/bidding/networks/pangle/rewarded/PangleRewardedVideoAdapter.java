/*
 * Bids with a Pangle rewarded ad and then serves it. loadBid loads a PAGRewardedAd, reads its
 * price from the media extra info into bidPrice and releases the caller's latch. loadAd reuses
 * that ad, reports it as loaded and attaches an interaction listener that forwards show, click,
 * dismiss and reward events, while show displays the ad on the UI thread. reportBidResult tells
 * Pangle whether the bid won or lost. The order loadBid, loadAd, show matters, because only a
 * successful loadBid sets rewardedAd and only loadAd attaches the interaction listener.
 */
package adsdk.core.bidding.networks.pangle.rewarded;

import adsdk.core.bidding.networks.base.AdAdapter;
import adsdk.core.bidding.networks.base.AdAdapterListener;
import adsdk.common.config.AdConfig;
import adsdk.common.log.AdLogger;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest;
import com.pdragon.common.utils.ConvertUtil;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class PangleRewardedVideoAdapter extends AdAdapter {

    private static String logTag = "DAU-Bidding-" + "PangleRewardedVideoAdController";


    private Context context;
    private PAGRewardedAd rewardedAd;
    private AdAdapterListener listener;
    private AdConfig adConfig;

    public PangleRewardedVideoAdapter(Context context, AdConfig adConfig) {
        this.context = context;
        this.adConfig = adConfig;
    }

    private void logEvent(String value) {
        AdLogger.LogDByDebug(logTag + "-" + value);
    }

    /**
     * Price from the last loadBid, 100 times the reported price. It stays 0 when loading fails or
     * no media extra info is present.
     */
    private double bidPrice;

    @Override
    public void loadBid(CountDownLatch latch) {

        // Uses the second comma-separated value of adIdVals; a value with no comma makes this
        // index throw.
        String adId = adConfig.adIdVals.split(",")[1];

        // Clearing both fields means a failed load leaves no price or ad from an earlier round, so
        // loadAd then reports a load failure.
        bidPrice = 0;
        rewardedAd = null;

        PAGRewardedAd.loadAd(adId, new PAGRewardedRequest(), new PAGRewardedAdLoadListener() {
            @Override
            public void onAdLoaded(PAGRewardedAd ad) {
                rewardedAd = ad;
                logEvent(" onRewardVideoAdLoad ");

                // A loaded ad without media extra info keeps bidPrice at 0 but is still stored and
                // can still be served.
                if (rewardedAd != null && rewardedAd.getMediaExtraInfo() != null) {
                    double priceVal = ConvertUtil.toDouble(rewardedAd.getMediaExtraInfo().get("price"));
                    logEvent("pangle auction success price " + priceVal);
                    // For example, a price of 2.5 stores 250.
                    bidPrice = priceVal * 100;
                    // Both branches here and onError count down once, so the waiting caller is
                    // released on every outcome.
                    latch.countDown();
                } else {
                    latch.countDown();
                }
            }

            @Override
            public void onError(int code, String msg) {
                logEvent(" onError code " + code + " msg " + msg);
                latch.countDown();
            }
        });
    }

    @Override
    public void loadAd(com.facebook.biddingkit.gen.eJSn bidResponse) {
        logEvent(" loadAd ");

        if (listener != null) {
            listener.onAdRequest();
        }
        // Success is decided only by whether loadBid stored an ad; bidResponse is not read.
        if (rewardedAd != null) {
            if (listener != null) {
                listener.onAdLoaded();
            }
            // The interaction listener is attached here rather than in loadBid, so an ad shown
            // without a prior loadAd would not forward its events to the AdAdapterListener.
            rewardedAd.setAdInteractionListener(new PAGRewardedAdInteractionListener() {
                @Override
                public void onAdShowed() {
                    logEvent(" onAdShow ");
                    if (listener != null) {
                        listener.onAdShow();
                    }
                }

                @Override
                public void onAdClicked() {
                    logEvent(" onAdVideoBarClick ");
                    if (listener != null) {
                        listener.onAdClick();
                    }
                }

                @Override
                public void onAdDismissed() {
                    logEvent(" onAdClose ");
                    if (listener != null) {
                        listener.onAdClosed();
                    }
                }

                // A failed reward grant is neither logged nor forwarded to the listener.
                @Override
                public void onUserEarnedRewardFail(int i, String s) {

                }

                @Override
                public void onUserEarnedReward(PAGRewardItem pagRewardItem) {
                    logEvent(" onVideoComplete ");
                    if (listener != null) {
                        listener.onAdCompleted();
                    }
                }
            });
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
                // The cast needs an Activity context; when no ad is loaded, nothing is shown and
                // no event fires.
                if (rewardedAd != null) {
                    rewardedAd.show((Activity) context);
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

    @Override
    public void reportBidResult(boolean isWinBid, double winCpm, int loseCode, Map<String, Object> ext) {
        // Without a loaded ad there is nothing to report the result to, so the call returns early.
        if (rewardedAd == null) {
            return;
        }
        if (isWinBid) {
            // A win is reported with 0.0 as the price argument; winCpm is used only on the loss
            // path.
            rewardedAd.win(0.0);
        } else {
            String loseReason = "The bid lost the auction because the bid price was not high enough.";
            String winBidder = "";
            // A loss passes the winning CPM together with the fixed reason text above.
            rewardedAd.loss(winCpm, loseReason, winBidder);

        }
    }

}
