/*
 * Requests a TradPlus native ad and shows it inside a NativeBannerView, in either a plain or a
 * bidding mode. startRequestAd checks the app key and placement id, starts SDK initialization when
 * needed and fails that attempt, and otherwise creates tpNative and loads it. Its listener maps
 * load, impression, click and show-failure events to the base class notifications and, when
 * bidding, turns the ecpm into a price. startShowAd then runs renderBannerView on the UI thread,
 * which reads the loaded ad from tpNative, renders the banner and has the SDK show it inside
 * bannerLayout; onFinishClearCache destroys tpNative and detaches bannerLayout.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tradplus.ads.base.adapter.nativead.TPNativeAdView;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.mgr.nativead.TPCustomNativeAd;
import com.tradplus.ads.open.nativead.NativeAdListener;
import com.tradplus.ads.open.nativead.TPNative;
import com.tradplus.ads.open.nativead.TPNativeAdRender;

import common.PriceFormatter;
import config.AdPlatConfig;
import config.AdzConfig;
import listener.AdEventListener;
import utils.LogUtil;
import view.NativeBannerView;

import java.util.List;

/**
 * 类描述：信息流渲染
 */
public class TradplusNativeBanner extends BannerAdapterBase {
    public static final int ADPLAT_ID = 885;
    public static final int ADPLAT_C2S_ID = 891;
    private static final String TRADPLUS_ADX = "Adx";
    /**
     * Created by each startRequestAd that reaches the load step and read later by
     * renderBannerView, so startShowAd shows nothing until a load has created it.
     */
    private TPNative tpNative;
    /**
     * Container the SDK draws the ad into; it is what gets added to the banner slot and is later
     * emptied and detached in onFinishClearCache.
     */
    private RelativeLayout bannerLayout;


    public TradplusNativeBanner(ViewGroup viewGroup, Context context, AdzConfig adzConfig, AdPlatConfig adPlatConfig, AdEventListener adEventListener) {
        super(viewGroup,context, adzConfig, adPlatConfig, adEventListener);

    }


    /**
     * The log tag differs between bidding and non-bidding mode so the two can be told apart in
     * debug output.
     */
    private void log(String msg) {
        if(isBidding()) LogUtil.LogDByDebug(adPlatConfig.platId + "------Tradplus C2S NativeBanner " + msg);
        else LogUtil.LogDByDebug(adPlatConfig.platId + "------Tradplus NativeBanner " + msg);
    }


    private void renderBannerView(){
        log(" renderBannerView");

        // Each link of the chain tpNative, custom native ad, base ad and native ad view must be
        // non-null; any missing link ends rendering without adding a view.
        if(tpNative == null){
            return;
        }

        TPCustomNativeAd tpCustomNativeAd = tpNative.getNativeAd();
        log("tpNative getNativeAd "+ tpCustomNativeAd);

        if(tpCustomNativeAd == null){
            return;
        }


        TPBaseAd tpBaseAd = tpCustomNativeAd.getNativeAd();
        log("tpCustomNativeAd getNativeAd "+ tpBaseAd);
        if(tpBaseAd == null){
            return;
        }

        log("tpBaseAd getNativeAdType " + tpBaseAd.getNativeAdType());

        TPNativeAdView nativeAdView = tpCustomNativeAd.getNativeAdView();
        log("tpCustomNativeAd getNativeAdView "+ nativeAdView);

        if(nativeAdView == null){
            return;
        }

        log("getTitle "+ nativeAdView.getTitle());
        log("getSubTitle "+ nativeAdView.getSubTitle());
        log("getCallToAction "+ nativeAdView.getCallToAction());
        log("getMediaView "+ nativeAdView.getMediaView());
        log("getMainImage "+ nativeAdView.getMainImage());
        log("getMainImageUrl "+ nativeAdView.getMainImageUrl());
        log("getAdChoiceUrl "+ nativeAdView.getAdChoiceUrl());
        log("getAdChoiceImage "+ nativeAdView.getAdChoiceImage());
        log("getAdChoiceView "+ nativeAdView.getAdChoiceView());
        log("getAspectRatio "+ nativeAdView.getAspectRatio());

        RelativeLayout relativeLayout = new RelativeLayout(ctx);


        // The banner is built around the SDK's own media view rather than an image URL, with the
        // title, the subtitle as description, and the call to action all taken from nativeAdView.
        NativeBannerView.NativeBannerViewBuilder builder = new NativeBannerView.NativeBannerViewBuilder();
        NativeBannerView bannerView = builder
                .setRenderType(1)
                .setNativeAdLayout(relativeLayout)
                .setMediaView(nativeAdView.getMediaView())
                .setTitle(nativeAdView.getTitle())
                .setDesc(nativeAdView.getSubTitle())
                .setCtaText(nativeAdView.getCallToAction())
                .setMediaLayoutType(3)
                .setFixType(1)
                .setRatio((float) 1.9138756)
                .build(ctx);

        bannerView.render(new NativeBannerView.NativeRenderListener() {
            @Override
            public void onRenderSuccess(NativeBannerView bannerView) {

                log("onRenderSuccess");

                bannerLayout = new RelativeLayout(ctx);

                // showAd places the ad into bannerLayout through the renderer below, whose
                // createAdLayoutView hands back the already rendered bannerView instead of
                // building a new layout.
                tpCustomNativeAd.showAd(bannerLayout, new TPNativeAdRender() {
                    @Override
                    public ViewGroup createAdLayoutView() {
                        log("createAdLayoutView");

                        // Adding the media view to the click views and passing true for the title,
                        // description and call-to-action views marks them as clickable areas of
                        // the ad.
                        List<View> clickViews = getClickViews();
                        clickViews.add(nativeAdView.getMediaView());

                        setTitleView(bannerView.getTitleView(), true);
                        setSubTitleView(bannerView.getDescView(), true);
                        setCallToActionView(bannerView.getCallToActionView(), true);

                        return bannerView;
                    }
                }, "");

                log("addAdView");
                // Only bannerLayout, which now holds the SDK-wrapped banner, is added to the slot;
                // nothing is added when rendering fails.
                addAdView(bannerLayout);

            }

            @Override
            public void onRenderFail(String s) {

            }
        });
    }


