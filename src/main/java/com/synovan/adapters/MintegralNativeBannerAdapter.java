/*
 * Shows a Mintegral native ad inside a banner slot. startRequestAd reads appid, appkey and unitid,
 * and makes sure the SDK is initialized. If it is not, it only starts init and fails this attempt;
 * otherwise loadBannerAd creates an MBNativeHandler on the UI thread. The load listener checks the
 * first campaign, builds a NativeBannerView from its text, image and ad-choice view, and renders
 * it. Only a successful render reports success and sets isloaded. startShowAd registers the view
 * with the handler and adds it to the layout. The impression callback sets isShowed, which
 * onFinishClearCache requires before it reports a close; it releases the handler either way.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.Frame;
import com.mbridge.msdk.out.MBNativeHandler;
import com.mbridge.msdk.out.NativeListener;
import com.mbridge.msdk.widget.MBAdChoice;

import java.util.List;
import java.util.Map;

import configs.AdPlatConfig;
import configs.AdzConfig;
import listeners.BannerStatsCallback;
import utils.LogUtil;
import views.NativeBannerView;

/**
 * Mintegral Native Banner
 */
public class MintegralNativeBannerAdapter extends MediationBannerAdapterBase {
    public static final int ADPLAT_ID = 821; //平台id
    private static final String TAG = "------Mintegral Native Banner ";

    /**
     * These are indexes into the comma-separated adIdVals. ONLINE_CONFIG_SIZE is the minimum
     * number of parts required.
     */
    private static final int ONLINE_CONFIG_APPID = 0;
    private static final int ONLINE_CONFIG_APPKEY = 1;
    private static final int ONLINE_CONFIG_UNITID = 2;
    private static final int ONLINE_CONFIG_SIZE = 3;

    /**
     * Set only after the view renders, not when the SDK load returns.
     */
    private boolean isloaded = false; //是否加载广告了
    /**
     * Set by onLoggingImpression. It gates the close that onFinishClearCache reports, so only an
     * ad that was shown is reported closed.
     */
    private boolean isShowed = false; //是否展示广告了
    private NativeBannerView mNativeBannerView;
    private MBNativeHandler mMBNativeHandler;
    /**
     * The first campaign from the last load. startShowAd needs it to register the view.
     */
    private Campaign campaign;//广告信息

    public MintegralNativeBannerAdapter(ViewGroup rootView, Context ctx, AdzConfig adzConfig, AdPlatConfig adPlatConfig, BannerStatsCallback statsCallback) {
        super(rootView, ctx, adzConfig, adPlatConfig, statsCallback);
    }

    @Override
    public boolean isLoaded() {
        return isloaded;
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

    @Override
    public void onFinishClearCache() {
        // The handler is released whether or not it was shown; a close is reported only after an
        // impression.
        if (mMBNativeHandler != null) {
            // The handler is released, its listener detached, and the reference dropped, in that
            // order.
            mMBNativeHandler.release();
            mMBNativeHandler.setAdListener(null);
            mMBNativeHandler = null;
            if (isShowed) {
                isShowed = false;
                notifyCloseAd();
            }
        }
    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut 请求超时");
        // Only a view that has already been built receives the timeout.
        if (mNativeBannerView != null) {
            mNativeBannerView.setTimeOut();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public boolean startRequestAd() {

        log(" 广告开始");
        // Reset so a render left over from an earlier request cannot make isLoaded true.
        isloaded = false;
        isShowed = false;

        // For example, "app,key,unit" gives appid "app" and unitid "unit". String.split drops
        // trailing empty parts, so "app,key," yields two parts and fails the size check. The
        // appkey is read but never validated or used here.
        String[] idVals = adPlatConfig.adIdVals.split(",");

        if (idVals.length < ONLINE_CONFIG_SIZE) {
            return false;
        }
        String appid = idVals[ONLINE_CONFIG_APPID];
        String appkey = idVals[ONLINE_CONFIG_APPKEY];
        String unitid = idVals[ONLINE_CONFIG_UNITID];

        log(" unitid: " + unitid);

        if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(unitid)) {
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // While the SDK is not initialized, a request only starts init with the whole adIdVals
        // string and no callback, then fails. A later request does the actual load.
        if(!MintegralSdkManager.getInstance().isInit()){
            MintegralSdkManager.getInstance().initSDK(ctx,adPlatConfig.adIdVals,null);
            return false;
        }

        // Returns true before the load finishes; the outcome arrives through mNativeAdListener.
        loadBannerAd(unitid);
        return true;
    }

    @Override
    public void startShowAd() {

        // All three exist only after a successful load and build. isloaded itself is not checked
        // here.
        if (mMBNativeHandler != null && mNativeBannerView != null && campaign != null) {
            // The view is registered with the handler before it is added, so the SDK can track
            // clicks and impressions on it.
            mMBNativeHandler.registerView(mNativeBannerView, campaign);

            // Full width and content height, centered in the parent.
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            addAdView(mNativeBannerView, rllp);
        }
    }


    private void loadBannerAd(final String unitid) {
        log("loadBannerAd");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Requests a single ad with video allowed, using an empty placement id and the
                // configured unit id.
                Map<String, Object> properties = MBNativeHandler.getNativeProperties("", unitid);
                properties.put("ad_num", 1);
                properties.put("videoSupport",true);

                mMBNativeHandler = new MBNativeHandler(properties, ctx);
                mMBNativeHandler.setAdListener(mNativeAdListener);//ad listener
                mMBNativeHandler.load();

            }
        });
    }


