/*
 * Runs one bid round across ad platforms and loads the highest bidders. setRequestBid filters the
 * configured platforms, builds one adapter per platform and files it under S2S, C2S or BKS, then
 * on a pool thread sends server bid requests for S2S and BKS and starts client bids for C2S. Each
 * of the three channels counts a shared three-count latch down once, when it finishes or turns out
 * to be empty. The pool thread waits on the latch with a timeout, then checkBiddingComplete loads
 * the top one or two priced adapters from mBidLoadAdapters, which notifyBidAdapterLoad keeps
 * sorted by price. isStartRequestBid keeps rounds from overlapping.
 */
package ad.cluster;

import convert.PriceFormatter;

import android.content.Context;

import com.synovan.adapters.AdapterCoreBase;
import com.utils.AdsBidType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import bid.BidRequest;
import bid.BidResponse;
import auction.AuctionCallback;
import auction.RemoteBidRequester;
import threadpool.ThreadPoolRunner;
import config.AdPlatConfig;
import config.PlatformBidConfig;
import manager.AdRequestLimiter;
import manager.NetworkStateManager;
import manager.RequestIntervalGuard;

//竞价广告请求控制类（根据内部竞价，返回竞价结果）
public class ClusterBidController extends BaseAdController {
    private static final String TAG = "DAUClusterBidController";
    public List<PlatformBidConfig> bidConfigs;//竞价广告请求信息列表
    /**
     * Created fresh for each round with a count of 3, one per bid channel, and set back to null
     * after the wait; callbacks that find it null skip their countdown.
     */
    private CountDownLatch countDownLatch;
    /**
     * Adapters of the current round keyed by platform id, one map per bid type; clearCache empties
     * all three at the start of each round.
     */
    public ConcurrentHashMap<Integer, AdapterCoreBase> mBKSBidPlatIdAdapters = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, AdapterCoreBase> mS2SBidPlatIdAdapters = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, AdapterCoreBase> mC2SBidPlatIdAdapters = new ConcurrentHashMap<>();
    /**
     * Platforms with a request in flight: C2S adapters join when created and leave when they
     * report a bid, and every adapter joins again when it wins and is loaded. Platforms here or in
     * cacheAdapters are not bid again and are not finished by clearCache.
     */
    public ConcurrentHashMap<Integer, AdapterCoreBase> requestPlatIdAdapters = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, AdapterCoreBase> cacheAdapters = new ConcurrentHashMap<>();
    /**
     * Adapters that have bid in this round, kept sorted by price from highest to lowest so that
     * index 0 and 1 are the winners.
     */
    public List<AdapterCoreBase> mBidLoadAdapters = Collections.synchronizedList(new ArrayList<>());
    /**
     * In seconds; 10.0 gives a 10000 ms request timeout per adapter and an 11000 ms wait for the
     * round.
     */
    public double mBidRequestOutTime = 10.0d;//竞价单个广告平台请求超时时间
    /**
     * Set by setRequestBid and cleared only by checkBiddingComplete, so calls to setRequestBid in
     * between start nothing.
     */
    public volatile boolean isStartRequestBid = false;

    /**
     * Creates adapters, in list order, only for platforms that pass canRequestBid.
     */
    private void addBidAdapter(List<PlatformBidConfig> list) {
        for (int i = 0; i < list.size(); i++) {
            PlatformBidConfig platformBidConfig = list.get(i);
            if (canRequestBid(platformBidConfig)) {
                createBidAdapter(platformBidConfig);
            }
        }
    }

    /**
     * Rejects a platform that is already requesting or cached, that has reached its request count
     * limit for this slot, or whose minimum request interval has not elapsed; reqInter is
     * truncated to int for the interval check.
     */
    private boolean canRequestBid(PlatformBidConfig platformBidConfig) {
        if (requestPlatIdAdapters.containsKey(platformBidConfig.platformId)) {
            return false;
        }
        if (cacheAdapters.containsKey(platformBidConfig.platformId)) {
            return false;
        }
        if (!AdRequestLimiter.getInstance().canReqMaxNum(this.config, platformBidConfig.timesLimit, platformBidConfig.platformId)) {
            return false;
        }
        if (!RequestIntervalGuard.getInstance().canReqInterAd(platformBidConfig.platformId, this.config.adzType, this.config.adzId, (int) platformBidConfig.reqInter)) {
            return false;
        }
        return true;
    }