    @Override
    public void onFinishClearCache() {

        log(" onFinishClearCache");
        // Destroys the native ad first, then empties bannerLayout and removes it from its parent
        // so the slot no longer holds the ad view.
        if(tpNative != null){
            tpNative.onDestroy();
        }

        if(bannerLayout != null){
            bannerLayout.removeAllViews();
            if(bannerLayout.getParent() !=null ){
                ((ViewGroup)bannerLayout.getParent()).removeView(bannerLayout);
            }
        }
    }


    public boolean startRequestAd() {
        log(" \u5e7f\u544a\u5f00\u59cb");
        String[] adsIds = adPlatConfig.adIdVals.split(",");
        // Needs the app key at index 0 and the placement id at index 1; String.split drops
        // trailing empty entries, so "key," fails this check.
        if (adsIds.length < 2) {
            return false;
        }
        String appkey = adsIds[0];
        String pid = adsIds[1];
        log("appkey : " + appkey);
        log("pid : " + pid);

        if (TextUtils.isEmpty(appkey) || TextUtils.isEmpty(pid)) {
            return false;
        }

        if(ctx==null || ((Activity)ctx).isFinishing()){
            return false;
        }

        // Before initialization finishes, the call only starts SDK init with the app key and
        // returns false; a later attempt loads once isInit is true.
        if (!TradPlusSdkManager.getInstance().isInit()) {
            TradPlusSdkManager.getInstance().initSDK(ctx, appkey, null);
            return false;
        } else {

            log("start load");


            tpNative = new TPNative((Activity) ctx, pid);
            tpNative.setAdListener(new NativeAdListener() {
                @Override
                public void onAdLoaded(TPAdInfo tpAdInfo, TPBaseAd tpBaseAd) {

                    // Without ad info there is no price or source data, so the load is reported as
                    // failed.
                    if(tpAdInfo == null){
                        notifyRequestAdFail("");
                        return;
                    }

                    log(" onAdLoaded adSourceName " + tpAdInfo.adSourceName + " adSourceId " + tpAdInfo.adSourceId + " ecpm "+ tpAdInfo.ecpm +" isBiddingNetwork "+ tpAdInfo.isBiddingNetwork + " networkType "+ tpAdInfo.networkType);

                    // In bidding mode the ecpm is parsed and divided by 1000 before being
                    // reported; for an ecpm of 2.5 the price passed on is 0.0025, and a value of 0
                    // or below is reported as a failed request.
                    if(isBidding()){
                        double tpBidPrice = PriceFormatter.parseDouble(tpAdInfo.ecpm, 0);
                        if(tpBidPrice > 0){
                            notifyRequestAdSuccess(tpBidPrice / 1000.0);
                        } else {
                            notifyRequestAdFail("");
                        }
                    } else {
                        notifyRequestAdSuccess();
                    }

                }

                @Override
                public void onAdImpression(TPAdInfo tpAdInfo) {
                    log(" onAdImpression ");
                    notifyShowAd();
                }

                @Override
                public void onAdClicked(TPAdInfo tpAdInfo) {
                    log(" onAdClicked ");
                    notifyClickAd();
                }

                @Override
                public void onAdShowFailed(TPAdError tpAdError, TPAdInfo tpAdInfo) {
                    log(" onAdShowFailed " + tpAdError.getErrorMsg());
                    notifyShowAdError(tpAdError.getErrorCode(),tpAdError.getErrorMsg());
                }

                @Override
                public void onAdVideoStart(TPAdInfo tpAdInfo) {
                    log(" onAdVideoStart ");
                }


                @Override
                public void onAdVideoEnd(TPAdInfo tpAdInfo) {
                    log(" onAdVideoEnd ");
                }

                @Override
                public void onAdLoadFailed(TPAdError tpAdError) {

                    String msg = " onAdLoadFailed \u8bf7\u6c42\u5931\u8d25 code:" + tpAdError.getErrorCode() + " msg " + tpAdError.getErrorMsg();
                    log(msg);
                    notifyRequestAdFail(msg);

                }

                @Override
                public void onAdClosed(TPAdInfo tpAdInfo) {
                    log(" onAdClosed ");
                }
            });
            tpNative.loadAd();


        }
        return true;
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

                renderBannerView();

            }
        });




    }
}
