/*
 * Requests a 320x50 Unity banner and passes its lifecycle to the base class through the notify
 * methods. startRequestAd reads an app id and a placement id from adIdVals. If the SDK is not yet
 * initialized, it starts initialization and reports the request as not started. Otherwise it
 * creates a BannerView, binds it to the shared listener and loads it. onBannerLoaded keeps the
 * delivered view in loadAdView, and startShowAd later adds that view to the container.
 * onFinishClearCache detaches and destroys the created view and drops the listener and loaded-view
 * references.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

public class UnityBannerAdapter extends BannerAdapterBase {
    /**
     * Set on every request from the second comma-separated entry of adIdVals.
     */
    private String placementId = null;
    public final static int ADPLAT_ID = 642;
    /**
     * The view handed back by onBannerLoaded; this is what startShowAd displays, while mBannerView
     * is the instance this adapter created and later destroys.
     */
    private BannerView loadAdView;
    private BannerView mBannerView;
    /**
     * Clicks and leaving the application both report a click, and a successful load is reported
     * only once a non-null view has been stored.
     */
    private BannerView.IListener mUnityBannerListener = new BannerView.Listener(){
        @Override
        public void onBannerClick(BannerView bannerView) {
            log("onUnityBannerClick :");
            notifyClickAd();
        }

        @Override
        public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo bannerErrorInfo) {
            log("onUnityBannerUnloaded :");
            notifyRequestAdFail(bannerErrorInfo.errorMessage);
        }

        @Override
        public void onBannerLeftApplication(BannerView bannerView) {
            log("onBannerLeftApplication :");
            notifyClickAd();
        }

        @Override
        public void onBannerLoaded(BannerView bannerView) {
            // Leaves loadAdView untouched and reports nothing, so success is never announced
            // without a view to show.
            if (bannerView== null){
                return;
            }
            log("onUnityBannerLoaded 请求成功:");
            loadAdView = bannerView;
            notifyRequestAdSuccess();
        }

        @Override
        public void onBannerShown(BannerView bannerView) {
            log("onBannerShown :");
            notifyShowAd();
        }
    };

    public UnityBannerAdapter(ViewGroup viewGroup, Context context, AdConfigs.AdzConfig adzConfig, AdConfigs.AdPlatConfig adPlatConfig, AdListeners.AdEventListener adsListener) {
        super(viewGroup,context, adzConfig, adPlatConfig,adsListener);
    }

    private void log(String msg) {
        String log = adPlatConfig.platId + "------Unity Banner ";
        AdUtils.LogUtil.LogDByDebug(log + msg);
    }

    @Override
    public void onFinishClearCache() {
        if (mUnityBannerListener != null){
            mUnityBannerListener = null;
        }
        // The listener is detached before destroy so that no callbacks reach the adapter while the
        // view is being torn down.
        if (mBannerView !=null){
            mBannerView.setListener(null);
            mBannerView.destroy();
            mBannerView = null;
        }
        if (loadAdView !=null){
            loadAdView = null;
        }
    }

    @Override
    public boolean startRequestAd() {
        // Expects "appId,placementId"; for example "A,B" gives appId "A" and placementId "B",
        // while a value without a comma gives one element and the request is refused.
        String adIds[] = adPlatConfig.adIdVals.split(",");
        if (adIds.length < 2) {
            return false;
        }
        String appId = adIds[0];
        placementId = adIds[1];

        // On the first request the SDK is only initialized and false is returned; no load is
        // queued, so a banner loads only when startRequestAd is called again after init.
        if (!UnitySdkManager.getInstance().isInit()){
            UnitySdkManager.getInstance().initSDK(ctx,appId,null); //sdk没有初始化，先进行初始化
            return false;
        }
        log("广告开始请求 placementId:" + placementId);
        // ctx is cast to Activity here, so the adapter must be built with an Activity context.
        mBannerView = new BannerView((Activity) ctx, placementId, new UnityBannerSize(320, 50));
        mBannerView.setListener(mUnityBannerListener);
        mBannerView.load();
        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        // The view is added on the UI thread; if no banner has loaded, nothing is shown and
        // nothing is reported.
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadAdView!=null){
                        addAdView(loadAdView);
                    }
                }
            });
        }
    }
}