    /**
     * Runs on the pool thread once the latch opens or times out. The first adapter wins if its
     * price is positive, and the second also wins if its own price is positive; each is told of
     * its win at its own price and loaded. Example: prices 4.0, 2.5, 1.0 load the first two, and
     * prices 4.0, 0 load only the first. Adapters from index 2 on are left for notifyBidResult.
     */
    private void checkBiddingComplete() {
        if (mBidLoadAdapters.size() == 0) {
            // With no bids there is nothing to load, but the flag must still be cleared or no
            // later round could start.
            this.isStartRequestBid = false;
            return;
        }
        double topPrice = mBidLoadAdapters.get(0).getAdPrice().doubleValue();
        if (topPrice > 0.0d) {
            AdapterCoreBase adapterCoreBase = mBidLoadAdapters.get(0);
            adapterCoreBase.notifyBidPriceHeigh();
            adapterCoreBase.receiveBidResult(true, topPrice, "", null);
            loadAdapter(adapterCoreBase);
            if (mBidLoadAdapters.size() > 1 && mBidLoadAdapters.get(1) != null && mBidLoadAdapters.get(1).getAdPrice().doubleValue() > 0.0d) {
                AdapterCoreBase secondAdapter = mBidLoadAdapters.get(1);
                secondAdapter.notifyBidPriceHeigh();
                secondAdapter.receiveBidResult(true, secondAdapter.getAdPrice().doubleValue(), "", null);
                loadAdapter(secondAdapter);
            }
        }
        this.isStartRequestBid = false;
    }

    /**
     * Every entry leaves mBidLoadAdapters, but only adapters that are neither cached nor still
     * requesting are finished, so a loading or cached ad stays alive after it is dropped from the
     * list.
     */
    private void clearCache() {
        this.mS2SBidPlatIdAdapters.clear();
        this.mC2SBidPlatIdAdapters.clear();
        this.mBKSBidPlatIdAdapters.clear();
        Iterator<AdapterCoreBase> it = this.mBidLoadAdapters.iterator();
        while (it.hasNext()) {
            AdapterCoreBase next = it.next();
            if (next != null) {
                if (!this.cacheAdapters.containsKey(next.getAdPlatId()) && !this.requestPlatIdAdapters.containsKey(next.getAdPlatId())) {
                    next.finish();
                    it.remove();
                } else {
                    it.remove();
                }
            } else {
                it.remove();
            }
        }
    }

    /**
     * With openRtb set to 1 the class is chosen by material and slot type and the bid type is
     * always S2S; otherwise both come from the platform id. A missing class or a null adapter from
     * newDAUAdsdapter skips the platform without notice.
     */
    private void createBidAdapter(PlatformBidConfig platformBidConfig) {
        Class classByOrtbMaterial;
        if (platformBidConfig.openRtb == 1) {
            classByOrtbMaterial = getClassByOrtbMaterial(platformBidConfig.materialType, platformBidConfig.adzType);
        } else {
            classByOrtbMaterial = getClassByBidAdPlatId(platformBidConfig.platformId);
        }
        Class cls = classByOrtbMaterial;
        if (cls == null) {
            return;
        }
        AdsBidType adsBidType = platformBidConfig.openRtb == 1 ? AdsBidType.S2S : getPlatIdBidType(platformBidConfig.platformId);
        AdPlatConfig adPlatConfig = new AdPlatConfig();
        adPlatConfig.platId = platformBidConfig.platformId;
        adPlatConfig.rate = PriceFormatter.toDouble(platformBidConfig.rate);
        adPlatConfig.adIdVals = platformBidConfig.adIdVals;
        adPlatConfig.admobPlatVirIds = platformBidConfig.platVirIds;
        adPlatConfig.timesLimit = platformBidConfig.timesLimit;
        adPlatConfig.showOutTime = platformBidConfig.showTimeOut;
        adPlatConfig.sharePercent = platformBidConfig.sharePercent;
        adPlatConfig.platType = platformBidConfig.platType;
        adPlatConfig.reqInter = platformBidConfig.reqInter;
        adPlatConfig.adzPlat = platformBidConfig.adzPlat;
        AdapterCoreBase newDAUAdsdapter = this.newDAUAdsdapter(cls, adPlatConfig);
        if (newDAUAdsdapter == null) {
            return;
        }
        // Seconds to milliseconds, for example 10.0 becomes 10000.
        newDAUAdsdapter.setReqOutTime(PriceFormatter.toInt(this.mBidRequestOutTime * 1000.0d));
        newDAUAdsdapter.setBiddingType(adsBidType);
        newDAUAdsdapter.setFloorPrice(platformBidConfig.floorPrice);
        if (adsBidType.equals(AdsBidType.S2S)) {
            this.mS2SBidPlatIdAdapters.put(Integer.valueOf(platformBidConfig.platformId), newDAUAdsdapter);
        } else if (adsBidType.equals(AdsBidType.C2S)) {
            this.mC2SBidPlatIdAdapters.put(Integer.valueOf(platformBidConfig.platformId), newDAUAdsdapter);
            // C2S adapters start bidding on the client right away, so they count as requesting
            // from the moment they are created.
            this.requestPlatIdAdapters.put(Integer.valueOf(platformBidConfig.platformId), newDAUAdsdapter);
        } else if (adsBidType.equals(AdsBidType.BKS)) {
            this.mBKSBidPlatIdAdapters.put(Integer.valueOf(platformBidConfig.platformId), newDAUAdsdapter);
        }
    }

