/*
 * Wraps a Bigo SplashAd as a splash adapter that runs in waterfall or client-side bidding mode.
 * startRequestAd reads the app id and slot id, asks BigoSdkManager to initialise, and starts the
 * load from the init callback, so the load result always arrives asynchronously. The loader's
 * listener stores the SplashAd, attaches the interaction listener and reports success, with a bid
 * price in bidding mode. Results that arrive after a timeout or after the Activity finishes are
 * dropped. startShowAd shows the stored ad on the UI thread if it has not expired,
 * receiveBidResult forwards the win or loss to the ad's bid, and onFinishClearCache destroys the
 * ad.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.Map;

import config.AdPlatConfig;
import config.SplashAdzConfig;
import listener.SplashEventListener;
import sg.bigo.ads.api.AdBid;
import sg.bigo.ads.api.AdError;
import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.SplashAd;
import sg.bigo.ads.api.SplashAdInteractionListener;
import sg.bigo.ads.api.SplashAdLoader;
import sg.bigo.ads.api.SplashAdRequest;
import utils.LogUtil;

/**
 * 开屏付费广告适配器
 */
public class BigoSplashAdapter extends SplashAdapterBase {
    public static final int ADPLAT_ID = 154;//平台id
    /************************** 激活相关算法参数 ************************/

    public static final int ADPLAT_C2S_ID = 224;//C2S平台id

    /****************************************************************/
    private SplashAd splashAd;

    public BigoSplashAdapter(ViewGroup rootView, Context ctx, SplashAdzConfig adzConfig, AdPlatConfig adPlatConfig, SplashEventListener splashEventListener) {
        super(rootView, ctx, adzConfig, adPlatConfig, splashEventListener);
    }

    //Bigo广告日志打印
    private void log(String msg) {
        String logPrint;
        if (isBidding()) {
            logPrint = adPlatConfig.platId + "------" + "Bigo C2S HotSplash " + msg;
        } else {
            logPrint = adPlatConfig.platId + "------" + "Bigo HotSplash " + msg;
        }
        LogUtil.LogDByDebug(logPrint);
    }


    @Override
    public void requestTimeOut() {
        // A timeout ends the adapter through finish(); load callbacks check isTimeOut and return
        // early when it is set.
        log("requestTimeOut");
        finish();
    }

    @Override
    public boolean isLoaded() {
        // Loaded means an ad is stored and the SDK does not report it as expired. startShowAd
        // checks this on the UI thread, so an expired ad is never shown.
        return splashAd != null && !splashAd.isExpired();
    }

    @Override
    public void onFinishClearCache() {
        if (adListener != null) {
            adListener = null;
        }

        // Destroying and clearing the ad makes isLoaded false from here on, so a later startShowAd
        // shows nothing.
        if (splashAd != null) {
            splashAd.destroy();
            splashAd = null;
        }
    }

    @Override
    public void receiveBidResult(boolean isWin, double secondPrice, String winnerPlat, Map<String, Object> winExtraCpm) {
        // The base class gets the result first, so its handling runs even when nothing is
        // forwarded to Bigo below.
        super.receiveBidResult(isWin, secondPrice, winnerPlat, winExtraCpm);

        // Only bidding requests have a bid object that needs the result.
        if (!isBidding()) {
            //非竞价不需要同步竞败结果
            return;
        }

        //判断开屏广告及竞价信息是否存在
        if (splashAd == null || splashAd.getBid() == null) {
            // Without a stored ad or bid there is nothing to notify.
            return;
        }

        AdBid bid = splashAd.getBid();
        log("竞价回传 win: " + isWin + ", winnerPrice: " + secondPrice);

        // A win is sent with fixed arguments. On a loss, secondPrice is multiplied by 1000, the
        // reverse of the division applied to the bid price on load, e.g. 0.002 becomes 2.0, and is
        // sent with an empty string and the constant 101.
        if (isWin) {
            // 竞价胜出
            bid.notifyWin(0, "");
        } else {
            // 竞价失败
            bid.notifyLoss(secondPrice * 1000, "",
                    101);
        }
    }

    @Override
    public boolean startRequestAd() {
        log("startRequestAd 广告开始");

        // adIdVals must hold the app id and then the slot id, comma-separated; fewer than two
        // entries, or an empty one, return false.
        String[] split = adPlatConfig.adIdVals.split(",");
        if (split.length < 2) {
            return false;
        }
        String appid = split[0];
        String pid = split[1];
        log("appId: " + appid);
        log("pid: " + pid);

        if (TextUtils.isEmpty(appid)
                || TextUtils.isEmpty(pid)) {
            return false;
        }

        //判断存不存ctx，不存在则不需要初始化和请求广告，直接返回
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            // ctx must be an Activity, since it is cast here and in every callback that checks
            // isFinishing.
            return false;
        }

