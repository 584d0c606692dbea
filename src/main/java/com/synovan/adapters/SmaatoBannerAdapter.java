/*
 * Shows a server-to-server bid-won banner, either as HTML markup in a WebView or as a downloaded
 * image, inside the adapter's rootView. The flow is preLoadBid building the bid request, then
 * onBidResult storing the response and its media bean. startRequestAd then renders the creative on
 * the UI thread into bannerLayout, and startShowAd attaches that layout and fires tracking. The
 * media bean, the Volley queue and bannerLayout are shared across these steps, so onBidResult must
 * run before startRequestAd, and startRequestAd must succeed before startShowAd.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.common.common.UserApp;
import com.facebook.biddingkit.bidbean.BidMediaBean;
import com.safedk.android.utils.Logger;

import java.util.List;
import java.util.Map;

public class SmaatoBannerAdapter extends BannerAdapterBase {


    public static final int ADPLAT_S2S_ID = 886;
    private VolleySingleton singleton;
    private RelativeLayout bannerLayout;
    private ImageRequest mImageRequest;
    private bidding.BidResponse resultBidder;
    private BidMediaBean bidMediaBean;
    /**
     * One-shot flag set once a banner view has been built; trackShow clears it, so impression
     * trackers fire at most once per rendered creative.
     */
    private boolean canTrackShow;
    /**
     * Armed by doShow and cleared by the first tracked click, so clicks before the banner is
     * shown, or repeat clicks, send no click trackers.
     */
    private boolean canTrackClick;

    public SmaatoBannerAdapter(ViewGroup viewGroup, Context context, config.AdzConfig adzConfig, config.AdPlatConfig adPlatConfig, listeners.AdEventListener adEventListener)
    {
        super(viewGroup, context, adzConfig, adPlatConfig,adEventListener);
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        // Returns false without rendering when the activity is gone or no bid media arrived; a
        // true result only means rendering was posted, and the outcome comes later through
        // notifyRequestAdSuccess or notifyRequestAdFail.
        if (ctx == null || ((Activity)ctx).isFinishing())
        {
            return false;
        }

        if (bidMediaBean==null)
        {
            return false;
        }

        // The queue must be set before rendering, because the image request and every tracker
        // request go through it; after onFinishClearCache nulls it, those requests are dropped or
        // reported as failures.
        singleton = VolleySingleton.getInstance(UserApp.curApp());
        ((Activity)ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any media type other than 1 or 2 matches no case, so nothing is rendered and
                // neither success nor failure is reported.
                int type = bidMediaBean.getMediaType();
                // 1: HTML content in a WebView, 2: image banner
                switch (type)
                {
                    case 1:
                        renderWebiewBanner();
                        break;
                    case 2:
                        renderImageBanner();
                        break;

                }
            }
        });
        return true;
    }

    @Override
    public bidding.BidRequest preLoadBid() {
       log(" prLoadBid");
        // adIdVals is read as "appId,placementId"; for example, "abc,123" gives appId "abc" and
        // placement "123". Any entries past the second are ignored, and fewer than two entries
        // yield null, so no bid is placed.
        String[] appInfos = adPlatConfig.adIdVals.split(",");
        if (appInfos.length < 2) {
            return null;
        }

        bidding.BidRequest bidRequest = new bidding.BidRequest()
                .setAppId(appInfos[0])
                .setPlacementId(appInfos[1])
                .setPlatId(utils.PriceFormatter.format(31))
                .setAdzTag(utils.PriceFormatter.format(adPlatConfig.platId))
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);
        return bidRequest;
    }

    @Override
    public void onBidResult(bidding.BidResponse bidResponse) {
        // Keeps the whole response for the win and loss URLs and its media bean for rendering;
        // startRequestAd returns false until this has run.
        this.resultBidder = bidResponse;
        bidMediaBean = bidResponse.getBidMediaBean();
        notifyBidPrice(bidResponse.getPrice());
    }

    @Override
    public void receiveBidResult(boolean isWin, double price, String lossWinUrl, Map<String, Object> extra) {
        super.receiveBidResult(isWin, price, lossWinUrl, extra);
        // 处理win Url or Lose url

        if (resultBidder == null) {
            return;
        }
        notifyDisplayWinner(isWin, this.resultBidder.getNurl(), this.resultBidder.getLurl(), price, lossWinUrl);

    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // Detaches and drops the rendered banner and cancels any pending image download, so a late
        // bitmap callback does not rebuild the view after cleanup.
        if (bannerLayout != null) {
            if (rootView != null) {
                rootView.removeView(bannerLayout);
            }
            bannerLayout = null;
        }
        if (singleton != null) {
            singleton = null;
        }
        if (mImageRequest != null) {
            mImageRequest.cancel();
            mImageRequest = null;
        }
    }

    private void doShow() {
        if (rootView != null) {
            // Every existing child of rootView is removed first, so this banner replaces whatever
            // was shown. It is centred at wrap-content width and a fixed height of 50dp.
            rootView.removeAllViews();
            RelativeLayout.LayoutParams requestParames = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, utils.DensityUtil.dip2px(UserApp.curApp(), 50));
            requestParames.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            if (bannerLayout != null) {
                bannerLayout.setLayoutParams(requestParames);
                rootView.addView(bannerLayout);
            }
        }
        // Show is reported even when rootView or bannerLayout is null, and in that case nothing
        // was attached.
        notifyShowAd();
        // Click tracking is armed here, before the impression trackers fire, so only clicks after
        // display count.
        canTrackClick = true;
        trackShow();
    }
    private void log(String msg) {
        logging.LogUtil.LogDByDebug(adPlatConfig.platId + "------Smaato S2S banner " + msg);
    }
    @Override
    public void startShowAd() {
        log(" startShowAd ");
        // Show work is posted to the UI thread because doShow changes the view hierarchy.
        if (ctx == null || ((Activity)ctx).isFinishing())
        {
           return;
        }

        ((Activity)ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doShow();

            }
        });
    }

    private void renderImageBanner() {
        String iamgeUrl = bidMediaBean.getImgUrl();
        if (!TextUtils.isEmpty(iamgeUrl)) {
            // The bitmap is decoded to at most 320x50dp in RGB_565, with FIT_XY scaling. A null
            // bitmap and a network error both end in notifyRequestAdFail.
            mImageRequest = new ImageRequest(iamgeUrl, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    if (response != null) {
                        log(" onResponse 请求图片成功");
                        initImageBannerView(response, bidMediaBean);
                    } else {
                        log(" onResponse 请求图片错误");
                        notifyRequestAdFail("image null");
                    }

                }
            }, utils.DensityUtil.dip2px(ctx, 320), utils.DensityUtil.dip2px(ctx, 50), ImageView.ScaleType.FIT_XY, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    log(" onResponse 请求图片错误");
                    notifyRequestAdFail("image null");
                }
            }) {
                @Override
                public String getBizName() {
                    return "";
                }
            };
            // With no request queue (startRequestAd not run, or cache cleared) the request is
            // never sent and the load fails at once.
            if (singleton != null) {
                singleton.addToRequestQueue(mImageRequest);
            } else {
                notifyRequestAdFail("");
            }
        } else {
            // An empty image URL fails the load without any network call.
            notifyRequestAdFail("");
        }

    }

    private void renderWebiewBanner() {
        String content = bidMediaBean.getMediaContent();
        if (TextUtils.isEmpty(content))
        {
            notifyRequestAdFail("");
            return;
        }
        // A fresh WebView is built on every render, and it lives only inside bannerLayout.
        WebView webView = new WebView(ctx);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // 设置属性
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // 重新排版，适应窗口。
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // Every navigation the creative attempts is handed to doClick and opened outside the app.
        // Returning true keeps the WebView itself from loading it, even for an empty URL.
        webView.setWebViewClient(new web.UrlOverrideWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                log(" shouldOverrideUrlLoading Url "+url);
                if (!TextUtils.isEmpty(url))
                {
                    Uri uri = Uri.parse(url);
                    doClick(uri);
                }

                return true;
            }
        });

        // The creative gets a fixed 320x50dp area, and doShow later places this container in
        // rootView.
        bannerLayout = new RelativeLayout(ctx);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(utils.DensityUtil.dip2px(ctx, 320),
                utils.DensityUtil.dip2px(ctx, 50));
        bannerLayout.addView(webView, params);
        // Success is reported right after handing the markup to the WebView, without waiting for
        // the page to finish loading. A null base URL means relative links in the markup have no
        // origin to resolve against.
        webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        canTrackShow = true;
        notifyRequestAdSuccess();
        log(" webView");
    }

    /**
     * The bidMediaBean parameter shadows the field, and callers pass the field, so both refer to
     * the same bean. A tap opens the bean's CTA URL.
     */
    private void initImageBannerView(Bitmap bitmap, BidMediaBean bidMediaBean) {
        bannerLayout = new RelativeLayout(ctx);
        ImageView imageView = new ImageView(ctx);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log(" onAdClicked ");

                String url = bidMediaBean.getCtaUrl();
                if (!TextUtils.isEmpty(url))
                {
                  Uri uri = Uri.parse(url);
                  doClick(uri);
                }
            }
        });
        imageView.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(utils.DensityUtil.dip2px(ctx, 320),
                utils.DensityUtil.dip2px(ctx, 50));
        bannerLayout.addView(imageView, params);
        canTrackShow = true;
        notifyRequestAdSuccess();
        log(" imageView");
    }

    private void doClick(Uri uri) {
        try {
            // Clearing the component and selector leaves the system to pick any browsable activity
            // for the URI.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                intent.setSelector(null);
            }
            // If startActivity throws, for example when no activity can handle the URI, the catch
            // below skips the click notification and click tracking, so only launched clicks are
            // counted.
            if (ctx != null) {
                safedkStartActivity(ctx, intent);
                notifyClickAd();
                trackClick();
            }
        } catch (Exception ex) {
            // a failed launch is ignored
        }
    }

    private void trackClick()
    {
        if (canTrackClick ) {
            canTrackClick = false;
            // Sends every click-tracker URL once and clears the flag first, so a second click in
            // the same show is not tracked.
            List<String> clicktrackerUrls = bidMediaBean.getClicktrackers();
            for (String url : clicktrackerUrls) {
                doTrack(url);
            }
        }
    }

    private void trackShow() {
        if (canTrackShow )
        {
            canTrackShow = false;
            // Impression trackers fire only after a view was built (canTrackShow) and only on the
            // first show of that view.
            List<String> impressiontrackers = bidMediaBean.getImpressiontrackers();
            for (String im:impressiontrackers)
            {
                doTrack(im);
            }
        }
    }

    private void doTrack(String url) {

        // Sends a fire-and-forget GET; the reply is only logged, and failures are neither retried
        // nor reported.
        StringRequest urlRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                log(" onResponse ");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                log(" onErrorResponse " + error);
            }
        }) {
            @Override
            public String getBizName() {
                return "";
            }
        };

        // After onFinishClearCache the queue is null and tracker requests are silently dropped.
        if (singleton != null) {
            singleton.addToRequestQueue(urlRequest);
        }
    }

    // Logs the call for SafeDK, then starts the activity if there is an intent
    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