    /**
     * Adapters that return no request are left out, so the result map can be empty even when
     * adapters exist; setRequestBid then counts that channel down at once.
     */
    private void createRequestBidder(ConcurrentHashMap<Integer, AdapterCoreBase> concurrentHashMap, ConcurrentHashMap<Integer, BidRequest> concurrentHashMap2) {
        for (Map.Entry<Integer, AdapterCoreBase> entry : concurrentHashMap.entrySet()) {
            int intValue = entry.getKey().intValue();
            BidRequest handleBidder = entry.getValue().handleBidder();
            if (handleBidder != null) {
                concurrentHashMap2.put(Integer.valueOf(intValue), handleBidder);
            }
        }
    }

    /**
     * Marks a winning adapter as requesting so the next round skips its platform and clearCache
     * does not finish it, then starts its load; a C2S adapter left that map when it bid.
     */
    private void loadAdapter(AdapterCoreBase adapterCoreBase) {
        AdsBidType bidType = adapterCoreBase.getBiddingType();
        if (bidType == AdsBidType.S2S || bidType == AdsBidType.C2S || bidType == AdsBidType.BKS) {
            this.requestPlatIdAdapters.put(Integer.valueOf(adapterCoreBase.getAdPlatId()), adapterCoreBase);
        }
        adapterCoreBase.handle(0);
    }

