/*
 * Adapts a Chartboost rewarded ad to the bidding layer's AdAdapter contract. loadAd builds a
 * Rewarded for the placement set earlier and caches it from the bid payload, and show plays it on
 * the UI thread once it is cached. One shared RewardedCallback turns Chartboost's load, show,
 * click, reward and dismiss events into AdAdapterListener calls. setPlacement and setListener
 * should run before loadAd, because the placement is read when the Rewarded is built and the
 * listener is read on each event; events that arrive while no listener is set are only logged.
 */
package adsdk.core.bidding.networks.chartboost.rewarded;

import adsdk.core.bidding.networks.base.AdAdapter;
import adsdk.core.bidding.networks.base.AdAdapterListener;
import adsdk.common.log.AdLogger;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.sdk.ads.Rewarded;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.RewardEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

public class ChartboostRewardedVideoAdapter extends AdAdapter {

    private static String logTag = "DAU-Bidding-" + "ChartboostRewardedVideoAdController";

    private Context context;
    private Rewarded rewarded;
    private String placement;
    private AdAdapterListener listener;
    /**
     * A single callback instance is reused by every Rewarded that loadAd creates, and each handler
     * checks listener for null, so events with no listener attached produce only a log line.
     */
    private RewardedCallback rewardedCallback = new RewardedCallback() {
        @Override
        public void onAdLoaded(@NonNull CacheEvent cacheEvent, @Nullable CacheError cacheError) {
            logEvent("onAdLoaded " + cacheEvent + " " + cacheError);
            // A null CacheError means the cache succeeded; any non-null error, whatever its kind,
            // is reported as a plain load failure with no detail passed on.
            if (cacheError == null) {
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
        public void onAdRequestedToShow(@NonNull ShowEvent showEvent) {
        }

        @Override
        public void onAdShown(@NonNull ShowEvent showEvent, @Nullable ShowError showError) {
            logEvent("onAdShown :" + showEvent + " " + showError);
            // When the show error carries no exception, neither onAdShowFailed nor onAdShow is
            // called for that show; when it has one, the exception's message becomes the failure
            // text.
            if (showError != null) {
                if (listener != null && showError.getException() != null) {
                    String errorMsg = "";
                    if (showError != null && showError.getException() != null) {
                        errorMsg = showError.getException().getMessage();
                    }
                    listener.onAdShowFailed(errorMsg);
                }
            } else {
                if (listener != null) {
                    listener.onAdShow();
                }
            }
        }

        @Override
        public void onAdClicked(@NonNull ClickEvent clickEvent, @Nullable ClickError clickError) {
            // clickError is not inspected, so every click callback is forwarded as a click, even
            // one that reports an error.
            logEvent("onAdClicked");
            if (listener != null) {
                listener.onAdClick();
            }
        }

        @Override
        public void onRewardEarned(@NonNull RewardEvent rewardEvent) {
            // The reward event is reported to the listener as completion; its content is not read.
            logEvent("onRewardEarned");
            if (listener != null) {
                listener.onAdCompleted();
            }
        }

        @Override
        public void onImpressionRecorded(@NonNull ImpressionEvent impressionEvent) {
            logEvent(" onImpressionRecorded");
        }

        @Override
        public void onAdDismiss(@NonNull DismissEvent event) {
            logEvent("onAdDismiss");

            if (listener != null) {
                listener.onAdClosed();
            }
        }
    };

    public ChartboostRewardedVideoAdapter(Context context) {
        this.context = context;
    }

    private void logEvent(String value) {
        AdLogger.LogDByDebug(logTag + "-" + value);
    }

    @Override
    public void loadAd(com.facebook.biddingkit.gen.eJSn bidResponse) {
        logEvent(" loadAd ");
        // The request event goes out before the Rewarded is built, so the listener sees it ahead
        // of the loaded or failed event for this load.
        if (listener != null){
            listener.onAdRequest();
        }

        // The ad is cached from the payload of the winning bid
        rewarded = new Rewarded(placement, rewardedCallback, null);
        // Each call replaces any earlier Rewarded; the outcome arrives later through
        // rewardedCallback.onAdLoaded, not from this method.
        rewarded.cache(bidResponse.getPayload());
    }

    @Override
    public void show() {
        logEvent(" showAd ");
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The cast above needs the constructor's context to be an Activity. If loadAd was
                // never called or caching has not finished, nothing is shown and no listener event
                // fires.
                if (rewarded != null && rewarded.isCached()) {
                    rewarded.show();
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

    /**
     * Read only when loadAd builds the Rewarded, so a change after loading affects only the next
     * load.
     */
    public void setPlacement(String placement) {
        this.placement = placement;
    }

    @Override
    public void destroy() {

    }
}
