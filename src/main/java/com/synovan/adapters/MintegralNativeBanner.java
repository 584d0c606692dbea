/*
 * Loads one Mintegral native ad and presents it as a banner. startRequestAd checks the
 * comma-separated ids and either starts SDK initialization, failing this attempt, or calls
 * loadBannerAd, which creates an MBNativeHandler on the UI thread wired to mNativeAdListener. When
 * a campaign arrives, the listener validates it, builds and renders a NativeBannerView, and
 * reports success only after rendering succeeds. startShowAd later registers that view with the
 * handler and adds it to the container. The campaign, handler and rendered view are shared by
 * these steps and are dropped in onFinishClearCache.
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

import config.AdPlatConfig;
import config.AdzConfig;
import listener.AdEventListener;
import utils.LogUtil;
import view.NativeBannerView;

import java.util.List;
import java.util.Map;

public class MintegralNativeBanner extends BannerAdapterBase {
    private static final String TAG = "------Mintegral Native Banner ";
    public static final int ADPLAT_ID = 821;

    /**
     * Positions inside the comma-separated adPlatConfig.adIdVals string; for "a,b,c" the app id is
     * "a", the app key "b" and the unit id "c".
     */
    private static final int ONLINE_CONFIG_APPID = 0;//appid
    private static final int ONLINE_CONFIG_APPKEY = 1;// appkey
    private static final int ONLINE_CONFIG_UNITID = 2;
    private static final int ONLINE_CONFIG_SIZE = 3;

    private Campaign campaign;
    private MBNativeHandler mMBNativeHandler;
    /**
     * Set only in onRenderSuccess, so a non-null value means a rendered banner is ready to show;
     * mNativeBannerView holds the same view from the moment it is built, before rendering
     * finishes.
     */
    private NativeBannerView nativeBannerView;
    private NativeBannerView mNativeBannerView;


    public MintegralNativeBanner(ViewGroup viewGroup, Context context, AdzConfig adzConfig, AdPlatConfig adPlatConfig, AdEventListener adEventListener) {
        super(viewGroup,context, adzConfig, adPlatConfig, adEventListener);
    }


    private NativeListener.NativeAdListener mNativeAdListener = new NativeListener.NativeAdListener() {
        @Override
        public void onAdLoaded(List<Campaign> list, int i) {
            log("onAdLoaded");
            // Only the first campaign is used even if several arrive; a null or empty list fails
            // the request with a fixed message.
            if (list != null && !list.isEmpty()) {
                campaign = list.get(0);
            } else {
                log("\u7d20\u6750\u52a0\u8f7d\u9519\u8bef");
                notifyRequestAdFail("\u7d20\u6750\u52a0\u8f7d\u9519\u8bef");
                return;
            }

            if (campaign == null || TextUtils.isEmpty(campaign.getAppName())) {
                log("\u7d20\u6750\u52a0\u8f7d\u9519\u8bef");
                notifyRequestAdFail("\u7d20\u6750\u52a0\u8f7d\u9519\u8bef");
                return;
            }

            String imageUrl = campaign.getImageUrl();
            if (TextUtils.isEmpty(imageUrl)) {
                notifyRequestAdFail("url is null");
                return;
            }

            String title = campaign.getAppName();
            String des = campaign.getAppDesc();
            // Only a null call-to-action falls back to the fixed text; an empty string from the
            // campaign is kept as is.
            String callToAction = campaign.getAdCall() == null ? "look over now" : campaign.getAdCall();

            if (mMBNativeHandler != null) {
                String creativeId = mMBNativeHandler.getRequestId();
                log("creativeId:" + creativeId);
                setCreativeId(creativeId);
            }

            // Building views needs a live Activity, so when ctx is null or finishing no view is
            // built and the callback stops here.
            if(ctx==null || ((Activity)ctx).isFinishing()){
                return;
            }

            MBAdChoice mbAdChoice = new MBAdChoice(ctx);
            mbAdChoice.setCampaign(campaign);

            NativeBannerView.NativeBannerViewBuilder builder = new NativeBannerView.NativeBannerViewBuilder();
            mNativeBannerView = builder
                    .setRenderType(0)
                    .setNativeAdLayout(new RelativeLayout(ctx))
                    .setTitle(title)
                    .setMediaUrl(campaign.getImageUrl())
                    .setDesc(des)
                    .setCtaText(callToAction)
                    .setAdOptionsView(mbAdChoice)
                    .build(ctx);

            // Success is reported only after rendering completes, and only then is
            // nativeBannerView filled, which startShowAd depends on.
            mNativeBannerView.render(new NativeBannerView.NativeRenderListener() {
                @Override
                public void onRenderSuccess(NativeBannerView v) {
                    log("onRenderSuccess");
                    nativeBannerView = v;
                    notifyRequestAdSuccess();
                }

                @Override
                public void onRenderFail(String s) {
                    log("onRenderFail: " + s);
                    notifyRequestAdFail("onRenderFail");
                }
            });
        }

        @Override
        public void onAdLoadError(String errorMsg) {
            log("onAdLoadError: " + errorMsg);
            notifyRequestAdFail("onAdLoadError");
        }

        @Override
        public void onAdClick(Campaign campaign) {
            log("onAdClick");
            notifyClickAd();
        }

        @Override
        public void onAdFramesLoaded(List<Frame> list) {
            log("onAdFramesLoaded");
        }

        @Override
        public void onLoggingImpression(int i) {
            log("onLoggingImpression");
            notifyShowAd();
        }
    };

    @Override
    public void onFinishClearCache() {
        if(mNativeAdListener != null){
            mNativeAdListener = null;
        }
        if (mMBNativeHandler != null) {
            mMBNativeHandler.release();
            mMBNativeHandler.setAdListener(null);
            mMBNativeHandler = null;
        }
        if (nativeBannerView != null) {
            nativeBannerView = null;
        }

        if (campaign != null) {
            campaign = null;
        }
    }

    public boolean startRequestAd() {
        log(" \u5e7f\u544a\u5f00\u59cb");

        // String.split drops trailing empty pieces, so "a,b," yields two entries and fails this
        // check, which needs at least three.
        String[] adzSplit = adPlatConfig.adIdVals.split(",");
        if (adzSplit.length < ONLINE_CONFIG_UNITID + 1) {
            return false;
        }
        String appid = adzSplit[ONLINE_CONFIG_APPID];
        String appkey = adzSplit[ONLINE_CONFIG_APPKEY];
        String unitid = adzSplit[ONLINE_CONFIG_UNITID];
        log(" unitid: " + unitid);
        if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(unitid)) {
            return false;
        }

        if(ctx==null || ((Activity)ctx).isFinishing()){
            return false;
        }


        // If the SDK is not initialized yet, initialization is started with the whole id string
        // and this attempt returns false without loading; a later call can load once isInit
        // reports true.
        if (!MintegralSdkManager.getInstance().isInit()) {
            MintegralSdkManager.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
            return false;
        } else {
            loadBannerAd(unitid);
        }
        return true;

    }
    /**
     * Builds the handler on the UI thread with a request for one ad (ad_num 1) that allows video,
     * attaches mNativeAdListener and starts loading; each call replaces mMBNativeHandler.
     */
    private void loadBannerAd(String unitid){
        log("loadBannerAd");

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> properties = MBNativeHandler.getNativeProperties("", unitid);
                properties.put("ad_num", 1);
                properties.put("videoSupport", true);
                mMBNativeHandler = new MBNativeHandler(properties, ctx);
                mMBNativeHandler.setAdListener(mNativeAdListener);
                mMBNativeHandler.load();
            }
        });
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if(ctx==null || ((Activity)ctx).isFinishing()){
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // All three must be present: the handler and campaign come from a completed load
                // and nativeBannerView from a successful render; otherwise nothing is shown.
                if (mMBNativeHandler != null && nativeBannerView != null && campaign != null) {
                    mMBNativeHandler.registerView(nativeBannerView, campaign);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The value -1 is RelativeLayout.TRUE, so the banner, full width and wrapped
                    // in height, is centered in its parent.
                    params.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
                    addAdView(nativeBannerView,params);
                }
            }
        });

    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

}