    /**
     * Orders by price from highest to lowest, for example 3.0, 5.0, 1.0 becomes 5.0, 3.0, 1.0;
     * equal prices compare as 0. Any exception from the sort is ignored.
     */
    private void sortList(List<AdapterCoreBase> list) {
        if (list.size() < 1) {
            return;
        }
        try {
            Collections.sort(list, new Comparator<AdapterCoreBase>() {
                @Override
                public int compare(AdapterCoreBase adapterCoreBase, AdapterCoreBase adapterCoreBase2) {
                    return adapterCoreBase.getAdPrice().doubleValue() - adapterCoreBase2.getAdPrice().doubleValue() > 0.0d ? -1 : adapterCoreBase.getAdPrice().doubleValue() == adapterCoreBase2.getAdPrice().doubleValue() ? 0 : 1;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * On the callback each response goes to the BKS adapter whose platform id it names; responses
     * whose id parses to 0 or matches no adapter are dropped.
     */
    private void startBKSRemoteBid(final ConcurrentHashMap<Integer, BidRequest> concurrentHashMap, AdsBidType adsBidType) {
        new RemoteBidRequester(concurrentHashMap, adsBidType, this.mBidRequestOutTime).startBKSRemoteAction(new AuctionCallback() {
            @Override
            public void onAuctionBack(List<BidResponse> list) {
                // Snapshot of the requested ids, used after the dispatch to find platforms that
                // got no positive price.
                List requestedIds = new ArrayList(concurrentHashMap.keySet());
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        BidResponse bidResponse = list.get(i);
                        if (bidResponse != null) {
                            int platId = PriceFormatter.parseInt(bidResponse.getPlatformId(), 0);
                            if (platId != 0) {
                                AdapterCoreBase adapterCoreBase = ClusterBidController.this.mBKSBidPlatIdAdapters.get(platId);
                                if (adapterCoreBase != null) {
                                    adapterCoreBase.onBidResult(bidResponse);
                                }
                            }
                        }
                    }
                }
                Iterator it = requestedIds.iterator();
                while (it.hasNext()) {
                    AdapterCoreBase requestedAdapter = ClusterBidController.this.mBKSBidPlatIdAdapters.get((Integer) it.next());
                    // Example: requests for 101 and 102 with only 101 answered at a positive price
                    // record 102 as a failed reply.
                    if (requestedAdapter != null && requestedAdapter.getAdPrice().doubleValue() <= 0.0d) {
                        requestedAdapter.recordAdReqInterReceiveMessage(false);
                    }
                }
                // One countdown for the whole BKS channel, however many responses arrived.
                if (ClusterBidController.this.countDownLatch != null) {
                    ClusterBidController.this.countDownLatch.countDown();
                }
            }
        });
    }

    /**
     * The returned requests are not needed here; this channel's countdown comes from
     * notifyBidAdapterLoad once every C2S adapter has bid.
     */
    private void startRequestC2SBid() {
        for (Map.Entry<Integer, AdapterCoreBase> entry : this.mC2SBidPlatIdAdapters.entrySet()) {
            entry.getKey().intValue();
            entry.getValue().handleBidder();
        }
    }

    /**
     * Same flow as startBKSRemoteBid, but through startRemoteAction and mS2SBidPlatIdAdapters.
     */
    private void startS2SRemoteBid(final ConcurrentHashMap<Integer, BidRequest> concurrentHashMap, AdsBidType adsBidType) {
        new RemoteBidRequester(concurrentHashMap, adsBidType, this.mBidRequestOutTime).startRemoteAction(new AuctionCallback() {
            @Override
            public void onAuctionBack(List<BidResponse> list) {
                List requestedIds = new ArrayList(concurrentHashMap.keySet());
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        BidResponse bidResponse = list.get(i);
                        if (bidResponse != null) {
                            int platId = PriceFormatter.parseInt(bidResponse.getPlatformId(), 0);
                            if (platId != 0) {
                                AdapterCoreBase adapterCoreBase = ClusterBidController.this.mS2SBidPlatIdAdapters.get(platId);
                                if (adapterCoreBase != null) {
                                    adapterCoreBase.onBidResult(bidResponse);
                                }
                            }
                        }
                    }
                }
                Iterator it = requestedIds.iterator();
                while (it.hasNext()) {
                    AdapterCoreBase requestedAdapter = ClusterBidController.this.mS2SBidPlatIdAdapters.get((Integer) it.next());
                    if (requestedAdapter != null && requestedAdapter.getAdPrice().doubleValue() <= 0.0d) {
                        requestedAdapter.recordAdReqInterReceiveMessage(false);
                    }
                }
                if (ClusterBidController.this.countDownLatch != null) {
                    ClusterBidController.this.countDownLatch.countDown();
                }
            }
        });
    }

    /**
     * Starts a new round unless requests are to stop while there is no network.
     */
    public void closeBid(AdapterCoreBase adapterCoreBase) {
        if (adapterCoreBase != null && adapterCoreBase.isBidding()) {
            adapterCoreBase.finish();
        }
        if (!NetworkStateManager.getInstance().isStopRequestWithNoNet()) {
            setRequestBid();
        }
    }

    @Override
    public void init(Context context) {
        super.init(context);
    }

    /**
     * When this is true setRequestBid starts nothing.
     */
    public boolean isNoBidConfig() {
        if (this.config == null || this.bidConfigs == null || this.bidConfigs.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Each adapter is added once and the list is re-sorted, so winners stay at the front.
     */
    public void notifyBidAdapterLoad(AdapterCoreBase adapterCoreBase) {
        if (!mBidLoadAdapters.contains(adapterCoreBase)) {
            mBidLoadAdapters.add(adapterCoreBase);
            sortList(mBidLoadAdapters);
        }
        // A C2S adapter that has bid no longer counts as requesting. When the C2S bids in the list
        // reach the number of C2S adapters created, the C2S channel counts the latch down; with 3
        // C2S adapters that happens on the third bid.
        if (adapterCoreBase.getBiddingType() == AdsBidType.C2S) {
            this.requestPlatIdAdapters.remove(Integer.valueOf(adapterCoreBase.getAdPlatId()));
            int c2sBids = 0;
            for (int i = 0; i < mBidLoadAdapters.size(); i++) {
                if (mBidLoadAdapters.get(i).getBiddingType() == AdsBidType.C2S) {
                    c2sBids++;
                }
            }
            if (c2sBids >= this.mC2SBidPlatIdAdapters.size()) {
                CountDownLatch countDownLatch = this.countDownLatch;
                if (countDownLatch != null) {
                    countDownLatch.countDown();
                }
            }
        }
    }

    /**
     * Sends a loss result with the given price, the adapter's own platform id as text and an empty
     * map to every positively priced adapter from index 2 on; the first two are the ones
     * checkBiddingComplete loads.
     */
    public void notifyBidResult(double price) {
        if (mBidLoadAdapters.size() == 0) {
            return;
        }
        for (int i = 2; i < mBidLoadAdapters.size(); i++) {
            AdapterCoreBase adapterCoreBase = mBidLoadAdapters.get(i);
            if (adapterCoreBase.getAdPrice().doubleValue() <= 0.0d) {
                continue;
            } else {
                adapterCoreBase.receiveBidResult(false, price, PriceFormatter.intToString(mBidLoadAdapters.get(i).getAdPlatId()), new HashMap());
            }
        }
    }

    /**
     * Returns null here, so createBidAdapter skips every platform unless a subclass overrides
     * this.
     */
    public AdapterCoreBase newDAUAdsdapter(Class<?> cls, AdPlatConfig adPlatConfig) {
        return null;
    }

    private void log(String str) {
    }

    /**
     * setRequestBid starts nothing while bidConfigs is unset.
     */
    public void setBidConfig() {
        if (this.config != null) {
            this.mBidRequestOutTime = this.config.bidTimeOut;
            this.bidConfigs = this.config.bidPlatVirIds;
        }
    }

    /**
     * Adapter creation runs on the caller thread, while requests and the wait run on a pool
     * thread; reportBidderRequest is called without waiting for the round.
     */
    public void setRequestBid() {
        if (!this.isStartRequestBid && !isNoBidConfig()) {
            this.isStartRequestBid = true;
            clearCache();
            addBidAdapter(this.bidConfigs);
            ThreadPoolRunner.runOnThreadPool(new Runnable() {
                @Override
                public void run() {
                    // One count each for S2S, BKS and C2S; a channel with nothing to send counts
                    // down at once so the wait does not run to its timeout.
                    ClusterBidController.this.countDownLatch = new CountDownLatch(3);
                    ConcurrentHashMap concurrentHashMap = new ConcurrentHashMap();
                    ClusterBidController.this.createRequestBidder(ClusterBidController.this.mS2SBidPlatIdAdapters, concurrentHashMap);
                    if (concurrentHashMap.isEmpty() && ClusterBidController.this.countDownLatch != null) {
                        ClusterBidController.this.countDownLatch.countDown();
                    }
                    ConcurrentHashMap concurrentHashMap2 = new ConcurrentHashMap();
                    ClusterBidController.this.createRequestBidder(ClusterBidController.this.mBKSBidPlatIdAdapters, concurrentHashMap2);
                    if (concurrentHashMap2.isEmpty() && ClusterBidController.this.countDownLatch != null) {
                        ClusterBidController.this.countDownLatch.countDown();
                    }
                    if (ClusterBidController.this.mC2SBidPlatIdAdapters.isEmpty()) {
                        if (ClusterBidController.this.countDownLatch != null) {
                            ClusterBidController.this.countDownLatch.countDown();
                        }
                    } else {
                        ClusterBidController.this.startRequestC2SBid();
                    }
                    // Remote requests go out only after all three empty checks, so empty channels
                    // are already counted.
                    if (!concurrentHashMap.isEmpty()) {
                        ClusterBidController.this.startS2SRemoteBid(concurrentHashMap, AdsBidType.S2S);
                    }
                    if (!concurrentHashMap2.isEmpty()) {
                        ClusterBidController.this.startBKSRemoteBid(concurrentHashMap2, AdsBidType.BKS);
                    }
                    try {
                        // Waits for all three channels or the per-platform timeout plus one
                        // second, for example 10.0 s gives 11000 ms; 11000 is also the fallback
                        // given to the conversion.
                        ClusterBidController.this.countDownLatch.await(PriceFormatter.toLong(Double.valueOf((ClusterBidController.this.mBidRequestOutTime * 1000.0d) + 1000.0d), 11000L), TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The latch is dropped before checkBiddingComplete lets a new round start, so
                    // this round cannot drop the next round's latch. This runs even after a
                    // timeout, with whatever bids have arrived.
                    ClusterBidController.this.countDownLatch = null;
                    ClusterBidController.this.checkBiddingComplete();
                }
            });
            reportBidderRequest();
        }
    }
}
