/*
 * Bridges interstitial ad adapters to an app-facing InterListener: it builds adapters by
 * reflection, forwards their load, click, show and close events to the base controller and the
 * listener, and offers two show entry points. The interstitial-to-video mode keeps shared state in
 * the AdapterRegistry singleton. showInterstitialToVideo sets the flag and the best video price,
 * onShowAd reports the shown adapter's price, and onCloseAd or a failed show clears both. A
 * successful show posts TimeShowRunnable on mHandler as a timeout, and onShowAd cancels it.
 */
package ad.cluster;

import android.content.Context;
import android.text.TextUtils;

import com.synovan.adapters.AdapterCoreBase;
import com.synovan.adapters.BaseBidVideoAdapter;

import ad.config.AdPlatConfig;
import ad.config.AdzSettings;
import ad.listener.AdLoadListener2;
import ad.listener.InterListener;
import ad.manager.AdapterRegistry;

import java.lang.reflect.Constructor;
import java.util.List;

public class ClusterInterstitialController extends BaseShowAdController implements AdLoadListener2 {

    public String TAG = "DAUClusterInterstitialController";
    public Context ctx;
    public InterListener callbackListener;

    public ClusterInterstitialController(AdzSettings settings, Context context, InterListener callbackListener) {
        this.config = settings;
        this.ctx = context;
        this.callbackListener = callbackListener;
        AdType = "inters";
        // The adapter list is looked up under "inters" before AdType may switch to "game_inters",
        // so the INTERSTITAL5 slot reuses the plain interstitial adapter classes.
        adapters = (List) AdapterRegistry.getInstance().getAdapterClass().get(AdType);
        if (TextUtils.equals(settings.adzCode, "INTERSTITAL5")) {
            AdType = "game_inters";
        }
        // AdType is written back into settings before super.init, and the same settings object is
        // later passed to every adapter constructor.
        settings.AdType = AdType;
        super.init(context);
    }

    private void log(String s) {
    }

    private void reportIntersBack() {
        if (config == null) {
            return;
        }
        super.reportPlatformBack();
    }

    private void reportIntersRequest() {
        super.reportPlatformRequest();
    }

    @Override
    public AdapterCoreBase newDAUAdsdapter(Class<?> adapterClass, AdPlatConfig adPlatConfig) {
        AdapterCoreBase adapterObj = null;
        try {
            // The adapter class must declare exactly this public constructor signature. Any
            // failure, including the cast to BaseBidVideoAdapter, is printed and null is
            // returned.
            Constructor constructor = adapterClass.getConstructor(Context.class, AdzSettings.class, AdPlatConfig.class, AdLoadListener2.class);
            adapterObj = (BaseBidVideoAdapter) constructor.newInstance(ctx, config, adPlatConfig, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adapterObj;
    }

    @Override
    public void onBidPrice(BaseBidVideoAdapter interstitialAdapter) {
        super.onAdBidPrice(interstitialAdapter);
    }

    @Override
    public void onClickAd(BaseBidVideoAdapter interstitialAdapter) {
        callbackListener.onClickAd();
    }

    @Override
    public void onCloseAd(BaseBidVideoAdapter interstitialAdapter) {
        // When an interstitial stood in for a video, a new video request by price is triggered
        // before the flag and price are reset below.
        if(AdapterRegistry.getInstance().isIntToVideo()){
            AdapterRegistry.getInstance().intToVideoNewRequestVideoByPrice();
        }
        callbackListener.onCloseAd();
        AdapterRegistry.getInstance().setIntToVideo(false);
        AdapterRegistry.getInstance().setVideoBestPrice(0);
        super.onAdClosed(interstitialAdapter);
    }

    @Override
    public void onReceiveAdFailed(BaseBidVideoAdapter interstitialAdapter, String s) {
        super.onAdFailedToLoad(interstitialAdapter);
    }

    @Override
    public void onReceiveAdSuccess(BaseBidVideoAdapter interstitialAdapter) {
        super.onAdLoaded(interstitialAdapter);
        callbackListener.onReceiveAdSuccess();
    }

    @Override
    public void onShowAd(BaseBidVideoAdapter interstitialAdapter) {
        // The ad really started, so the show timeout armed in show or showInterstitialToVideo is
        // cancelled.
        if (mHandler != null) {
            mHandler.removeCallbacks(TimeShowRunnable);
        }

        // The shown adapter's price is passed on only in interstitial-to-video mode and only when
        // the adapter is known.
        if(AdapterRegistry.getInstance().isIntToVideo() && interstitialAdapter != null){
            AdapterRegistry.getInstance().updateVideoClusterPrice(interstitialAdapter.getAdPrice());
        }

        reportIntersBack();
        callbackListener.onShowAd();
        super.onAdStarted(interstitialAdapter);
    }

    @Override
    public void setVideoStateCallBack() {
        // The loaded state is pushed to the listener only for the INTERSTITAL slot and only when
        // video cache optimization is on. Otherwise nothing is reported.
        if(callbackListener != null  && AdapterRegistry.getInstance().isOpenVideoCacheOptimization()) {
            if (TextUtils.equals(config.adzCode, "INTERSTITAL")) {
                if (isLoaded()) {
                    callbackListener.onReceiveAdSuccess();
                } else {
                    callbackListener.onReceiveAdFailed("setVideoStateCallBack false");
                }
            }
        }
    }

    public void show() {
        if (config == null) {
            return;
        }
        // The request is reported before the loaded check, so it is counted even when nothing can
        // be shown.
        reportIntersRequest();
        if (isLoaded()) {
            super.show(new ShowCallback() {
                @Override
                public void onAdFailedToShow(String errorMsg) {
                    callbackListener.onReceiveAdFailed(errorMsg);
                    callbackListener.onCloseAd();
                }

                @Override
                public void onAdSuccessShow() {
                    // The timeout waits getShowOutTime() and is cleared by onShowAd if the adapter
                    // reports the ad started.
                    mHandler.postDelayed(TimeShowRunnable, getShowOutTime());
                }

            });
        } else {
            // With nothing loaded, the listener gets an immediate close so the caller's flow still
            // ends.
            callbackListener.onCloseAd();
        }
    }

    public void showInterstitialToVideo(double videoPrice) {

        if (config == null) {
            return;
        }
        reportIntersRequest();
        if (isLoaded()) {
            // The flag and video price are set before show, so the adapter callbacks onShowAd and
            // onCloseAd can see them.
            AdapterRegistry.getInstance().setIntToVideo(true);
            AdapterRegistry.getInstance().setVideoBestPrice(videoPrice);
            super.show(new ShowCallback() {
                @Override
                public void onAdFailedToShow(String errorMsg) {
                    // A failed show undoes the interstitial-to-video state, then reports the
                    // failure followed by a close.
                    AdapterRegistry.getInstance().setIntToVideo(false);
                    AdapterRegistry.getInstance().setVideoBestPrice(0);
                    callbackListener.onReceiveAdFailed(errorMsg);
                    callbackListener.onCloseAd();
                }

                @Override
                public void onAdSuccessShow() {
                    mHandler.postDelayed(TimeShowRunnable, getShowOutTime());
                }

            });
        } else {
            callbackListener.onCloseAd();
        }

    }
}
