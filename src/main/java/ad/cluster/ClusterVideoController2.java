/*
 * Connects web video adapters to an app-facing VideoAdListener. It creates adapters by reflection,
 * forwards their lifecycle events, and after every load or failed show pushes the current loaded
 * state to the listener. Show requests go through the base controller with a timeout runnable,
 * which onVideoStarted cancels. Platform request, back and click reports are passed to the base
 * class, and clicks are rate-limited.
 */
package ad.cluster;

import android.content.Context;
import android.text.TextUtils;

import com.synovan.adapters.AdapterCoreBase;
import com.synovan.adapters.WebVideoAdapter;

import ad.config.AdConfig2;
import ad.config.AdPlatConfig;
import ad.listener.StatsCallback;
import ad.listener.VideoAdListener;
import ad.manager.AdapterRegistry;
import ad.log.LogUtil;

import java.lang.reflect.Constructor;
import java.util.List;

public class ClusterVideoController2 extends BaseVideoController implements StatsCallback {

    public String TAG = "DAUMixClusterVideoController";
    public Context ctx;
    public VideoAdListener callbackListener;
    /**
     * This starts at construction time, so a click within the first second after the controller is
     * created is filtered.
     */
    private long lastReportPlatformClickTime = System.currentTimeMillis();

    public ClusterVideoController2(AdConfig2 config, Context context, VideoAdListener callbackListener) {
        this.config = config;
        this.ctx = context;
        this.callbackListener = callbackListener;
        AdType = "video";
        adapters = (List) AdapterRegistry.getInstance().getAdapterClass().get(AdType);
        // The lookup uses "video" first, so the VIDEO3 slot shares the video adapter classes under
        // the "custom_video" type.
        if (TextUtils.equals(config.adzCode, "VIDEO3")) {
            AdType = "custom_video";
        }
        config.AdType = AdType;
        super.init(context);
    }

    private void log(String s) {
        LogUtil.LogDByDebug(TAG + "-" + AdType + "-" + s);
    }

    @Override
    public boolean isLoaded() {
        return super.isLoaded();
    }

    @Override
    public AdapterCoreBase newDAUAdsdapter(Class<?> adapterClass, AdPlatConfig adPlatConfig) {
        AdapterCoreBase adapterObj = null;
        try {
            // The constructor must match this exact signature. Failures are printed and yield
            // null.
            Constructor constructor = adapterClass.getConstructor(Context.class, AdConfig2.class, AdPlatConfig.class, StatsCallback.class);
            adapterObj = (WebVideoAdapter) constructor.newInstance(ctx, config, adPlatConfig, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adapterObj;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onBidPrice(WebVideoAdapter rewardedVideoAdapter) {
        super.onAdBidPrice(rewardedVideoAdapter);
    }

    @Override
    public void onVideoAdClicked(WebVideoAdapter rewardedVideoAdapter) {
        callbackListener.onVideoAdClick();
    }

    @Override
    public void onVideoAdClosed(WebVideoAdapter rewardedVideoAdapter) {
        callbackListener.onVideoAdClosed();
        super.onAdClosed(rewardedVideoAdapter);
    }

    @Override
    public void onVideoAdFailedToLoad(WebVideoAdapter rewardedVideoAdapter, String s) {
        super.onAdFailedToLoad(rewardedVideoAdapter);
    }

    @Override
    public void onVideoAdLoaded(WebVideoAdapter rewardedVideoAdapter) {
        super.onAdLoaded(rewardedVideoAdapter);
        // After any adapter loads, the listener is told the overall state, which is a load when
        // isLoaded is true and a failure with an empty message otherwise.
        setVideoStateCallBack();
    }

    @Override
    public void onVideoCompleted(WebVideoAdapter rewardedVideoAdapter) {
        callbackListener.onVideoCompleted();
    }

    @Override
    public void onVideoRewarded(WebVideoAdapter rewardedVideoAdapter, String s) {
        callbackListener.onVideoRewarded(s);
    }

    @Override
    public void onVideoStarted(WebVideoAdapter rewardedVideoAdapter) {
        callbackListener.onVideoStarted();
        // Cancels the show timeout posted by show once playback has really started.
        if (mHandler != null) {
            mHandler.removeCallbacks(TimeShowRunnable);
        }
        super.onAdStarted(rewardedVideoAdapter);
    }

    public void reportVideoBack() {
        if (config == null) {
            return;
        }
        super.reportPlatformBack();
    }

    // Reports at most one click per second; other clicks are only logged.
    public void reportVideoClick() {
        // Example: if the last report was at t=0, a click at 0.4 s is filtered, while a click at
        // 1.2 s is reported and moves the window start to 1.2 s.
        if (config != null && System.currentTimeMillis() - lastReportPlatformClickTime >= 1000) {
            log("DAUClusterVideoController reportVideoClick 点击上报");
            lastReportPlatformClickTime = System.currentTimeMillis();
            super.reportPlatformClick();
            return;
        }
        log("DAUClusterVideoController reportVideoClick 过滤点击");
    }

    public void reportVideoRequest() {
        if (config == null) {
            return;
        }
        super.reportPlatformRequest();
    }

    @Override
    public void setVideoStateCallBack() {
        if (isLoaded()) {
            callbackListener.onVideoAdLoaded();
        } else {
            callbackListener.onVideoAdFailedToLoad("");
        }
    }

    public void show() {
        if (isLoaded()) {
            log(" show ");
            super.show(new ShowCallback() {
                @Override
                public void onAdFailedToShow(String errorMsg) {
                    log("onAdFailedToShow error " + errorMsg);
                    // A failed show is presented as a close, followed by a fresh loaded or failed
                    // state so the listener knows whether to try again.
                    callbackListener.onVideoAdClosed();
                    setVideoStateCallBack();
                }

                @Override
                public void onAdSuccessShow() {
                    mHandler.postDelayed(TimeShowRunnable, getShowOutTime());
                }

            });
        } else {
            // With nothing loaded, the listener likewise gets a close plus the current state.
            log(" show false to load ");
            callbackListener.onVideoAdClosed();
            setVideoStateCallBack();
        }

    }
}
