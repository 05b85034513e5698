/*
 * Runs one mediation session's ad waterfall and settles it into a single AgentResult on
 * resultFuture. go() first gets a waterfall from the WaterfallProvider if the session has none. It
 * then starts the waterfall's adapters one at a time through findNextToStart and startAdapter,
 * calling itself again after each fetch ends. firstResult completes with the first entry found
 * available now, or with null once nothing is left to start or wait for. After both firstResult
 * and waterfallFuture complete, an exchange step runs. It either picks a filled PMN entry or
 * fetches from the exchange adapter, passing the winner's network and score. cursor, activeLoad,
 * relyingOn, pmnAdapters and retired are shared by these callbacks, which are all posted to the
 * same executor.
 */
package com.heyzap.mediation.agent;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.heyzap.common.concurrency.AdCallable;
import com.heyzap.common.concurrency.AdFuture;
import com.heyzap.common.concurrency.FutureUtils;
import com.heyzap.common.concurrency.TimedTask;
import com.heyzap.common.request.AdRequest;
import com.heyzap.common.request.FetchRequest;
import com.heyzap.common.request.FetchResult;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;
import com.heyzap.internal.Provider;
import com.heyzap.internal.StringArrays;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.adapter.ad.AdShowable;
import com.heyzap.mediation.pmn.PmnAdapter;
import com.heyzap.mediation.pmn.PmnInfo;
import com.heyzap.mediation.registry.AdapterRegistry;
import com.heyzap.mediation.util.ExecutorUtils;
import com.heyzap.mediation.waterfall.Waterfall;
import com.heyzap.mediation.waterfall.WaterfallProvider;
import com.heyzap.mediation.waterfall.entry.WaterfallEntry;
import com.heyzap.programmatic.PmnCachedAd;
import com.heyzap.sdk.fyber.ExchangeAdapter;
import com.heyzap.sdk.ads.ExchangeAdResponseProgrammatic;
import com.heyzap.sdk.ads.PMNAd;
import com.heyzap.sdk.data.AdRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WaterfallAgent {
    /**
     * Either a chosen waterfall entry or an error message; error results carry the NONE
     * placeholder, so adConfig is never null.
     */
    public static final class AgentResult {
        /**
         * Placeholder entry with score 0.0 and load 0, used only by error results.
         */
        static final WaterfallEntry NONE = new WaterfallEntry("no-id", 0.0, "unknown", Constants.CreativeType.UNKNOWN, 0);
        public final WaterfallEntry adConfig;
        public final String error;
        public final WaterfallAgent agent;

        AgentResult(String s, WaterfallAgent agent) {
            this.adConfig = NONE;
            this.error = s;
            this.agent = agent;
        }

        AgentResult(WaterfallEntry adConfig, WaterfallAgent agent) {
            this.adConfig = adConfig;
            this.error =  null;
            this.agent = agent;
        }

        /**
         * Keyed on error rather than adConfig, so an error result reads as having no config even
         * though adConfig holds NONE.
         */
        public boolean hasConfig() {
            return this.error == null;
        }
    }

    /**
     * Everything startAdapter needs to launch one fetch. retry is true for every start built in
     * this class: findNextToStart passes isFetchable only after checking it is true, and
     * fillFromPmn passes true.
     */
    public static final class AdapterStart {
        public final NetworkAdapter adapter;
        public final WaterfallEntry adConfig;
        public final FetchRequest fetchRequest;
        public final boolean retry;
        public AdapterStart(NetworkAdapter adapter, WaterfallEntry adConfig, FetchRequest fetchRequest, boolean retry) {
            this.adapter = adapter;
            this.adConfig = adConfig;
            this.fetchRequest = fetchRequest;
            this.retry = retry;
        }
    }

    /**
     * Completed with the session after a fetched waterfall has been stored in it; the exchange
     * step waits on it.
     */
    public final AdFuture<MediationSession> waterfallFuture;
    /**
     * Final outcome of the agent, set by the exchange step, the PMN fill path or one of the error
     * branches.
     */
    public final AdFuture<AgentResult> resultFuture;
    final MediationSession request;
    final Provider<AdRepository> adSupplier;
    final ScheduledExecutorService executor;
    final AgentSettings.Timeouts timeouts;
    final AgentLogger logger;
    final AdapterRegistry adapterRegistry;
    /**
     * First stage: holds the first entry found available now, or null when the waterfall ran out;
     * it triggers the exchange step.
     */
    private final AdFuture<AgentResult> firstResult;
    private final ExecutorUtils fillPolicy;
    private final WaterfallProvider waterfallProvider;
    private final TimedTask.Factory taskFactory;
    /**
     * Number of waterfall entries findNextToStart has already passed over; entries below this
     * index are never started again.
     */
    private int cursor;
    /**
     * Sum of the load values of fetches in flight; go() starts a new adapter only while this is
     * zero or below.
     */
    int activeLoad;
    /**
     * Checked by go() and by the exchange step; setting it does not stop fetches already running.
     */
    public boolean retired;
    /**
     * Entries the result depends on, kept free of duplicates by network and creative type through
     * addRelyingOn.
     */
    public List<WaterfallEntry> relyingOn;
    /**
     * PMN adapters registered by startPmnNetworks; findNextToStart skips them, and the exchange
     * step reads their PmnInfo.
     */
    List<PmnAdapter> pmnAdapters;
    /**
     * Makes startPmnNetworks run only on the first go() pass that has a waterfall.
     */
    private boolean preloaded;
    /**
     * Guards the one-time wiring of the exchange callbacks and the first-stage timeout, because
     * go() is called again after every fetch.
     */
    private AtomicBoolean started;

    WaterfallAgent(@NonNull MediationSession request, ExecutorUtils fillPolicy, Provider<AdRepository> adSupplier, AdapterRegistry adapterRegistry, WaterfallProvider waterfallProvider, TimedTask.Factory taskFactory, AgentSettings.Timeouts timeouts, ScheduledExecutorService executor) {
        this.waterfallFuture = AdFuture.create();
        this.firstResult = AdFuture.create();
        this.resultFuture = AdFuture.create();
        this.activeLoad = 0;
        this.cursor = 0;
        this.retired = false;
        this.relyingOn = new ArrayList<>();
        this.pmnAdapters = new ArrayList<>();
        this.preloaded = false;
        this.started = new AtomicBoolean(false);
        this.request = request;
        this.fillPolicy = fillPolicy;
        this.adSupplier = adSupplier;
        this.adapterRegistry = adapterRegistry;
        this.waterfallProvider = waterfallProvider;
        this.taskFactory = taskFactory;
        this.executor = executor;
        this.timeouts = timeouts;
        // The logger and the session both get back-references to this agent so they can reach it
        // later.
        this.logger = new AgentLogger(this.request.adRequest);
        this.logger.agent = this;
        this.request.agent = this;
        this.logger.log("new agent created " + this.request.adRequest);
        // Retires the agent when the final result is an error or null and nothing in relyingOn
        // still depends on it. Example: "Waterfall fetch was unsuccessful" with an empty list
        // triggers retire(); a PMN entry result does not.
        this.resultFuture.addCallback(new AdFuture.Callback() {
            @Override
            public final void onComplete(Object result, Throwable throwable) {
                AgentResult agentResult = (AgentResult)result;
                if (!(agentResult != null && agentResult.hasConfig()) && WaterfallAgent.this.relyingOn.isEmpty()) {
                    WaterfallAgent.this.retire();
                }
            }
        }, this.executor);
    }

    /**
     * Drives the agent forward, and can be called any number of times. On the first call it wires
     * the exchange step and the timeout. Each call then either fetches a missing waterfall, or
     * starts the next adapter when no load is active. When nothing can be started and nothing is
     * in flight, it completes firstResult with null.
     */
    public final void go() {
        this.logger.log("go");
        // Only the first caller gets past this compareAndSet, so the callbacks and the timeout
        // below are registered once.
        if (this.started.compareAndSet(false, true)) {
            WaterfallAgent.this.firstResult.addCallback(new AdFuture.Callback() {
                @Override
                public final void onComplete(Object o, Throwable throwable) {
                    // result is null when firstResult was completed without a winner.
                    final AgentResult result = (AgentResult) o;
                    // Nesting the callbacks means the exchange step runs only after both
                    // firstResult and waterfallFuture have completed, in whichever order they
                    // finish.
                    WaterfallAgent.this.waterfallFuture.addCallback(new AdFuture.Callback() {
                        @Override
                        public final void onComplete(Object o, Throwable throwable) {
                            double score;
                            String winner;
                            // With no first-stage winner, the exchange request goes out with score
                            // 0.0 and a null winner.
                            if (result != null) {
                                WaterfallEntry config = result.adConfig;
                                score = config.score;
                                winner = config.network;
                            } else {
                                score = 0.0;
                                winner = null;
                            }
                            final Constants.CreativeType ct = getCreativeTypeForExchange(WaterfallAgent.this.request.adRequest);
                            if (!WaterfallAgent.this.retired) {
                                WaterfallAgent waterfallAgent = WaterfallAgent.this;
                                waterfallAgent.logger.log("fetchExchange called with winner: " + winner + " ct: " + ct + " score: " + score);
                                Waterfall waterfall = waterfallAgent.request.waterfall;
                                // Guards against the exchange step running while the session still
                                // has no waterfall.
                                if (waterfall == null) {
                                    waterfallAgent.logger.log("fetchExchange - skipping, there's no waterfall yet");
                                    AgentResult agentResult = new AgentResult("No waterfall - /mediate response not received yet", waterfallAgent);
                                    waterfallAgent.resultFuture.set(agentResult);
                                    return;
                                }
                                WaterfallEntry exchangeEntry = null;
                                // The first exchange entry whose creative type matches the
                                // exchange type is used; its timeout later bounds the exchange
                                // fetch.
                                for (WaterfallEntry next : waterfall.entries) {
                                    if ("heyzap_exchange".equals(next.network) && ct == next.creativeType) {
                                        exchangeEntry = next;
                                        break;
                                    }
                                }
                                if (exchangeEntry == null) {
                                    waterfallAgent.logger.log("fetchExchange - skipping, no exchange config found for " + ct);
                                    AgentResult agentResult = new AgentResult("Exchange adapter not found in the waterfall", waterfallAgent);
                                    waterfallAgent.resultFuture.set(agentResult);
                                    return;
                                }
                                // Collects PmnInfo for the exchange creative type from each
                                // started PMN adapter; the list travels with the winner in the
                                // exchange request.
                                List<PmnInfo> arrayList = new ArrayList<>();
                                for (PmnAdapter pmnAdapter : waterfallAgent.pmnAdapters) {
                                    PmnInfo info = pmnAdapter.getPmnInfo(ct);
                                    if (info != null) {
                                        arrayList.add(info);
                                    }
                                }
                                int entriesSize = waterfall.entries.size();
                                int pmnIndex = -1;
                                // Stops at the first waterfall entry of the exchange type whose
                                // PMN adapter already has fill. That entry becomes the result and
                                // no exchange request is made.
                                for (int i = 0; i < entriesSize && pmnIndex == -1; i++) {
                                    WaterfallEntry next = waterfall.entries.get(i);
                                    NetworkAdapter adapter = waterfallAgent.adapterRegistry.get(next.network);
                                    if (next.creativeType == ct && (adapter instanceof PmnAdapter)) {
                                        boolean hasFill = ((PmnAdapter) adapter).hasFillFor(waterfallAgent.nowRequest());
                                        waterfallAgent.logger.log("fetchExchange found a PMN hasFill? (" + hasFill + ") network adapter: " + next.network + "[" + next.creativeType + "," + waterfallAgent.request.adRequest.tag + "]");
                                        if (hasFill) {
                                            pmnIndex = i;
                                        }
                                    }
                                }
                                if (pmnIndex != -1) {
                                    WaterfallEntry foundEntry = waterfall.entries.get(pmnIndex);
                                    waterfallAgent.addRelyingOn(foundEntry);
                                    AgentResult agentResult = new AgentResult(foundEntry, waterfallAgent);
                                    waterfallAgent.resultFuture.set(agentResult);
                                    return;
                                }
                                // Builds a forced monetization fetch for the exchange, tagged with
                                // the session's tag.
                                FetchRequest.Builder builder = FetchRequest.builder("heyzap_exchange", ct, Constants.AuctionType.MONETIZATION).withWinner(winner, arrayList);
                                builder.tags = StringArrays.of(new String[]{waterfallAgent.request.adRequest.tag});
                                builder.forced = true;
                                FetchRequest semiRequest = builder.build();
                                // The repository resolves the request first, and score and winner
                                // are written afterwards so they hold the first-stage values.
                                FetchRequest resolve = waterfallAgent.adSupplier.get().resolve(semiRequest);
                                resolve.score = score;
                                resolve.winner = winner;
                                // The registry lookup may return null, which leads to the "not
                                // properly integrated" error below.
                                final ExchangeAdapter exchangeAdapter = (ExchangeAdapter) waterfallAgent.adapterRegistry.get("heyzap_exchange");
                                if (exchangeAdapter != null) {
                                    waterfallAgent.logger.log("fetchExchange calling exchangeAdapter.start");
                                    // prepare is called with the same resolved request before its
                                    // fetch callable is taken.
                                    exchangeAdapter.prepare(resolve);
                                    final WaterfallEntry finalExchangeEntry = exchangeEntry;
                                    final String finalWinner = winner;
                                    final double finalScore = score;
                                    FutureUtils.withTimeout((AdCallable) exchangeAdapter.fetchCallable(resolve), waterfallAgent.executor, exchangeEntry.timeout, TimeUnit.MILLISECONDS).addCallback(new AdFuture.Callback() {
                                        @Override
                                        public final void onComplete(Object o, Throwable throwable) {
                                            FetchResult fetchResult = (FetchResult) o;
                                            WaterfallAgent.this.logger.log("fetchFuture Completed with result - " + fetchResult + " and error - " + throwable);
                                            boolean success;
                                            // A successful fetch may hold a PMN ad.
                                            // processPmnExchangeAd then hands it to its PMN
                                            // adapter, and fillFromPmn sets resultFuture later.
                                            // Otherwise the exchange entry itself becomes the
                                            // result.
                                            if (fetchResult != null && fetchResult.success) {
                                                if (!WaterfallAgent.this.processPmnExchangeAd(exchangeAdapter, ct)) {
                                                    WaterfallAgent.this.addRelyingOn(finalExchangeEntry);
                                                    AgentResult agentResult = new AgentResult(finalExchangeEntry, WaterfallAgent.this);
                                                    WaterfallAgent.this.resultFuture.set(agentResult);
                                                }
                                                success = true;
                                            } else {
                                                success = false;
                                            }
                                            WaterfallAgent.this.logger.log("fetchExchange finished: " + finalWinner + " ct: " + ct + " score: " + finalScore + " " + (success ? "success" : "failed: " + throwable));
                                            // A null result, a failed FetchResult or an exception
                                            // all lead to an error result; the throwable's message
                                            // is included when there is one.
                                            if (!success) {
                                                AgentResult agentResult;
                                                if (throwable != null) {
                                                    agentResult = new AgentResult("Exchange request was unsuccessful - " + throwable.getMessage(), WaterfallAgent.this);
                                                } else {
                                                    agentResult = new AgentResult("Exchange request was unsuccessful because of unknown reasons", WaterfallAgent.this);
                                                }
                                                WaterfallAgent.this.resultFuture.set(agentResult);
                                                WaterfallAgent.this.logger.log("No luck fetching an ad (" + ct + ")...");
                                            }
                                        }
                                    }, waterfallAgent.executor);
                                    return;
                                }
                                AgentResult agentResult = new AgentResult("Exchange adapter not properly integrated", waterfallAgent);
                                waterfallAgent.resultFuture.set(agentResult);
                                return;
                            }
                            AgentResult agentResult = new AgentResult("Exchange adapter is retired", WaterfallAgent.this);
                            WaterfallAgent.this.resultFuture.set(agentResult);
                        }
                    }, WaterfallAgent.this.executor);
                }
            }, WaterfallAgent.this.executor);
            // Registered once, after the callbacks above, so firstResult can complete on the
            // timeout path as well.
            WaterfallAgent.this.logger.log("prepareExchangeFetchTrigger - setting timeout for " + WaterfallAgent.this.request.getTimeoutSeconds() + " seconds");
            FutureUtils.timeout(WaterfallAgent.this.firstResult, WaterfallAgent.this.executor, WaterfallAgent.this.request.getTimeoutSeconds(), TimeUnit.SECONDS);
        }
        // Without a waterfall nothing can be started, so go() fetches one and calls itself again
        // from the callback.
        if (WaterfallAgent.this.request.waterfall == null) {
            WaterfallAgent.this.logger.log("go - fetching waterfall");
            WaterfallAgent.this.waterfallProvider.fetch().addCallback(new AdFuture.Callback() {
                @Override
                public final void onComplete(Object o, Throwable throwable) {
                    Waterfall waterfall = (Waterfall)o;
                    // On a failed fetch waterfallFuture stays unset and the agent reports an error
                    // result instead of fetching again.
                    if (waterfall != null) {
                        // The waterfall is stored in the session before waterfallFuture completes,
                        // so the exchange step finds request.waterfall set.
                        WaterfallAgent.this.request.waterfall = waterfall;
                        WaterfallAgent.this.waterfallFuture.set(WaterfallAgent.this.request);
                    } else {
                        WaterfallAgent.this.resultFuture.set(new AgentResult("Waterfall fetch was unsuccessful", WaterfallAgent.this));
                        return;
                    }
                    // Re-entry skips the one-time wiring, because started is already true, and
                    // goes on to start adapters.
                    WaterfallAgent.this.go();
                }
            }, this.executor);
            return;
        }
        WaterfallAgent.this.logger.log("go - waterfall available");
        if (WaterfallAgent.this.retired) {
            WaterfallAgent.this.logger.log("go - agent retired, returning");
            return;
        }
        // Runs one fetch at a time. Example: starting an entry with load 1 raises activeLoad to 1,
        // so later go() calls return here until that fetch completes and subtracts the 1.
        if (WaterfallAgent.this.activeLoad <= 0) {
            AdRequest nowRequest = WaterfallAgent.this.nowRequest();
            AdRequest laterRequest = WaterfallAgent.this.laterRequest();
            // PMN adapters are started once, using the later request's creative types.
            if (!WaterfallAgent.this.preloaded) {
                WaterfallAgent.this.startPmnNetworks(laterRequest);
                WaterfallAgent.this.preloaded = true;
            }
            WaterfallAgent.this.logger.log("go - finding next to start");
            AdapterStart next2 = WaterfallAgent.this.findNextToStart(nowRequest, laterRequest);
            // startAdapter calls go() again when the fetch ends, so this pass stops here.
            if (next2 != null) {
                WaterfallAgent.this.logger.log("go - starting next: " + next2.adConfig.network + ", " + next2.adConfig.creativeType);
                WaterfallAgent.this.startAdapter(next2, null);
                return;
            }
            // Nothing left to start and nothing in flight, so the first stage completes without a
            // winner and the exchange step runs next.
            if (WaterfallAgent.this.activeLoad == 0) {
                WaterfallAgent.this.logger.log("No more networks to start, and no more networks to wait for. Issue exchange request immediately");
                WaterfallAgent.this.firstResult.set(null);
                return;
            }
            WaterfallAgent.this.logger.log("go - already at max load of 1 - wait");
            return;
        }
        WaterfallAgent.this.logger.log("go - already at max load of 1 - wait");
    }

    /**
     * Registers and starts the PMN adapters this waterfall needs. It walks the entries whose
     * creative type the later request allows. Each PMN adapter that reports PmnInfo for the
     * exchange creative type is added to pmnAdapters and started if it has not started yet.
     */
    private void startPmnNetworks(AdRequest nextRequest) {
        Constants.CreativeType creativeType;
        String adapterName;
        NetworkAdapter adapter;
        PmnAdapter pmnAdapter;
        PmnInfo pi;
        int len = request.waterfall.entries.size();

        for (int i = 0; i < len; i++) {
            WaterfallEntry entry = request.waterfall.entries.get(i);
            // Entries of creative types the later request does not ask for are ignored.
            if (!nextRequest.creativeTypes.contains(entry.creativeType)) continue;

            adapter = adapterRegistry.get(entry.network);

            if (adapter instanceof PmnAdapter) {
                adapterName = entry.network;
                creativeType = entry.creativeType;

                logger.log("startPMNNetworksIfNeeded found a PMN network adapter: " + adapterName + "[" + creativeType + "]");

                pmnAdapter = (PmnAdapter) adapter;

                // PmnInfo is looked up for the exchange creative type, not the entry's own type.
                pi = pmnAdapter.getPmnInfo(getCreativeTypeForExchange(nextRequest));

                if (pi != null) {
                    logger.log("startPMNNetworksIfNeeded found PMN info: " + pi.toString()
                            + " for creative/network: " + adapterName + "[" + creativeType + "]");
                    logger.log("startPMNNetworksIfNeeded starting PMN adapter: " + adapterName);

                    // An adapter listed by several entries is registered only once.
                    if (!pmnAdapters.contains(pmnAdapter)) pmnAdapters.add(pmnAdapter);

                    if (!adapter.isStarted()) pmnAdapter.startPmn();
                }
                else logger.log("no PMN info for creative/network: " + adapterName + "[" + getCreativeTypeForExchange(nextRequest) + "]");
            }
        }
    }

    /**
     * Chooses the single creative type the exchange step works with. It takes the first type from
     * the ad unit's creativeTypes() iterator, and for interstitials it always returns STATIC,
     * whatever that iterator yields first.
     */
    final Constants.CreativeType getCreativeTypeForExchange(@NonNull AdRequest request) {
        Constants.CreativeType creativeType = (Constants.CreativeType) request.adUnit.creativeTypes().iterator().next();

        if (request.adUnit == Constants.AdUnit.INTERSTITIAL) {
            creativeType = Constants.CreativeType.STATIC;
        }

        logger.log("getCreativeTypeForExchange returning: " + creativeType);
        return creativeType;
    }

    @Nullable
    private AdapterStart findNextToStart(AdRequest now, AdRequest later) {
        logger.log("findNextToStart in: " + request.adRequest + " now: " + now + " later: " + later);

        int availableCount = 0;

        int len = request.waterfall.entries.size();

        for (int i = 0; i < len; i++) {
            WaterfallEntry entry = request.waterfall.entries.get(i);

            // entries below the cursor have already been considered for starting
            boolean hasBeenTriedAlready = false;
            // cursor grows by one for each entry visited for the first time, even one skipped
            // below. Example: a first call that returns at index 2 leaves cursor at 3, so the next
            // call treats entries 0 to 2 as already tried.
            if (cursor > i) {
                hasBeenTriedAlready = true;
            }
            
            if (!hasBeenTriedAlready) {
                cursor++;
            }

            // Each entry is tested with its own request, built from the now request and that
            // entry.
            AdRequest nowRequest = AdRequest.builder(now, entry).build();

            logger.log("findNextToStart - testing availability: " + entry.network + ", " + entry.creativeType + " cts: " + nowRequest.creativeTypes);

            NetworkAdapter adapter = adapterRegistry.get(entry.network);

            // PMN adapters are started by startPmnNetworks, not here.
            if (pmnAdapters.contains(adapter)) {
                logger.log("findNextToStart - skipped PMN network adapter: " + entry.network);
                continue;
            }

            // Unregistered networks and the exchange adapter are never started from the waterfall
            // walk.
            if (adapter != null && !(adapter instanceof ExchangeAdapter)) {
                boolean isFetchable = adapter.isFetchable(nowRequest);
                boolean isAvailableNow = adapter.isAvailableNow(nowRequest);

                Constants.AuctionType auctionType = Constants.AuctionType.MONETIZATION;
                // An adapter name ending in cross_promo turns the fetch into a cross-promo
                // auction.
                if (adapter.getName().endsWith("cross_promo")) {
                    auctionType = Constants.AuctionType.CROSS_PROMO;
                }

                FetchRequest.Builder builder = FetchRequest.builder(adapter.getName(), entry.creativeType, auctionType);
                builder.tags = StringArrays.of(new String[]{nowRequest.tag});
                FetchRequest fo = builder.build();

                // Entries that already have fill are never started again; when they are also
                // available now they count toward readyThreshold and report to the first stage.
                if (adapter.hasFill(fo)) {
                    if (isAvailableNow) {
                        availableCount++;
                        logger.log("findNextToStart - +1 available now: " + entry.network + ", " + entry.creativeType);
                        onFoundAvailableNow(entry);
                    }
                } else if(!hasBeenTriedAlready){
                    // Example: with readyThreshold 1 and one entry already counted as available, a
                    // later fetchable entry is not started.
                    boolean shouldConsiderForStart = isFetchable
                            && availableCount < request.limits.readyThreshold;

                    if (shouldConsiderForStart) {
                        addRelyingOn(entry);
                        // The entry is added to relyingOn before its fetch begins.
                        return new AdapterStart(adapter, entry, fo, isFetchable);
                    }
                }

                // Stops the walk early once enough entries are ready and pendingCount asks for
                // none to be pending.
                if (request.limits.pendingCount <= 0 && availableCount >= request.limits.readyThreshold) {
                    logger.log("findNextToStart - enough networks ready for fetch");

                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Appends config unless relyingOn already has an entry with the same creative type and an
     * equal network name. An entry or config with a null field never matches, so a null config or
     * one with a null field is always appended.
     */
    final void addRelyingOn(final WaterfallEntry config) {
        int len = relyingOn.size();
        boolean found = false;
        for (int i = 0; i < len && !found; i++) {
            WaterfallEntry entry = relyingOn.get(i);
            if (
                entry != null && entry.creativeType != null && entry.network != null && config != null && config.creativeType != null && config.network != null
                && entry.creativeType == config.creativeType && entry.network.equals(config.network)
            ) {
                found = true;
            }
        }

        if (!found) {
            Logger.debug(this + " adding relyingOn for " + config);
            relyingOn.add(config);
        }
    }

    /**
     * Launches one adapter fetch. The entry's load is added at once, so go() treats the agent as
     * busy until the fetch completes. On completion the load is released. A successful retry start
     * then reports the entry as available now, and any other outcome marks it finished and calls
     * go(). The optional callback sees successes only.
     */
    private void startAdapter(@NonNull final AdapterStart start, final StartCallback callback) {
        // Added before the task runs, so a go() that arrives in between does not start a second
        // fetch.
        activeLoad += start.adConfig.load;

        logger.log("start called for adapter: " + start.adapter.getName() + "[" + start.fetchRequest.creativeType + "]");

        new TimedTask(this.taskFactory, this.executor) {
            @Override
            public final void execute() {
                // The fetch request is resolved through the repository when the task runs, not
                // when the start was built.
                FetchRequest fo = WaterfallAgent.this.adSupplier.get().resolve(start.fetchRequest);

                WaterfallAgent.this.logger.log("start calling adapter start: " + start.adapter.getName() + "[" + start.fetchRequest.creativeType + "] fo = " + fo);

                start.adapter.prepare(fo);

                // The fetch is bounded by the entry's timeout in milliseconds.
                final AdFuture<FetchResult> future = FutureUtils.withTimeout((AdCallable) start.adapter.fetchCallable(fo), WaterfallAgent.this.executor, start.adConfig.timeout, TimeUnit.MILLISECONDS);

                future.addCallback(new AdFuture.Callback() {
                    @Override
                    public final void onComplete(Object o, Throwable throwable) {
                        FetchResult fetchResult = null;
                        boolean success = false;

                        try {
                            // The future has already completed here; an exception from get leaves
                            // success false and fetchResult null.
                            fetchResult = future.get();

                            success = fetchResult.success;

                            if (!success && fetchResult.error != null) {
                                fetchResult.error.toString();
                            }

                        } catch (InterruptedException | ExecutionException e) {
                            if (!(e.getCause() instanceof TimeoutException)) {
                                "fetch failed: ".concat(String.valueOf(e));
                            }
                        }

                        WaterfallAgent.this.logger.log("start - " + start.adapter.getName() + " " + start.adConfig.creativeType + " " + (success ? "success: " : "failure: ") + fetchResult);

                        // The callback fires only on success; on failure an error result is
                        // reported instead.
                        if (callback != null) {
                            if (success) {
                                callback.onFilled(start);
                            } else {
                                WaterfallAgent.this.resultFuture.set(new AgentResult("PMN fetch was unsuccessful", WaterfallAgent.this));
                            }
                        }

                        // The load is released before go() runs, so go() can start the next
                        // adapter.
                        WaterfallAgent.this.activeLoad -= start.adConfig.load;

                        // A successful retry start reports its entry to the first stage and stops
                        // here, without marking it finished or calling go().
                        if (success && start.retry && throwable == null) {
                            WaterfallAgent.this.onFoundAvailableNow(start.adConfig);
                            return;
                        }

                        // Recording the entry as finished and calling go() again moves the
                        // waterfall on to its next adapter.
                        WaterfallAgent.this.request.finishedEntries.add(start.adConfig);
                        WaterfallAgent.this.go();
                    }
                }, WaterfallAgent.this.executor);
            }
        }.run();
    }

    /**
     * Only the first call while firstResult is pending has any effect; later entries are neither
     * added to relyingOn nor reported.
     */
    private void onFoundAvailableNow(WaterfallEntry entry) {
        if (!firstResult.isDone()) {
            addRelyingOn(entry);
            logger.log("onFoundAvailableNow - called for " + entry.network + " [" + entry.creativeType + "]");
            AgentResult agentResult = new AgentResult(entry, this);
            firstResult.set(agentResult);
        }
    }

    /**
     * Builds the request for ads that must be ready now. For interstitials, VIDEO is removed when
     * the fill policy rejects the waterfall's config or the exchange is disabled.
     */
    final AdRequest nowRequest() {
        AdRequest request = this.adSupplier.get().buildRequest(this.request.adRequest, true);
        if (this.request.adRequest.adUnit == Constants.AdUnit.INTERSTITIAL
                && (!fillPolicy.allows(this.request.waterfall.config) || !this.request.waterfall.exchangeEnabled)) {
                request.creativeTypes.remove(Constants.CreativeType.VIDEO);
        }

        return request;
    }

    /**
     * Same repository build as nowRequest with the flag false, and without the interstitial VIDEO
     * rule.
     */
    private AdRequest laterRequest() {
        return this.adSupplier.get().buildRequest(this.request.adRequest, false);
    }

    /**
     * Only sets the flag; fetches already running still complete and may still set futures.
     */
    public final void retire() {
        this.logger.log("retiring agent (" + this + ")...");
        this.retired = true;
    }

    /**
     * True only when relyingOn has an entry with this network and creative type whose adapter
     * reports available now for both the now and the later request. Both requests are rebuilt for
     * each entry checked.
     */
    final boolean hasRelyingAd(String networkName, Constants.CreativeType creativeType) {
        Iterator iter = this.relyingOn.iterator();
        while (iter.hasNext()) {
            WaterfallEntry inside = (WaterfallEntry) iter.next();
            NetworkAdapter nA = this.adapterRegistry.get(inside.network);
            boolean now = nA.isAvailableNow(nowRequest());
            boolean laterAvailable = nA.isAvailableNow(laterRequest());

            boolean dependentAdIsStillAvailable = false;
            if (now && laterAvailable) {
                dependentAdIsStillAvailable = true;
            }

            if (creativeType == inside.creativeType && networkName.equals(inside.network) && dependentAdIsStillAvailable) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a PMN ad delivered by the exchange. It asks the exchange adapter for a cached ad of
     * the exchange creative type. If that ad is a PmnCachedAd, it is removed from the exchange
     * cache and its response is passed to the PMN adapter named by its pmnId. Returns true only
     * when that adapter accepts the response, after fillFromPmn has been started; false lets the
     * caller use the exchange entry as the result.
     */
    boolean processPmnExchangeAd(ExchangeAdapter adapter, Constants.CreativeType creativeType) {
        AdRequest request = adSupplier.get().buildRequest(this.request.adRequest, false);

        // Narrows the later request to the single exchange creative type, so the cache lookup
        // matches what the exchange fetched.
        AdRequest singleCreativeRequest = new AdRequest(
            request.adUnit,
            request.tag,
            request.placement,
            request.sessionId,
            StringArrays.of(new Constants.CreativeType[]{getCreativeTypeForExchange(request)})
        );

        AdShowable cached = adapter.getCachedAd(singleCreativeRequest);

        if (cached != null && cached instanceof PmnCachedAd) {
            logger.log("processPMNExchangeAd cachedAd = " + cached);

            PmnCachedAd pmnCachedAd = (PmnCachedAd)cached;
            ExchangeAdResponseProgrammatic exchangeResponse = pmnCachedAd.response;
            PMNAd pmnAd = exchangeResponse.getContent();
            String pmnId = pmnAd.pmnId;

            // The cached ad is removed before the PMN adapter is looked up, so it is gone even
            // when the steps below fail.
            adapter.removeCached(cached);

            NetworkAdapter pmnAdapter = adapterRegistry.get(pmnId);

            if (pmnAdapter instanceof PmnAdapter) {
                PmnAdapter pa = ((PmnAdapter) pmnAdapter);
                boolean success = pa.fillPmnResponse(creativeType, exchangeResponse);

                if (success) {
                    logger.log("processPMNExchangeAd success for network: " + pmnId + " [" +creativeType + "]");
                    fillFromPmn(pmnId, creativeType);
                    return true;
                }
                else {
                    logger.log("fillPMNResponse failed for network: " + pmnId + " [" +creativeType + "]");
                }
            }
            else {
                logger.log("processPMNExchangeAd cannot find PMN adapter for " + pmnId);
            }
        }

        return false;
    }

    /**
     * Starts a forced fetch for each waterfall entry matching the PMN network and creative type. A
     * successful fetch sets resultFuture to that entry, and a failed one sets a PMN error result.
     * Because retry is true, a success goes to onFoundAvailableNow and does not call go() again.
     */
    final void fillFromPmn(String pmnId, Constants.CreativeType creativeType) {
        NetworkAdapter pmnAdapter = adapterRegistry.get(pmnId);

        int len =  request.waterfall.entries.size();

        for (int i = 0; i < len; i++) {
            WaterfallEntry entry = request.waterfall.entries.get(i);
            if (pmnId.equals(entry.network)
                && creativeType == entry.creativeType
                && pmnAdapter != null) {

                FetchRequest.Builder builder = FetchRequest.builder(pmnAdapter.getName(), creativeType, entry.getTag());
                builder.forced = true;
                FetchRequest fetchRequest = builder.build();

                startAdapter(new AdapterStart(pmnAdapter, entry, fetchRequest, true), new StartCallback() {
                    @Override
                    public void onFilled(AdapterStart start) {
                        resultFuture.set(new AgentResult(start.adConfig, WaterfallAgent.this));
                    }
                });
            }
        }
    }

    /**
     * Called by startAdapter only after a successful fetch; failures are reported through
     * resultFuture instead.
     */
    private interface StartCallback {
        void onFilled(AdapterStart adapterStart);
    }
}
