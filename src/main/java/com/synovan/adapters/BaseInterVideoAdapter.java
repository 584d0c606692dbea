/*
 * Runs one ad platform's full-screen video load as a state machine whose state mState is shared
 * with AdapterCoreBase. startloadVideo checks the limits, sets STATE_REQUEST, arms
 * TimeDownRunnable on a main-looper Handler and calls the subclass's startRequestAd on a
 * background task. Subclasses report back through notifyRequestAdSuccess, notifyRequestAdFail or
 * notifyBidPrice; these run on the handler, cancel the timeout and forward the result to
 * coreListener. Bidding adapters enter through handleBidder, which asks preLoadBid for a request
 * and may arm BidTimeDownRunnable. After a close, notifyCloseVideoAd resets the state to
 * STATE_START and may schedule reloadRunnable to load again.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.utils.AdsBidType;

import java.util.HashMap;
import java.util.Map;

import bid.BidRequest;
import config.AdConfig;
import config.AdPlatConfig;
import listener.StatsCallback;
import tools.PriceFormatter;
import util.AdRequestLimiter;
import util.AsyncTaskHelper;
import util.FullScreenViewUtil;

/**
 * 广告平台 插屏 基类
 */
public abstract class BaseInterVideoAdapter extends AdapterCoreBase {

    public StatsCallback coreListener;

    /**
     * Consecutive load failures. setLoadFail counts them up and notifyAdSuccess resets them to 0;
     * startloadVideo refuses to start once the count exceeds mMaxReqFailTimes.
     */
    private int mFailTime = 0;
    /**
     * Default cap, used when adPlatConfig.maxReqFailTimes is not positive; it is large enough that
     * failures practically never stop loading.
     */
    private double mMaxReqFailTimes = 9999999;
    /**
     * Set by stopLoad. Once true, startloadVideo fails immediately, and only the constructor ever
     * sets it to false.
     */
    private boolean mStopLoad = false;
    //视频播放开始时间戳（s）
    private long videoShowTime = 0;
    /**
     * Wall-clock millis when the current request started. It drives the 500 ms minimum callback
     * delay and the late-success check.
     */
    private long mFirstRequestTime;
    private FullScreenViewUtil fullScreenViewUtil = null;
    /**
     * Set when a load succeeded only after the request timeout had already fired.
     */
    public boolean isTimeOutSuccess;
    /**
     * Guards notifyCloseVideoAd against handling the same close twice; addFullScreenView clears it
     * before each show.
     */
    public  boolean isVideoClose;
    /**
     * Main-looper handler. All timeouts, delayed callbacks and reloads run on the UI thread, and
     * stopLoad clears everything queued on it.
     */
    private Handler mHandler;
    /**
     * 请求超时处理
     */
    private Runnable TimeDownRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires getReqOutTime() ms after startloadVideo. A bidding adapter without preload
            // first submits a zero price so the auction can proceed. After that, only a request
            // still in STATE_REQUEST is failed.
            if(!isBidding()) {
                recordAdReqInterReceiveMessage(false);
            }
            if (isBidding() && !isPreLoadBid()) {
                isTimeOut = true;
                setBidAdPrice(0);
                if (coreListener != null) {
                    coreListener.onBidPrice(BaseInterVideoAdapter.this);
                }
            }
            if (mState != STATE_REQUEST) {
                return;
            }
            setLoadFail("time out");