    private NativeListener.NativeAdListener mNativeAdListener = new NativeListener.NativeAdListener() {
        @Override
        public void onAdLoaded(List<Campaign> list, int i) {
            log("onAdLoaded");
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            if (list == null || list.isEmpty()) {
                log("素材加载错误");
                notifyRequestAdFail("素材加载错误");
                return;
            }
            // Only the first campaign is used. It must have an app name and an image URL, because
            // these fill the title and the media.
            campaign = list.get(0);
            if(campaign == null || TextUtils.isEmpty(campaign.getAppName())){
                log("素材加载错误");
                notifyRequestAdFail("素材加载错误");
                return;
            }

            if (TextUtils.isEmpty(campaign.getImageUrl())) {
                notifyRequestAdFail("url is null");
                return;
            }

            String title = campaign.getAppName();
            String desc = campaign.getAppDesc();
            // Falls back to a default call-to-action text only when getAdCall returns null; an
            // empty string is kept as it is.
            String ctaText = campaign.getAdCall() == null ? "look over now" : campaign.getAdCall();


            MBAdChoice mbAdChoice = new MBAdChoice(ctx);
            mbAdChoice.setCampaign(campaign);

            // Checked again just before the view is built, so no view is built and rendered after
            // a timeout or once the Activity is finishing.
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            NativeBannerView.NativeBannerViewBuilder builder = new NativeBannerView.NativeBannerViewBuilder();

            // Render type 0 and a RelativeLayout container. The banner type comes from adzConfig,
            // cast back to the AdzConfig the constructor received.
            mNativeBannerView = builder
                    .setRenderType(0)
                    .setNativeAdLayout(new RelativeLayout(ctx))
                    .setTitle(title)
                    .setMediaUrl(campaign.getImageUrl())
                    .setDesc(desc)
                    .setCtaText(ctaText)
                    .setAdOptionsView(mbAdChoice)
                    .setBannerType(((AdzConfig)adzConfig).bannerType)
                    .build(ctx);


            mNativeBannerView.render(new NativeBannerView.NativeRenderListener() {
                @Override
                public void onRenderSuccess(NativeBannerView nativeBannerView) {
                    log("onRenderSuccess");
                    notifyRequestAdSuccess();
                    isloaded = true;
                }

                @Override
                public void onRenderFail(String s) {
                    log("onRenderFail: " + s);
                    // A render failure counts as a failed request, and isloaded stays false.
                    notifyRequestAdFail("onRenderFail");
                }
            });

        }

        @Override
        public void onAdLoadError(String s) {
            log("onAdLoadError: " + s);
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            notifyRequestAdFail("onAdLoadError");
        }

        @Override
        public void onAdFramesLoaded(List<Frame> list) {
            log("onAdFramesLoaded");
        }

        @Override
        public void onAdClick(Campaign campaign) {
            log("onAdClick");
            notifyClickAd();
            if (mNativeBannerView != null) {
                // The banner is collapsed after a click is reported.
                mNativeBannerView.collasp();
            }
        }

        @Override
        public void onLoggingImpression(int i) {
            log("onLoggingImpression");
            // The impression callback is the only place isShowed becomes true.
            notifyShowAd();
            isShowed = true;
        }
    };
}