        //初始化sdk，成功后加载广告
        BigoSdkManager.getInstance().initSDK(ctx, appid, new BaseSdkManager.SdkInitCallback() {
            @Override
            public void onInitFail(Object fail) {
                log("sdk init fail!");
                notifyRequestAdFail("sdk init fail");
            }

            @Override
            public void onInitSucceed(Object data) {
                load(pid);
            }
        });
        // true means initialisation or loading was started, not that an ad was filled.
        return true;
    }

    @Override
    public void startShowAd() {
        log("startShowAd");

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        //展示广告，需要在ui线程中更新ui
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The expiry check is repeated at show time because the ad may expire between load
                // and show.
                if (isLoaded()) {
                    splashAd.show();
                }
            }
        });
    }

    /**
     * Impression, click and close map to notifications and display errors map to
     * notifyShowAdError; opened, finished and skipped are only logged.
     */
    private SplashAdInteractionListener adListener = new SplashAdInteractionListener() {
        @Override
        public void onAdOpened() {
            log("onAdOpened");
        }

        @Override
        public void onAdImpression() {
            log("onAdImpression");
            //展示广告
            notifyShowAd();
        }

        @Override
        public void onAdClicked() {
            log("onAdClicked");
            //点击广告
            notifyClickAd();

        }

        @Override
        public void onAdClosed() {
            log("onAdClosed");
            //广告关闭
            notifyCloseAd();
        }

        @Override
        public void onAdFinished() {
            log("onAdFinished");

        }

        @Override
        public void onAdSkipped() {
            log("onAdSkipped");
        }

        @Override
        public void onAdError(@NonNull AdError error) {
            log("onAdError code: " + error.getCode() + ", message: " + error.getMessage());
            notifyShowAdError(error.getCode(), error.getMessage());
        }
    };

    private void load(String pid) {
        SplashAdRequest adRequest = new SplashAdRequest.Builder()
                .withSlotId(pid)
                .build();
        SplashAdLoader splashAdLoader = new SplashAdLoader.Builder()
                .withAdLoadListener(new AdLoadListener<SplashAd>() {
                    @Override
                    public void onError(@NonNull AdError error) {
                        log("onError code: " + error.getCode() + ", message: " + error.getMessage());
                        // Errors after a timeout or after the Activity finishes are dropped,
                        // because the request is already over from the caller's side.
                        if (isTimeOut) {
                            return;
                        }

                        if (ctx == null || ((Activity) ctx).isFinishing()) {
                            return;
                        }

                        notifyRequestAdFail("onError");
                    }

                    @Override
                    public void onAdLoaded(@NonNull SplashAd ad) {
                        // Both checks run before splashAd is stored, so an ad that arrives late or
                        // for a finished Activity is never kept or shown.
                        if (ctx == null || ((Activity) ctx).isFinishing()) {
                            return;
                        }

                        if (isTimeOut) {
                            return;
                        }

                        splashAd = ad;
                        // The interaction listener is attached before success is notified, so show
                        // callbacks are in place by the time a show can be requested.
                        splashAd.setAdInteractionListener(adListener);

                        // In bidding mode a missing bid, or a price of 0 or less, fails the
                        // request even though an ad was loaded.
                        if (isBidding()) {
                            //竞价和非竞价的广告获取方式不同，
                            if (splashAd.getBid() != null
                                    && splashAd.getBid().getPrice() > 0) {
                               //获取竞胜ECPM
                                double bingECPM = splashAd.getBid().getPrice() / 1000.0;
                                // The bid price is per thousand and is divided by 1000 into
                                // dollars per impression, e.g. 1.8 becomes 0.0018.
                                log("onAdLoaded ecpm: " + bingECPM + "(单次美元)");
                                notifyRequestAdSuccess(bingECPM);
                            } else {
                                //如果没有竞价结果
                                notifyRequestAdFail("bidding price null");
                            }

                        } else {

                            log("onAdLoaded");
                            //回调请求成功接口
                            notifyRequestAdSuccess();
                        }
                    }
                })
                .build();

        // The load runs asynchronously, and its outcome comes only through the listener built
        // above.
        splashAdLoader.loadAd(adRequest);
    }
}
