/*
 * Runs a bidding round for one ad type across platform adapters built from a BidConfig, then loads
 * and shows the winning bid. A round starts in startGitBid and gitBid: a client-side auction
 * starts at once, and a server-side auction starts once every checked server-side adapter has
 * prepared, both within config.bidTimeOut. Whichever side finishes last merges both result lists
 * in setBidAuctionBack and picks a winner. The caller then weighs that winner against its own
 * waterfall price with isBidWon and drives loadBid, setRootView and showBid. Adapter callbacks
 * come back through controllerBidAdListener, which advances mState, forwards events to the
 * listener from setBidAdListener and starts a new round on close.
 */
package adsdk.dau.controller;

import adsdk.bidkit.core.auction.ABTestSegment;
import adsdk.bidkit.core.auction.AdBidAuction;
import adsdk.bidkit.core.client.DAUBidClient;
import adsdk.bidkit.core.context.DAUContext;
import adsdk.bidkit.core.listener.AuctionListener;
import adsdk.bidkit.core.waterfall.KitWaterfall;
import adsdk.bidkit.core.waterfall.KitWaterfallEntry;
import adsdk.bidkit.impl.adapter.ab.AbBidAdapter;
import adsdk.bidkit.impl.adapter.adex.AdexAdapter;
import adsdk.bidkit.impl.adapter.adx.AdxAdapter;
import adsdk.bidkit.impl.adapter.applovin.AppLovinAdapter;
import adsdk.bidkit.impl.adapter.daubid.DAUBidAdapter;
import adsdk.bidkit.impl.adapter.daus2s.DAUS2SAdapter;
import adsdk.bidkit.impl.adapter.inmobi.InmobiAdapter;
import adsdk.bidkit.impl.adapter.kuaishou.KuaishouAdapter;
import adsdk.bidkit.impl.adapter.listener.AdAdapterListener;
import adsdk.bidkit.impl.adapter.mintegral.MintegralAdapter;
import adsdk.bidkit.impl.adapter.mtg.MTGAdapter;
import adsdk.bidkit.impl.adapter.topon.TopOnAdapter;
import adsdk.bidkit.impl.adapter.wavi.WaviAdapter;
import adsdk.bidkit.impl.model.AdABTestZone;
import adsdk.bidkit.impl.model.AdBidAbTest;
import adsdk.bidkit.impl.model.AdWaterfall;
import adsdk.bidkit.impl.model.AdWaterfallEntry;
import adsdk.dau.adapter.AdapterBidInfoGetter;
import adsdk.dau.config.AdConfig;
import adsdk.dau.config.BidConfig;
import adsdk.dau.utils.AdLogger;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.facebook.biddingkit.gen.eJSn;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DAUBidController  {
    String logTag = "DAUBidController";

    private Context ctx;
    /**
     * Values taken by mState; startGitBid, isNotReady and the is* queries compare against them to
     * decide what the caller may do next.
     */
    private static int STATE_START_BID = -1;
    private static int STATE_GET_BID_TIMEOUT = 1;
    private static int STATE_SUCCESS_BID = 2;
    private static int STATE_SUCCESS_PRICE = 3;
    private static int STATE_FAILE_PRICE = 4;
    private static int STATE_LOAD_BID = 5;
    private static int STATE_LOAD_BID_SUCCESS = 6;
    private static int STATE_LOAD_BID_FAILE = 7;
    private static int STATE_SHOW_BID = 8;
    private static int STATE_SHOW_BID_SUCCESS = 9;
    private static int STATE_BID_CLOSE = 10;
    /**
     * Never assigned, so it holds the default 0, a value none of the other state constants use.
     */
    private static int STATE_GET_BID;

    /**
     * Start of the current round; used to log durations and to shrink the S2S auction timeout by
     * the time already spent preparing.
     */
    private long mBidTime;
    /**
     * Set when an adapter reports onAdRequest, only to log how long loading took.
     */
    private long mRequestTime;
    /**
     * Set by createAdapters from the platform id. They decide which auctions gitBid starts and
     * whether one side's completion must wait for the other.
     */
    private boolean hasC2S;
    private boolean hasS2S;
    /**
     * Join flags: each auction listener calls setBidAuctionBack only when the other side is absent
     * or already complete.
     */
    private boolean isC2SComplete;
    private boolean isS2SComplete;
    /**
     * Set when the S2S prepare timer fires, so a late prepare success does not start the S2S
     * auction.
     */
    private boolean isPrepareTimeOut;
    /**
     * Created in setBidAdListener; every timer in this class is posted to it.
     */
    private Handler mHandler;
    /**
     * Keyed by each adapter's getAdPlatId(), so a second adapter with the same id replaces the
     * first.
     */
    private HashMap<Integer, AdapterBidInfoGetter> mBidAdapterMap = new HashMap<>();
    private BidConfig config;
    private AdBidAuction mC2SABAuction;
    private AdBidAuction mS2SABAuction;
    private AdBidAbTest mC2SAbTest;
    private AdBidAbTest mS2SAbTest;
    private ABTestSegment mC2STestA;
    private ABTestSegment mC2SControl;
    private ABTestSegment mS2STestA;
    private ABTestSegment mS2SControl;
    private AdWaterfall mC2SWaterfall;
    private AdWaterfall mS2SWaterfall;
    /**
     * Auction results for the round; null means that side has not finished or its result was
     * discarded by the prepare timeout.
     */
    private KitWaterfall mC2SKitWaterFall;
    private KitWaterfall mS2SKitWaterFall;
    /**
     * The winning entry and its platform id; 0 means no winner, which makes getBidAdapter() return
     * null.
     */
    private KitWaterfallEntry mSuccessBid;
    private int mSuccessPlatId;

    private String AdType;
    /**
     * Only the first request of the controller's life is delayed; once true, later requests run at
     * once.
     */
    private boolean isFirstDelayRequest = false;
    private int mState = STATE_START_BID;
    private boolean isBidOpen = false;
    /**
     * Waterfall price kept back by isBidWon when delay is true, reported later by
     * notifyBeforeWinner; 0 means nothing pending.
     */
    private double beforeWinPrice = 0;


    /**
     * Prefixes each message with the tag and current ad type, so setAdType should be called first
     * for readable logs.
     */
    private void log(String msg) {
        AdLogger.LogDByDebug(logTag +"-"+AdType+"-"+ msg);
    }

    /**
     * Sets up both A/B tests and the bid client at construction; adapters arrive later through
     * setBidConifig.
     */
    public DAUBidController(Context ctx) {
        this.ctx = ctx;
        init();
    }

    /**
     * Both A/B tests must exist before any auction builder runs, since the builders add bidders to
     * their segments.
     */
    private void init() {
        createC2SAbTest();
        createS2SAbTest();
        DAUBidClient.createInstance(ctx);
        DAUBidClient.setDebug(true);

    }

    public void setAdType(String adType) {
        this.AdType = adType;
    }

    /**
     * Builds one adapter for a known platform id, wires its callbacks to controllerBidAdListener
     * and records whether it belongs to the client-side or server-side group. Unknown ids create
     * nothing and leave the flags untouched.
     */
    private void createAdapters(AdConfig dauPlatformConfig) {
        int platformId = dauPlatformConfig.platformId;
        // Ids above 10000 are reduced by dropping the last two digits, e.g. 73705 / 100 = 737
        // selects the AdxAdapter; ids such as 6744 are used as is.
        if (platformId > 10000) {
            platformId = platformId / 100;
        }
        // Every case follows the same create, configure, listen, register sequence; only 790 sets
        // hasS2S, every other case sets hasC2S.
        switch (platformId) {
            case 737:
                AdxAdapter mAdxAdapter = new AdxAdapter(ctx);
                mAdxAdapter.initBidConfig(config, dauPlatformConfig);
                mAdxAdapter.setAdListener(controllerBidAdListener);
                putAdapterMap(mAdxAdapter);
                hasC2S = true;
                break;
            case 738:
                AdexAdapter mAdexAdapter = new AdexAdapter(ctx);
                mAdexAdapter.initBidConfig(config, dauPlatformConfig);
                mAdexAdapter.setAdListener(controllerBidAdListener);
                putAdapterMap(mAdexAdapter);
                hasC2S = true;
                break;
            case 739:
                MTGAdapter mtgAdapter = new MTGAdapter(ctx);
                mtgAdapter.initBidConfig(config, dauPlatformConfig);
                mtgAdapter.setAdListener(controllerBidAdListener);
                putAdapterMap(mtgAdapter);
                hasC2S = true;
                break;
            case 818:
                AbBidAdapter mAbBidAdapter = new AbBidAdapter(ctx);
                mAbBidAdapter.initBidConfig(config, dauPlatformConfig);
                mAbBidAdapter.setAdListener(controllerBidAdListener);
                putAdapterMap(mAbBidAdapter);
                hasC2S = true;
                break;

            case 850:
                DAUBidAdapter mDAUBidAdapter = new DAUBidAdapter(ctx);
                mDAUBidAdapter.initBidConfig(config, dauPlatformConfig);
                mDAUBidAdapter.setAdListener(controllerBidAdListener);
                putAdapterMap(mDAUBidAdapter);
                hasC2S = true;
                break;

            case 851:
                DAUS2SAdapter DAUS2SAdapter = new DAUS2SAdapter(ctx);
                DAUS2SAdapter.initBidConfig(config, dauPlatformConfig);
                DAUS2SAdapter.setAdListener(controllerBidAdListener);
                putAdapterMap(DAUS2SAdapter);
                hasC2S = true;
                break;

            case 859:
                WaviAdapter waviAdapter = new WaviAdapter(ctx);
                waviAdapter.initBidConfig(config, dauPlatformConfig);
                waviAdapter.setAdListener(controllerBidAdListener);
                putAdapterMap(waviAdapter);
                hasC2S = true;
                break;
            case 872:
                InmobiAdapter inmobiAdapter = new InmobiAdapter(ctx);
                inmobiAdapter.initBidConfig(config, dauPlatformConfig);
                inmobiAdapter.setAdListener(controllerBidAdListener);
                putAdapterMap(inmobiAdapter);
                hasC2S = true;
                break;
            case 786:
                MintegralAdapter mintegralAdapter = new MintegralAdapter(ctx);
                mintegralAdapter.initBidConfig(config, dauPlatformConfig);
                mintegralAdapter.setAdListener(controllerBidAdListener);
                putAdapterMap(mintegralAdapter);
                hasC2S = true;
                break;
            case 6744:
                TopOnAdapter topOnAdapter = new TopOnAdapter(ctx);
                topOnAdapter.initBidConfig(config, dauPlatformConfig);
                topOnAdapter.setAdListener(controllerBidAdListener);
                putAdapterMap(topOnAdapter);
                hasC2S = true;
                break;
            case 790:
                KuaishouAdapter kuaishouAdapter = new KuaishouAdapter(ctx);
                kuaishouAdapter.initBidConfig(config, dauPlatformConfig);
                kuaishouAdapter.setAdListener(controllerBidAdListener);
                putAdapterMap(kuaishouAdapter);
                hasS2S = true;
                break;
            case 789:
                AppLovinAdapter appLovinAdapter = new AppLovinAdapter(ctx);
                appLovinAdapter.initBidConfig(config, dauPlatformConfig);
                appLovinAdapter.setAdListener(controllerBidAdListener);
                putAdapterMap(appLovinAdapter);
                hasC2S = true;
                break;
        }

    }

    /**
     * The C2S test has a test segment, which is active and receives the adapters' bidders, and a
     * control segment that only ever gets a null bidder. The empty waterfall becomes the auction's
     * starting waterfall.
     */
    private void createC2SAbTest() {
        mC2SAbTest = new AdBidAbTest();
        mC2STestA = new AdABTestZone("c2stest");
        mC2SControl = new AdABTestZone("c2scontrol");

        mC2SAbTest.addSegment(mC2STestA);
        mC2SAbTest.addSegment(mC2SControl);
        mC2SAbTest.setActiveSegment(mC2STestA);

        mC2SWaterfall = new AdWaterfall();

    }

    /**
     * Same layout as the C2S test, kept separate so the two auctions have independent segments and
     * waterfalls.
     */
    private void createS2SAbTest() {
        mS2SAbTest = new AdBidAbTest();
        mS2STestA = new AdABTestZone("s2stest");
        mS2SControl = new AdABTestZone("s2scontrol");

        mS2SAbTest.addSegment(mS2STestA);
        mS2SAbTest.addSegment(mS2SControl);
        mS2SAbTest.setActiveSegment(mS2STestA);

        mS2SWaterfall = new AdWaterfall();

    }

    private void putAdapterMap(AdapterBidInfoGetter adapterBidInfoGetter) {
        mBidAdapterMap.put(adapterBidInfoGetter.getAdPlatId(), adapterBidInfoGetter);
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must be called on a
     * thread with a Looper and before startGitBid, which posts to mHandler.
     */
    public void setBidAdListener(AdAdapterListener bidAdListener) {
        mBidAdListener = bidAdListener;
        mHandler = new Handler();
    }

    /**
     * Entry point for a new round; does nothing while bidding is closed or while the current state
     * still has a bid in progress or unused.
     */
    public void startGitBid() {
        if (!isBidOpen) {
            log(" startGitBid isBidOpen false ");
            return;
        }
        log(" startGitBid mState "+mState);
        // A new round is allowed only from the start, a timed-out or lost bid, a failed load, or a
        // closed ad.
        boolean canRequest = mState == STATE_START_BID ||
                mState == STATE_GET_BID_TIMEOUT ||
                mState == STATE_FAILE_PRICE ||
                mState == STATE_LOAD_BID_FAILE ||
                mState == STATE_BID_CLOSE;
        // Banners may also refresh while their bid is showing or shown.
        if (TextUtils.equals(AdType, "banner")) {
            canRequest = canRequest || mState == STATE_SHOW_BID || mState == STATE_SHOW_BID_SUCCESS;
        }
        log(" startGitBid canRequest "+canRequest);
        if (canRequest) {
            // The first request is deferred 5000 ms; the state is moved to STATE_GET_BID right
            // away so repeated calls during the delay fail the canRequest check.
            if (!isFirstDelayRequest) {
                log(" startGitBid delay ");
                isFirstDelayRequest = true;
                mState = STATE_GET_BID;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gitBid();
                    }
                }, 5 * 1000);

            } else {
                gitBid();
            }

        }
    }

    /**
     * Runs the round: the overall get-bid timer, then the S2S prepare step, then the C2S auction,
     * then the onAdBidAuction notice.
     */
    private void gitBid() {
        mState = STATE_GET_BID;
        // If no winner is found before this fires, the state becomes STATE_GET_BID_TIMEOUT, which
        // lets the next startGitBid run.
        startBidTimeOut();
        mBidTime = System.currentTimeMillis();
        if (hasS2S) {
            startBidS2S();
        }
        if (hasC2S) {
            startBidC2S();
        }
        if (mBidAdListener != null) {
            mBidAdListener.onAdBidAuction();
        }
    }

    /**
     * Handles an ad close from an adapter: clears the winner and at once starts the next round,
     * with no delay since the first request has already passed.
     */
    private void closeBid() {
        mState = STATE_BID_CLOSE;
        if (mBidAdListener != null) {
            mBidAdListener.onAdClosed();
        }
        if (mSuccessBid != null) {
            mSuccessBid = null;
        }
        if (mSuccessPlatId != 0) {
            mSuccessPlatId = 0;
        }
        startGitBid();
    }

    /**
     * Cancels only the get-bid timer; the prepare and load timers have their own cancel methods.
     */
    private void cancelTimeOut() {
        mHandler.removeCallbacks(getBidTimeOutRunable);
    }

    /**
     * Loading gets 60000 ms from the adapter's onAdRequest until onAdLoaded or onAdLoadFailed
     * cancels it.
     */
    private void setLoadBidTimeOut() {
        mHandler.postDelayed(loadBidTimeOutRunable, 60 * 1000);
    }

    private void cancelLoadBidTimeOut() {
        mHandler.removeCallbacks(loadBidTimeOutRunable);
    }

    /**
     * Fires when the S2S adapters have not all prepared within the bid timeout. It gives up the
     * S2S side and, if C2S is done or absent, finishes the round with C2S results only.
     */
    private Runnable AuctionPrepareTimeOutRunable = new Runnable() {
        @Override
        public void run() {
            log("AuctionPrepareTimeOutRunable timeOut true ");
            isPrepareTimeOut = true;
            //S2S 超时作废
            mS2SKitWaterFall = null;
            isS2SComplete = true;
            if (!hasC2S || (hasC2S && isC2SComplete) ) {
                setBidAuctionBack();
                log("Auction Completed time : " + (System.currentTimeMillis() - mBidTime) / 1000);
            }
        }
    };
    /**
     * Cancelled only when a winner is chosen, so a round with no winner still moves to the timeout
     * state when this fires.
     */
    private Runnable getBidTimeOutRunable = new Runnable() {
        @Override
        public void run() {
            log("getBidTimeOutRunable timeOut true ");
            mState = STATE_GET_BID_TIMEOUT;
        }
    };
    /**
     * Treats a load that took too long like a failed load: the winning adapter is told through
     * setLoadBack and the listener gets onAdLoadFailed.
     */
    private Runnable loadBidTimeOutRunable = new Runnable() {
        @Override
        public void run() {
            log("loadBidTimeOutRunable timeOut true ");
            mState = STATE_LOAD_BID_FAILE;
            if (getBidAdapter() != null) {
                getBidAdapter().setLoadBack();
            }
            if (mBidAdListener != null) {
                mBidAdListener.onAdLoadFailed();
            }
        }
    };

    /**
     * The flag is reset on each round so a timeout from a previous round does not block this one.
     */
    private void startAuctionPrepareTimeOut() {
        isPrepareTimeOut = false;
        // The cast applies to config.bidTimeOut before the multiplication by 1000.
        int timeOut = (int) config.bidTimeOut * 1000;
        log("startAuctionPrepareTimeOut timeOut : " + timeOut);
        mHandler.postDelayed(AuctionPrepareTimeOutRunable, timeOut);
    }


    private void cancelAuctionPrepareTimeOut() {
        mHandler.removeCallbacks(AuctionPrepareTimeOutRunable);
    }

    /**
     * Uses the same duration as the prepare timer, so both are posted at about the same moment in
     * gitBid.
     */
    private void startBidTimeOut() {
        int timeOut = (int) config.bidTimeOut * 1000;
        log("startBidTimeOut timeOut : " + timeOut);
        mHandler.postDelayed(getBidTimeOutRunable, timeOut);
    }
    /**
     * Returns false while any checked non-C2S adapter is still in STATE_PREPARE_REQUEST; C2S
     * adapters and unchecked adapters are ignored.
     */
    private boolean checkPrepareComplete(){
        boolean isComplete = true;
        for (Map.Entry<Integer, AdapterBidInfoGetter> entry : mBidAdapterMap.entrySet()) {
            AdapterBidInfoGetter adapterBidInfoGetter = entry.getValue();
            // bid type 0 is C2S
            if (adapterBidInfoGetter.getBidType()==0){
                continue;
            }
            if (adapterBidInfoGetter.isCheck()){
                log("checkPrepareComplete platid : "+adapterBidInfoGetter.getAdPlatId()+" getPrepareState: "+adapterBidInfoGetter.getPrepareState());
                if (adapterBidInfoGetter.getPrepareState()==AdapterBidInfoGetter.STATE_PREPARE_REQUEST){
                    log("getStateRequest platid: "+adapterBidInfoGetter.getAdPlatId());
                    isComplete = false;
                }
            }

        }
        log("isPrepareComplete : "+isComplete);
        return isComplete;
    }

    /**
     * Runs the S2S auction once preparation is done, with whatever is left of the bid timeout as
     * its limit.
     */
    private void startAuctionS2S() {
        log("startAuctionS2S onPrepareSuccess");
        if (isPrepareTimeOut) {
            log("startAuctionS2S isPrepareTimeOut true");
            return;
        }
        // Stops the prepare timer so it cannot discard the S2S result that is about to arrive.
        cancelAuctionPrepareTimeOut();
        long time = System.currentTimeMillis() - mBidTime;
        log("startAuctionS2S prepare Complete time: " + time);
        mS2SABAuction = getS2SAuctionBuilder();
        AuctionListener auctionListener = new AuctionListener() {
            @Override
            public void onAuctionCompleted(KitWaterfall kitWaterfall) {
                log("BidS2S Auction Completed");
                mS2SKitWaterFall = kitWaterfall;
                isS2SComplete = true;
                if (!hasC2S || (hasC2S && isC2SComplete) ) {
                    setBidAuctionBack();
                    log("Auction Completed time : " + (System.currentTimeMillis() - mBidTime) / 1000);
                }
            }
        };
        // The auction gets the remaining budget: with bidTimeOut 3 and 1200 ms already spent, it
        // gets 3000 - 1200 = 1800 ms.
        long auctionTimeOut = (long)config.bidTimeOut*1000-time;
        log("startAuctionS2S auctionTimeOut time: " + auctionTimeOut);
        mS2SABAuction.startAuctionWithTimeOut(DAUContext.getInstance().getAppContext(), mS2SWaterfall, auctionListener, auctionTimeOut);
    }

    /**
     * Clears the previous S2S result and completion flag, then arms the prepare timer before
     * asking adapters to prepare.
     */
    private void startBidS2S() {
        mS2SKitWaterFall = null;
        isS2SComplete = false;
        startAuctionPrepareTimeOut();
        prepareAuction();
    }

    /**
     * Puts each non-C2S adapter into the test segment; an unchecked adapter adds a null bidder
     * there. Order follows HashMap iteration, which is not defined.
     */
    private AdBidAuction getS2SAuctionBuilder() {
        AdBidAuction.Builder auctionBuilder =
                new AdBidAuction.Builder(mS2SAbTest);
        for (Map.Entry<Integer, AdapterBidInfoGetter> entry : mBidAdapterMap.entrySet()) {
            AdapterBidInfoGetter adapterBidInfoGetter = entry.getValue();
            // bid type 0 is C2S
            if (adapterBidInfoGetter.getBidType()==0){
                continue;
            }
            if (adapterBidInfoGetter.isCheck()) {
                log("createAuctionBidder platId: " + adapterBidInfoGetter.getAdPlatId());
                // The price request is reported per adapter when its bidder joins the auction.
                adapterBidInfoGetter.reportBidPriceRequest();
                auctionBuilder.addBidder(mS2STestA, adapterBidInfoGetter.createAuctionBidder());
            } else {
                auctionBuilder.addBidder(mS2STestA, null);
            }
        }
        // The control segment never gets a real bidder.
        auctionBuilder.addBidder(mS2SControl, null);
        return auctionBuilder.build();
    }

    /**
     * Starts the C2S auction at once; no timeout is passed here, unlike startAuctionS2S.
     */
    private void startBidC2S() {
        mC2SKitWaterFall = null;
        isC2SComplete = false;
        mC2SABAuction = getC2SAuctionBuilder();
        AuctionListener auctionListener = new AuctionListener() {
            @Override
            public void onAuctionCompleted(KitWaterfall kitWaterfall) {
                log("BidC2S Auction Completed");
                mC2SKitWaterFall = kitWaterfall;
                isC2SComplete = true;
                // Mirror of the S2S join: whichever side completes second calls setBidAuctionBack.
                if (!hasS2S || (hasS2S && isS2SComplete) ) {
                    setBidAuctionBack();
                    log("Auction Completed time : " + (System.currentTimeMillis() - mBidTime) / 1000);
                }
            }
        };
        mC2SABAuction.startAuction(mC2SWaterfall,auctionListener);
    }

    /**
     * Same as getS2SAuctionBuilder but keeps adapters whose bid type is anything other than 1.
     */
    private AdBidAuction getC2SAuctionBuilder() {
        AdBidAuction.Builder auctionBuilder = new AdBidAuction.Builder(mC2SAbTest);
        for (Map.Entry<Integer, AdapterBidInfoGetter> entry : mBidAdapterMap.entrySet()) {
            AdapterBidInfoGetter adapterBidInfoGetter = entry.getValue();
            // bid type 1 is S2S
            if (adapterBidInfoGetter.getBidType()==1){
                continue;
            }
            if (adapterBidInfoGetter.isCheck()) {
                log("createAuctionBidder platId: " + adapterBidInfoGetter.getAdPlatId());
                adapterBidInfoGetter.reportBidPriceRequest();
                auctionBuilder.addBidder(mC2STestA, adapterBidInfoGetter.createAuctionBidder());
            } else {
                auctionBuilder.addBidder(mC2STestA, null);
            }
        }
        auctionBuilder.addBidder(mC2SControl, null);
        return auctionBuilder.build();
    }

    /**
     * Asks each checked non-C2S adapter to prepare. When no adapter qualifies, no listener is
     * registered, so the S2S side can finish only through AuctionPrepareTimeOutRunable.
     */
    private void prepareAuction() {
        log("prepareAuction");
        for (Map.Entry<Integer, AdapterBidInfoGetter> entry : mBidAdapterMap.entrySet()) {
            AdapterBidInfoGetter adapterBidInfoGetter = entry.getValue();
            // bid type 0 is C2S
            if (adapterBidInfoGetter.getBidType()==0){
                continue;
            }
            if (adapterBidInfoGetter.isCheck()) {
                log("prepareAuction platId: " + adapterBidInfoGetter.getAdPlatId());
                adapterBidInfoGetter.prepareAuction(new AdapterBidInfoGetter.OnPrepareAuctionListener() {
                    @Override
                    public void onPrepareSuccess() {
                        // Each success re-checks all adapters, so the auction starts only after
                        // the last pending one prepares.
                        if (checkPrepareComplete()){
                            startAuctionS2S();
                        }

                    }
                });
            }
        }
    }

    /**
     * Merges both results, reports each entry's outcome to its adapter and picks a winner. C2S
     * entries are added before S2S entries, so among qualifying bids the earlier one in that order
     * wins.
     */
    private void setBidAuctionBack() {
        log(" setBidAuctionBack ");
        mSuccessBid = null;
        mSuccessPlatId = 0;

        AdWaterfall resultWaterfall = new AdWaterfall();
        // A result that is not an AdWaterfall is ignored, as if that side returned nothing.
        if (mC2SKitWaterFall != null && mC2SKitWaterFall instanceof AdWaterfall) {
            for(KitWaterfallEntry entry : mC2SKitWaterFall.entries()){
                resultWaterfall.addEntry(entry);
            }
        }
        if (mS2SKitWaterFall != null && mS2SKitWaterFall instanceof AdWaterfall) {
            for(KitWaterfallEntry entry : mS2SKitWaterFall.entries()){
                resultWaterfall.addEntry(entry);
            }
        }
        // With no entries at all, the method returns without onAdBidPrice, and the pending get-bid
        // timer later moves the state to timeout.
        if (resultWaterfall.size()==0){
            log(" resultWaterfall no bid ");
            return;
        }
        for(KitWaterfallEntry entry : resultWaterfall.entries()){
            eJSn bid = entry.getBid();
            String priceError = entry.getError();
            // An entry without a bid names no platform, so it matches no adapter and is skipped.
            int platId = bid == null ? 0 : bid.getPlatId();
            log(" entryBid getPlatId "+platId);
            AdapterBidInfoGetter adapterBidInfoGetter = getBidAdapterByPlatId(platId);
            if (adapterBidInfoGetter == null) {
                log(" get adapter form entryName fail ");
                continue;
            }
            // A missing bid or a non-empty error string counts as a failed price request, with the
            // error turned into a numeric code.
            if (bid == null || !TextUtils.isEmpty(priceError)) {
                log(" reportBidPriceRequestFail priceError : "+priceError);
                adapterBidInfoGetter.reportBidPriceRequestFail(getPriceError(priceError));
                continue;
            }

            log(" reportBidPriceRequestSuccess : ");
            adapterBidInfoGetter.reportBidPriceRequestSuccess();
            log("getBidderName : "+bid.getBidderName());
            log("getPrice : "+bid.getPrice());
            log("bidPrice invalid : "+bid.isHigherFloorPirce());

            // Only the first entry whose bid is above floor becomes the winner; later qualifying
            // entries are still reported as successes but are otherwise skipped.
            if (bid.isHigherFloorPirce() && mSuccessPlatId == 0) {
                adapterBidInfoGetter.setBidderPrice(bid.getPrice());
                mSuccessPlatId = bid.getPlatId();
                mSuccessBid = entry;
                log("mSuccessPlatId : " + mSuccessPlatId);
                setBidWinAdapter(adapterBidInfoGetter);
            }
        }
        // No winner: the listener is told with platform id 0.
        if (getBidAdapter()==null){
            if (mBidAdListener != null) {
                mBidAdListener.onAdBidPrice(0);
            }
        }

    }

    /**
     * Maps the auction's error strings to report codes: "timeout" to 1, "nobid" to 2,
     * "invalidrequest" to 3, "unknownerror" to 9; anything else, null included, to 0.
     */
    private String getPriceError(String priceError) {
        if (TextUtils.equals(priceError,TIME_OUT)){
            return String.valueOf(1);
        } else if (TextUtils.equals(priceError,NO_BID)) {
            return String.valueOf(2);
        }else if (TextUtils.equals(priceError,INVAILID_REQUEST)) {
            return String.valueOf(3);
        }else if (TextUtils.equals(priceError,UNKNOWN_ERROR)) {
            return String.valueOf(9);
        }
        return String.valueOf(0);
    }

    private static String TIME_OUT     = "timeout";
    private static String NO_BID      = "nobid";
    private static String INVAILID_REQUEST      = "invalidrequest";
    private static String UNKNOWN_ERROR      = "unknownerror";


    /**
     * Id 0 is the "no platform" value used for missing bids and for no winner, so it always
     * returns null.
     */
    private AdapterBidInfoGetter getBidAdapterByPlatId(int platId) {
        if (platId == 0) {
            return null;
        }
        if (mBidAdapterMap.containsKey(platId)) {
            return mBidAdapterMap.get(platId);
        }
        return null;
    }

    /**
     * Cancelling the get-bid timer here keeps the state at STATE_SUCCESS_BID instead of letting it
     * fall to timeout.
     */
    private void setBidWinAdapter(AdapterBidInfoGetter adapter) {
        adapter.reportBidPriceHeigh();
        log(" setWinAdapter bidAdapter : " + adapter);
        cancelTimeOut();
        mState = STATE_SUCCESS_BID;
        if (mBidAdListener != null) {
            mBidAdListener.onAdBidPrice(adapter.getAdPlatId());
        }
    }

    /**
     * Pause and resume are passed to every registered adapter, winner or not.
     */
    public void onPause() {
        log(" onPause ");
        for (Map.Entry<Integer, AdapterBidInfoGetter> entry : mBidAdapterMap.entrySet()) {
            AdapterBidInfoGetter adapterBidInfoGetter = entry.getValue();
            adapterBidInfoGetter.onPause();
        }
    }

    public void onResume() {
        log(" onResume ");
        for (Map.Entry<Integer, AdapterBidInfoGetter> entry : mBidAdapterMap.entrySet()) {
            AdapterBidInfoGetter adapterBidInfoGetter = entry.getValue();
            adapterBidInfoGetter.onResume();
        }
    }

    /**
     * One shared map with keys winPrice, losePrice and losePlat; getWinPriceMap and
     * getDefaultPriceMap return this same object.
     */
    HashMap<String,String> priceMap = new HashMap<>();

    public HashMap<String,String> getWinPriceMap(){
        return priceMap;
    }

    /**
     * Compares the caller's waterfall price with the winning bid, updates the state and fills
     * priceMap with the outcome. When delay is true and the waterfall wins, its price is kept for
     * notifyBeforeWinner instead of being reported at once.
     */
    public boolean isBidWon(double waterfallPrice,int waterfallPlat,boolean delay) {
        // A timed-out round reports zero prices and losePlat -1.
        if (mState == STATE_GET_BID_TIMEOUT) {
            log(" isBidWon bid time out : ");
            priceMap.put("winPrice",String.valueOf(0));
            priceMap.put("losePrice",String.valueOf(0));
            priceMap.put("losePlat",String.valueOf(-1));
            return false;
        }
        // Any other state without a chosen bid returns false and leaves priceMap unchanged; a lost
        // comparison may be repeated.
        if (mState != STATE_SUCCESS_BID && mState != STATE_FAILE_PRICE) {
            return false;
        }
        if (config == null || mSuccessPlatId == 0) {
            mState = STATE_FAILE_PRICE;
            return false;
        }

        double testWonPrice = 0;
        if (getBidAdapter() != null) {
            // Bid prices are held 100000 times larger than waterfall prices: a bidder price of
            // 250000 gives 2.5.
            testWonPrice = getBidAdapter().getBidderPrice().doubleValue() / 100000;
        }
        log(" isWaterfallWon waterfallPrice : " + waterfallPrice);
        log(" isWaterfallWon testWonPrice : " + testWonPrice);
        // Ties go to the bid: with waterfall 2.5 and bid 2.5 the bid wins.
        if (waterfallPrice <= testWonPrice) {
            log(" isBidWon bid Win : ");
            mState = STATE_SUCCESS_PRICE;
            // Locale.US keeps a dot as the decimal separator, e.g. 2.5 becomes "2.50000000".
            priceMap.put("winPrice",String.format(Locale.US, "%.8f", testWonPrice));
            priceMap.put("losePrice",String.format(Locale.US, "%.8f", waterfallPrice));
            priceMap.put("losePlat",String.valueOf(waterfallPlat));
            if (getBidAdapter() != null) {
                getBidAdapter().setWinMap(priceMap);
            }
            beforeWinPrice = 0;
            notifyDisplayWinner();

            return true;
        } else {
            log(" isBidWon waterfall Win : ");
            mState = STATE_FAILE_PRICE;
            priceMap.put("winPrice",String.format(Locale.US, "%.8f", waterfallPrice));
            priceMap.put("losePrice",String.format(Locale.US, "%.8f", testWonPrice));
            // With no winning adapter, losePlat becomes the empty string.
            priceMap.put("losePlat",String.valueOf(getBidAdapter() != null ? getBidAdapter().getAdPlatId():""));
            if (!delay){
                notifyDisplayWinner(waterfallPrice);
            }else {
                beforeWinPrice = waterfallPrice;
            }
            return false;
        }
    }

    /**
     * Fills priceMap with the given price as the winner only while bidding is open; otherwise the
     * map is returned as it stands.
     */
    public HashMap<String,String> getDefaultPriceMap(double defaultPrice){
        if (isBidOpen) {
            priceMap.put("winPrice",String.valueOf(defaultPrice));
            priceMap.put("losePrice",String.valueOf(0));
            priceMap.put("losePlat",String.valueOf(-1));
        }
        return priceMap;
    }

    /**
     * Reports the waterfall price held back by isBidWon, then clears it; a held price of exactly 0
     * is never reported.
     */
    public void notifyBeforeWinner(){
        if(!isBidOpen){
            log(" notifyBeforeWinner isBidOpen false ");
            return;
        }
        log(" notifyBeforeWinner beforeWinPrice "+beforeWinPrice);
        if (beforeWinPrice != 0){
            notifyDisplayWinner(beforeWinPrice);
            beforeWinPrice = 0;
        }
    }

    public boolean isBidOpen() {
        return isBidOpen;
    }

    public boolean isBidWonFailed() {
        return mState == STATE_FAILE_PRICE;
    }

    public boolean isSuccessBid() {
        return mState == STATE_SUCCESS_BID;
    }

    public boolean isCachedAd() {
        return mState == STATE_LOAD_BID_SUCCESS;
    }

    public boolean isBidShow(){
        return mState == STATE_SHOW_BID_SUCCESS;
    }


    /**
     * Returns false only in STATE_START_BID, STATE_SUCCESS_PRICE, STATE_LOAD_BID,
     * STATE_LOAD_BID_SUCCESS, STATE_SHOW_BID and STATE_SHOW_BID_SUCCESS, as long as bidding is
     * open.
     */
    public boolean isNotReady() {
        if (!isBidOpen) {
            return true;
        }
        return mState == STATE_GET_BID
                ||mState == STATE_GET_BID_TIMEOUT
                ||mState == STATE_SUCCESS_BID
                ||mState == STATE_FAILE_PRICE
                ||mState == STATE_LOAD_BID_FAILE
                ||mState == STATE_BID_CLOSE;
    }

    private AdAdapterListener mBidAdListener;

    /**
     * Receives every adapter's callbacks, moves mState and the load timer accordingly and forwards
     * most events to mBidAdListener.
     */
    private AdAdapterListener controllerBidAdListener = new AdAdapterListener() {
        @Override
        public void onAdLoaded() {
            log(" onAdLoaded "+" time : "+(System.currentTimeMillis()-mRequestTime)/1000);
            cancelLoadBidTimeOut();
            mState = STATE_LOAD_BID_SUCCESS;
            if (mBidAdListener != null) {
                mBidAdListener.onAdLoaded();
            }
        }

        @Override
        public void onAdLoadFailed() {
            cancelLoadBidTimeOut();
            mState = STATE_LOAD_BID_FAILE;
            if (mBidAdListener != null) {
                mBidAdListener.onAdLoadFailed();
            }
        }

        @Override
        public void onAdShow() {
            mState = STATE_SHOW_BID_SUCCESS;
            if (mBidAdListener != null) {
                mBidAdListener.onAdShow();
            }
        }

        @Override
        public void onAdShowFailed(String errMsg) {
            // A failed show is forwarded without changing the state.
            if (mBidAdListener != null) {
                mBidAdListener.onAdShowFailed(errMsg);
            }
        }

        @Override
        public void onAdRequest() {
            // The load timer is armed on request, not in loadBid, so it only runs once the adapter
            // actually starts a request.
            mRequestTime = System.currentTimeMillis();
            setLoadBidTimeOut();
            if (mBidAdListener != null) {
                mBidAdListener.onAdRequest();
            }
        }

        @Override
        public void onAdClick() {
            if (mBidAdListener != null) {
                mBidAdListener.onAdClick();
            }
        }

        @Override
        public void onAdRewarded(String scenarioId) {
            if (mBidAdListener != null) {
                mBidAdListener.onAdRewarded(scenarioId);
            }
        }

        @Override
        public void onAdCompleted() {
            if (mBidAdListener != null) {
                mBidAdListener.onAdCompleted();
            }
        }

        // Closing goes through closeBid, which notifies the listener and starts the next round.
        @Override
        public void onAdClosed() {
            closeBid();
        }

        // Adapter-level auction and price events are ignored; the controller reports those itself
        // from gitBid and setBidAuctionBack.
        @Override
        public void onAdBidAuction() {

        }

        @Override
        public void onAdBidPrice(int platId) {

        }
    };


    /**
     * The state moves to STATE_LOAD_BID before the winner check, so it changes even when there is
     * no winning entry to load.
     */
    public void loadBid() {
        mState = STATE_LOAD_BID;
        if (mSuccessBid==null){
            return;
        }
        eJSn bid = mSuccessBid.getBid();
        if (getBidAdapter()!=null){
            getBidAdapter().loadAd(bid);
        }

    }

    /**
     * A null config keeps the previous one and closes bidding. A non-empty platform list opens
     * bidding, resets both group flags and adds adapters; mBidAdapterMap is not cleared, so
     * adapters from earlier calls remain unless replaced by the same id.
     */
    public void setBidConifig(BidConfig config) {
        List<AdConfig> configs = null;
        if (config != null) {
            this.config = config;
            configs = config.bidPlatVirIds;
        }
        log(" setConifig bidconfigs : " + configs);
        if (configs != null && configs.size()!=0  ) {
            isBidOpen = true;
            hasC2S = false;
            hasS2S = false;
            for (int i = 0; i < configs.size(); i++) {
                AdConfig dauPlatformConfig = configs.get(i);
                createAdapters(dauPlatformConfig);
            }
        }else{
            isBidOpen = false;
        }

    }

    /**
     * Resolves the current winner through mSuccessPlatId, so it is null between rounds and after a
     * close.
     */
    public AdapterBidInfoGetter getBidAdapter() {
        return getBidAdapterByPlatId(mSuccessPlatId);
    }

    /**
     * Passes the container to the winning adapter only; with no winner the view is dropped.
     */
    public void setRootView(ViewGroup rootView){
        if (getBidAdapter()!=null){
            getBidAdapter().setRootView(rootView);
        }
    }
    /**
     * The state moves to STATE_SHOW_BID even with no winner; STATE_SHOW_BID_SUCCESS comes only
     * from the adapter's onAdShow.
     */
    public void showBid() {
        mState = STATE_SHOW_BID;
        if (getBidAdapter()!=null){
            getBidAdapter().showAd();
        }
    }

    /**
     * Tells both auctions that the waterfall, not a bid, was displayed, using a synthetic bid with
     * platform id 0 and bidder name "waterfall".
     */
    public void notifyDisplayWinner(double testWonPrice){
        eJSn bid = new eJSn() {
            @Override
            public int getPlatId() {
                return 0;
            }

            @Override
            public String getBidderName() {
                return "waterfall";
            }

            public String getCurrency(){
                return null;
            }

            @Override
            public String getPlacementId() {
                return null;
            }

            @Override
            public String getPayload() {
                return null;
            }

            @Override
            public double getPrice() {
                // Scales back to bid units, e.g. a waterfall price of 1.25 becomes 125000.
                return testWonPrice*100000;
            }

            @Override
            public boolean isHigherFloorPirce() {
                return false;
            }
        };
        AdWaterfallEntry entry = new AdWaterfallEntry(bid,bid.getPrice(),bid.getBidderName());
        if(mC2SABAuction!=null){
            mC2SABAuction.notifyDisplayWinner(entry);
        }
        if(mS2SABAuction!=null){
            mS2SABAuction.notifyDisplayWinner(entry);
        }
    }

    /**
     * Reports the current winning entry to whichever auctions were built.
     */
    public void notifyDisplayWinner() {
       if(mC2SABAuction!=null){
           mC2SABAuction.notifyDisplayWinner(mSuccessBid);
        }
       if(mS2SABAuction!=null){
           mS2SABAuction.notifyDisplayWinner(mSuccessBid);
        }
    }


}
