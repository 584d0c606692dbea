/*
 * Adapts the bid and show flow of its base class to video ads: it builds video adapters by
 * reflection, relays their events to a VideoAdListener and reports load state, clicks, requests
 * and returns. After a successful show a timeout runnable is posted, and it is cancelled when the
 * video starts.
 */
package ad.cluster;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.synovan.adapters.AdapterCoreBase;
import com.synovan.adapters.WebAdapter;

import java.util.List;

import config.AdConfig2;
import config.AdPlatConfig;
import listener.StatsCallback;
import listener.VideoAdListener;
import registry.AdapterRegistry;

//视频广告请求控制管理类
public class ClusterVideoController extends BaseShowAdController implements StatsCallback {
    public String TAG = "DAUClusterVideoController";
    /**
     * Starts at construction time, so a click within the first second after construction is not
     * reported either.
     */
    private long lastReportPlatformClickTime = System.currentTimeMillis();
    public Context ctx;
    public VideoAdListener callbackListener;//回调到应用层核心类

    /**
     * Fields are set and AdType is written back to the config before super.init runs. The adapter
     * list is looked up under "video" before a VIDEO3 slot is renamed "custom_video", so custom
     * video uses the video adapter classes.
     */
    public ClusterVideoController(AdConfig2 adConfig2, Context context, VideoAdListener videoAdListener) {
        this.config = adConfig2;
        this.ctx = context;
        this.callbackListener = videoAdListener;
        this.AdType = "video";
        this.adapters = (List) AdapterRegistry.getInstance().getAdapterClass().get(this.AdType);
        if (TextUtils.equals(adConfig2.adzCode, "VIDEO3")) {
            this.AdType = "custom_video";
        }
        adConfig2.AdType = this.AdType;
        super.init(this.ctx);
    }

    private void log(String str) {
    }

    @Override
    public boolean isLoaded() {
        return super.isLoaded();
    }

    @Override
    public AdapterCoreBase newDAUAdsdapter(Class<?> cls, AdPlatConfig adPlatConfig) {
        try {
            return (WebAdapter) cls.getConstructor(new Class[]{Context.class, AdConfig2.class, AdPlatConfig.class, StatsCallback.class}).newInstance(new Object[]{this.ctx, this.config, adPlatConfig, this});
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onBidPrice(WebAdapter webAdapter) {
        super.onAdBidPrice(webAdapter);
    }

    @Override
    public void onVideoAdClicked(WebAdapter webAdapter) {
        this.callbackListener.onVideoAdClick();
    }

    @Override
    public void onVideoAdClosed(WebAdapter webAdapter) {
        this.callbackListener.onVideoAdClosed();
        super.onAdClosed(webAdapter);
    }

    @Override
    public void onVideoAdFailedToLoad(WebAdapter webAdapter, String str) {
        super.onAdFailedToLoad(webAdapter);
    }

    @Override
    public void onVideoAdLoaded(WebAdapter webAdapter) {
        super.onAdLoaded(webAdapter);
        // Reports load state to the app after the base class has recorded the load.
        setVideoStateCallBack();
    }

    @Override
    public void onVideoCompleted(WebAdapter webAdapter) {
        this.callbackListener.onVideoCompleted();
    }

    @Override
    public void onVideoRewarded(WebAdapter webAdapter, String str) {
        this.callbackListener.onVideoRewarded(str);
    }

    /**
     * Cancels the show timeout posted by show once playback begins.
     */
    @Override
    public void onVideoStarted(WebAdapter webAdapter) {
        this.callbackListener.onVideoStarted();
        Handler mHandler = this.mHandler;
        if (mHandler != null) {
            mHandler.removeCallbacks(this.TimeShowRunnable);
        }
        super.onAdStarted(webAdapter);
    }

    public void reportVideoBack() {
        if (this.config != null) {
            super.reportPlatformBack();
        }
    }

    /**
     * Reports at most one click per 1000 ms: a click 400 ms after the last report is dropped, and
     * one at 1200 ms is sent.
     */
    public void reportVideoClick() {
        if (this.config != null && System.currentTimeMillis() - this.lastReportPlatformClickTime >= 1000) {
            this.lastReportPlatformClickTime = System.currentTimeMillis();
            super.reportPlatformClick();
        }
    }

    public void reportVideoRequest() {
        if (this.config != null) {
            super.reportPlatformRequest();
        }
    }

    /**
     * Failure is reported with an empty message.
     */
    @Override
    public void setVideoStateCallBack() {
        if (isLoaded()) {
            this.callbackListener.onVideoAdLoaded();
        } else {
            this.callbackListener.onVideoAdFailedToLoad("");
        }
    }

    /**
     * When nothing is loaded or the show fails, the app gets a close followed by the current load
     * state; on success the show timeout runnable is posted after getShowOutTime.
     */
    public void show() {
        if (isLoaded()) {
            super.show(new ShowCallback() {
                @Override
                public void onAdFailedToShow(String str) {
                    ClusterVideoController.this.callbackListener.onVideoAdClosed();
                    ClusterVideoController.this.setVideoStateCallBack();
                }

                @Override
                public void onAdSuccessShow() {
                    ClusterVideoController.this.mHandler.postDelayed(ClusterVideoController.this.TimeShowRunnable, ClusterVideoController.this.getShowOutTime());
                }
            });
        } else {
            this.callbackListener.onVideoAdClosed();
            setVideoStateCallBack();
        }
    }
}