            // C2S without preload hands the timeout to requestC2STimeOut instead of failing to the
            // listener. Other types report the failure, and S2S also calls finish(), which drops
            // coreListener.
            if (getBiddingType() == AdsBidType.C2S && !isPreLoadBid()) {
                recordAdReqInterReceiveMessage(false);
                requestC2STimeOut();
            } else {
                reportTimeOutFail();
                if (coreListener != null) {
                    coreListener.onVideoAdFailedToLoad(BaseInterVideoAdapter.this, "time out");
                }

                if (getBiddingType() == AdsBidType.S2S){
                    finish();
                }
            }
        }
    };

    @Override
    public void requestTimeOut(){ }

    /**
     * Timer for C2S preload bids, armed in handleBidder. If no price arrives in time, it marks the
     * bid timed out and submits a zero price, so notifyBidPrice ignores a late response.
     */
    private Runnable BidTimeDownRunnable = new Runnable() {
        @Override
        public void run() {
            isBidTimeOut = true;
            setBidAdPrice(0);
            if (coreListener != null) {
                coreListener.onBidPrice(BaseInterVideoAdapter.this);
            }
            recordAdReqInterReceiveMessage(false);

        }
    };

    /**
     * Binds the configs and the listener and creates the main-thread handler. A positive
     * maxReqFailTimes from the platform config replaces the default failure cap.
     */
    public BaseInterVideoAdapter(Context ctx, AdConfig adzConfig, AdPlatConfig adPlatConfig, StatsCallback listener) {
        this.ctx = ctx;
        this.adzConfig = adzConfig;
        this.adPlatConfig = adPlatConfig;
        coreListener = listener;
        mHandler = new Handler(Looper.getMainLooper());
        mMaxReqFailTimes = adPlatConfig.maxReqFailTimes > 0 ? adPlatConfig.maxReqFailTimes : mMaxReqFailTimes;
        mStopLoad = false;
    }

    @Override
    public double getAdPriorityPercent() {
        // Builds a sort key: priority plus percent, scaled by 100, with platId/1e6 as a small
        // tie-breaker. For example, priority 1, percent 2 and platId 123 give 300.000123.
        return (adPlatConfig.priority + adPlatConfig.percent) * 100 + adPlatConfig.platId / 1000000.0;
    }

    public void reSetConfig(AdConfig adConfig, AdPlatConfig adPlatConfig) {
        adzConfig = adConfig;
        this.adPlatConfig = adPlatConfig;
    }

    @Override
    public void finish() {
        // Lets the subclass release its platform objects before the listener is dropped. After
        // this, every callback in this class is skipped.
        onFinishClearCache();
        coreListener = null;
    }

    /**
     * msg is not stored; only the state and the failure count change.
     */
    private void setLoadFail(String msg) {
        mState = STATE_FAIL;
        mFailTime++;
    }

    private void notifyOnVideoAdFailedToLoad(final String msg) {
        // Because the failure is posted with a 300 ms delay, the listener hears of it only after
        // startloadVideo has returned.
        int delay = 300;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mState = STATE_FAIL;
                if (coreListener != null) {
                    coreListener.onVideoAdFailedToLoad(BaseInterVideoAdapter.this, msg);
                }
            }
        }, delay);
    }

    @Override
    public Double getShowNumPercent() {

        // Reads the counter that setNumCount updates, keyed adzId_platId_2, and divides it by the
        // configured percent. For example, a count of 6 with percent 3 gives 2.0.
        double num = AdRequestLimiter.getInstance().getNumCount(adzConfig.adzId+"_"+adPlatConfig.platId+"_2");
        return num / adPlatConfig.percent;
    }

    @Override
    public void checkReceiveBidResult(boolean isWin, double myprice, String higherplatID, Map<String, Object> extra) {
        // Only the first bid result is passed on; receiveBidResult sets the flag that blocks later
        // ones.
        if(!isReceiveBidResult) {
            receiveBidResult(isWin, myprice, higherplatID, extra);
        }
    }

    @Override
    public void receiveBidResult(boolean isWin, double myprice, String higherplatID, Map<String, Object> extra) {
        isReceiveBidResult = true;
        super.receiveBidResult(isWin, myprice, higherplatID, extra);
    }

    public void notifyBidPrice(final double price) {
        // Ignored for non-bidding adapters and once either timeout has already submitted a zero
        // price, so a late price cannot replace that zero.
        if(!isBidding() || isBidTimeOut || isTimeOut){
            //已经调用了回执  或者 已经回调给出吗超时
            return;
        }
        if (getBiddingType() == AdsBidType.C2S) {
            // For C2S, the arriving price ends both the bid wait and the load wait, so both timers
            // are cancelled.
            mHandler.removeCallbacks(BidTimeDownRunnable);
            mHandler.removeCallbacks(TimeDownRunnable);
        }
        this.setBidAdPrice(price);

        if (price > 0){
            notifyBidPriceRequestSuccess();
            // A price below floorPrice is reported to the platform as a loss against the floor
            // plus up to 0.01, and the adapter's bid becomes 0. This also sets isReceiveBidResult,
            // so checkReceiveBidResult ignores later results. For example, price 0.8 with floor
            // 1.0 reports a loss at about 1.00x.
            if(price<floorPrice){
                //曝光底价  但是假装输了
                receiveBidResult(false, floorPrice +Math.random()/100,"wtf",new HashMap<String, Object>());
                setBidAdPrice(0 );
            }
        } else {
            notifyReportBidPriceRequestFail("price 0");
            setBidAdPrice(0 );
        }
        // The listener is told in every case, possibly with a price reset to 0.
        if(coreListener!=null) coreListener.onBidPrice(this);
    }

    private void delayFail(String msg) {
        // A failure that arrives after the timeout or after a success is dropped, since those
        // paths already reported.
        if (mState != STATE_REQUEST) {
            return;
        }

        mHandler.removeCallbacks(TimeDownRunnable);
        setLoadFail("fail");

        // C2S without preload treats a failed load as a zero bid rather than as a load failure.
        if (getBiddingType() == AdsBidType.C2S && !isPreLoadBid()) {
            setBidAdPrice(0);
            if(coreListener!=null) coreListener.onBidPrice(this);
            recordAdReqInterReceiveMessage(false);
        } else {
            reportRequestAdFail(msg);
            if(coreListener!=null) coreListener.onVideoAdFailedToLoad(this, msg);
        }
        if(!isBidding()) {
            recordAdReqInterReceiveMessage(false);
        }
    }

    private void delaySuccess() {
        // Bidding adapters accept a success even after leaving STATE_REQUEST.
        if (mState == STATE_REQUEST || isBidding()) {
            notifyAdSuccess();
        }
    }

    private void delaySuccessWithStateFail() {
        // Reached only when success arrived after the request timeout; the ad is still delivered,
        // with the flag set.
        isTimeOutSuccess = true;
        notifyAdSuccess();
    }

    private void notifyAdSuccess() {
        mFailTime = 0;
        mState = STATE_SUCCESS;
        mHandler.removeCallbacks(TimeDownRunnable);
        reportRequestAdScucess();
        // Only the WTF type records the fill count and the receive message here.
        if(getBiddingType() == AdsBidType.WTF){
            setNumCount(1);
            recordAdReqInterReceiveMessage(true);
        }
        if (coreListener != null) {coreListener.onVideoAdLoaded(this);}
    }

    public void notifyWFRequestAdSuccessWithTimeOut() {
        //未超过请求超时时间则按正常成功处理，否则标记为超时后成功
        if ((System.currentTimeMillis() - mFirstRequestTime) < getReqOutTime()) {
            notifyRequestAdSuccess();
        } else {
            // Calls off the main thread are posted to it, so handler-owned state is changed only
            // on the UI thread.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                delaySuccessWithStateFail();
            } else {
                mHandler.post(new Runnable() {
                    public void run() {
                        delaySuccessWithStateFail();
                    }
                });
            }
        }
    }

    @Override
    public void notifyRequestAdSuccess() {
        // A result arriving within 500 ms of the request is delayed a further 500 ms. For example,
        // a load that completes in 120 ms is delivered about 620 ms after the request.
        int delayTime = 0;
        if ((System.currentTimeMillis() - mFirstRequestTime) < 500) {
            delayTime = 500;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                delaySuccess();
            }
        }, delayTime);
    }

    /**
     * Price-based success path: the load is reported through notifyBidPrice, which applies the
     * floor and timeout rules.
     */
    public void notifyRequestAdSuccess(double price) {
        notifyBidPrice(price);
    }


    @Override
    public void notifyRequestAdFail(final String msg) {
        // Uses the same 500 ms smoothing as the success path.
        int delayTime = 0;
        if ((System.currentTimeMillis() - mFirstRequestTime) < 500) {
            delayTime = 500;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                delayFail(msg);
            }
        }, delayTime);
    }

    @Override
    public void notifyShowAdError(int code, String msg) {
        reportShowAdError(code, msg);
    }

    public void notifyVideoStarted() {
        notifyVideoStarted(null,0);
    }

    public void notifyVideoStarted(String ImGroup,int ImType) {
        // Stored in seconds; notifyCloseVideoAd later subtracts it to compute play time.
        videoShowTime = System.currentTimeMillis()/1000;
        reportShowAd(ImGroup,ImType);
        if (coreListener != null) coreListener.onVideoStarted(this);
    }

    /**
     * @param msg
     *            (video rewarded)
     */
    public void notifyVideoRewarded(String msg) {
        if(coreListener!=null) coreListener.onVideoRewarded(this,msg);
    }

    public void notifyVideoCompleted() {
        reportVideoCompletedAd();
        if(coreListener!=null) coreListener.onVideoCompleted(this);
    }

    public void notifyCloseVideoAd() {
        // On a repeated close, only a pending hide-reload is honoured, and only for non-bidding
        // adapters outside the new group.
        if(isVideoClose) {
            if(needOnHiddenReLoad && !isBidding() && !isNewGroup()){
                //竞价没有自动加载
                reLoad(0);
                return;
            }
            return;
        }
        isVideoClose = true;
        if (fullScreenViewUtil != null) {
            fullScreenViewUtil.removeFullScreenView();
        }

        // Play time in whole seconds, kept between 0 and 3600. It is reported only if a start was
        // recorded, and the start is then cleared so a second close cannot report again. For
        // example, start 1000 s and close 1042 s give 42.
        int VideoPlayTime = PriceFormatter.clampMin(System.currentTimeMillis()/1000 - videoShowTime,0);
        if(VideoPlayTime > 3600){
            VideoPlayTime = 3600;
        }
        if(videoShowTime != 0 && VideoPlayTime >= 0) {
            videoShowTime = 0;
            reportIntersClose(VideoPlayTime);
        }
        //接下来， 执行预加载广告回收
        mState = STATE_START;
        if (coreListener != null) {
            coreListener.onVideoAdClosed(this);
        }

        // ctx must be an Activity here, as in startloadVideo and reloadRunnable; otherwise the
        // cast throws. Only non-bidding adapters outside the new group reload automatically, and
        // only while the Activity is alive.
        if (ctx != null && !((Activity)ctx).isFinishing() && !isBidding() && !isNewGroup()) {
            reLoad(0);

        }
    }

    public boolean isNewGroup() {
        // Matches fixed reqOpzRule values or an adzCode containing VIDEO8. These groups skip the
        // automatic reload after a close.
        return adzConfig.reqOpzRule == 777 || adzConfig.reqOpzRule == 666 || adzConfig.adzCode.contains(
                "VIDEO8") || adzConfig.reqOpzRule == 168;
    }

    @Override
    public void reLoad(long delay) {
        // Any pending reload is replaced, so repeated calls collapse into one run after the latest
        // delay.
        if (mHandler != null) {
            reloading = true;
            mHandler.removeCallbacks(reloadRunnable);
            mHandler.postDelayed(reloadRunnable, delay);
        }
    }

    /**
     * Read by notifyCloseVideoAd on a repeated close to decide whether to reload.
     */
    private volatile boolean needOnHiddenReLoad = false;

    public void setNeedOnHiddenReLoad(boolean b){
        needOnHiddenReLoad = b;
    }
    /**
     * reload ad
     */
    public Runnable reloadRunnable = new Runnable() {
        // Switches to the Activity's UI thread, then reloads only if no ad is currently loaded,
        // refreshing the config first.
        @Override
        public void run() {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                public void run() {
                    reloading = false;
                    if (!getStateSuccess()) {
                        setNewConfig();
                        startloadVideo();
                    }
                }
            });
        }
    };

    @Override
    public void  notifyClickAd() {
        reportClickAd();
        if(coreListener!=null) coreListener.onVideoAdClicked(this);
    }

    @Override
    public boolean handle(int priority) {
        setNewConfig();
        // When isRequestAndLoad is true, the request is only counted and reported as successful,
        // without calling startloadVideo. Both paths return false.
        if (isRequestAndLoad()) {
            reportRequestAd();
            notifyRequestAdSuccess();
            return false;
        }
        startloadVideo();
        return false;
    }

    @Override
    public BidRequest handleBidder() {
        // Resets the bid state from the previous round so notifyBidPrice accepts a new price.
        isBidTimeOut = false;
        setBidAdPrice(0);
        BidRequest bidRequest = preLoadBid();
        // A non-null request from preLoadBid means the adapter bids with a prebuilt request; the
        // default here returns null.
        if (bidRequest != null) {
            notifyBidPriceRequest();
        }

        if (getBiddingType() == AdsBidType.C2S) {
            // With preload, the bid timer uses the full request timeout when a request was built,
            // or 0 ms when none was, so the zero price is sent at once. Without preload, a C2S bid
            // is made by loading the ad itself.
            if (isPreLoadBid()) {
                int reqOutTime = getReqOutTime();
                int delayTime = bidRequest != null ? reqOutTime : 0;
                mHandler.postDelayed(BidTimeDownRunnable, delayTime);
            } else {
                startloadVideo();
            }
        }
        return bidRequest;
    }

    public BidRequest preLoadBid() {
        return null;
    }

    public void startloadVideo() {
        // Every early exit below leaves mState at STATE_FAIL; only the last two also notify the
        // listener.
        mState = STATE_START;
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            mState = STATE_FAIL;
            return;
        }
        // The test is strictly greater, so with a cap of 3, a fourth attempt still starts after
        // three failures and the next one is refused.
        if (mFailTime > mMaxReqFailTimes) {
            mState = STATE_FAIL;
            return;
        }
        if (mStopLoad) {
            mState = STATE_FAIL;
            return;
        }
        if(!isBidding() && !canReqInterAd()){
            notifyOnVideoAdFailedToLoad("canReqInterAd false");
            return;
        }

        if(!canShowFourLimit() && getBiddingType() == AdsBidType.WTF){
            notifyOnVideoAdFailedToLoad("show four limit");
            return;
        }

        // The timeout is re-armed for each request so an old timer cannot fail this one.
        mFirstRequestTime = System.currentTimeMillis();
        mState = STATE_REQUEST;
        mHandler.removeCallbacks(TimeDownRunnable);
        mHandler.postDelayed(TimeDownRunnable, getReqOutTime());

        // startRequestAd runs off the main thread; its results come back through the notify
        // methods, which run on the handler.
        AsyncTaskHelper.getInstance()
                .startAsyncTask(new Runnable() {
                    @Override
                    public void run() {
                        if (startRequestAd()) {
                            // A started request is logged as a bid request for C2S without
                            // preload, or as an ad request for cache requests.
                            if (getBiddingType() == AdsBidType.C2S && !isPreLoadBid()) {
                                notifyBidPriceRequest();
                            } else if(isCacheRequest()) {
                                reportRequestAd();
                            }

                            if(getBiddingType() == AdsBidType.WTF){
                                setNumCount(0);
                            }
                        } else {
                            // If the platform refuses to start, C2S still sends its current price
                            // so the auction does not wait, other types count a failure and tell
                            // the listener, and the timeout is cancelled.
                            if (getBiddingType() == AdsBidType.C2S) {
                                if (coreListener != null) {
                                    coreListener.onBidPrice(BaseInterVideoAdapter.this);
                                }
                            } else {
                                setLoadFail("startRequestAd false");
                                notifyOnVideoAdFailedToLoad("startRequestAd false");
                            }
                            mHandler.removeCallbacks(TimeDownRunnable);
                            mState = STATE_FAIL;
                        }
                    }
                });
    }
    /**
     * 开启请求
     *
     * @return true：请求开始，false：请求失败
     */
    public abstract boolean startRequestAd();

    /**
     * 广告加载/展示 平台实现了，返回true
     *
     * @return
     */
    @Override
    public abstract boolean isLoaded();

    @Override
    public void stopLoad() {
        // Stops all future loads and removes every queued timeout, delayed notification and
        // reload, so pending callbacks never reach the listener.
        mStopLoad = true;
        reloading = false;
        mHandler.removeCallbacksAndMessages(null);

    }

    @Override
    public void stopReload() {
        // Cancels only the reload and leaves request timeouts armed.
        mHandler.removeCallbacks(reloadRunnable);
        reloading = false;
    }

    @Override
    public void notifyShowAd() {
    }

    /**
     * 添加 广告全屏遮罩，触摸时关闭广告
     */
    @Override
    public void addFullScreenView() {
        // Re-arms close handling for this show.
        isVideoClose = false;
        if (fullScreenViewUtil == null) {
            fullScreenViewUtil = new FullScreenViewUtil(ctx);
        }
        // Touching the overlay closes the ad through the same path as a platform close.
        fullScreenViewUtil.addFullScreenView(new FullScreenViewUtil.CloseListener() {
            public void onTouchCloseAd() {
                notifyCloseVideoAd();
            }
        });
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    /**
     * 只有启动广告展示的时候，才会去调用这个方法
     */
    @Override
    public abstract void startShowAd();

    /**
     * Called from finish() before the listener is dropped.
     */
    public abstract void onFinishClearCache();

}
