/*
 * Fetches, caches and shows ads per AdConfig by walking a list of ad networks in order until one
 * succeeds. cacheAd and showAd first take a per-config busy flag from the static locks map. They
 * then either reuse the entry already in slots or pass a shared ListIterator to tryNetworks.
 * fetchFromNetwork asks the chosen network to cache or show, and its failure callback moves the
 * same iterator on to the next network. reportFailure ends the walk when the list runs out. Every
 * path that finishes an attempt clears the slot and flag through removeSlot and releaseLock, so
 * the config can be requested again.
 */
package mediation.cache;

import app.http.SendNetworkTrackerTask;
import app.net.ErrorTracker;
import app.net.StringUtils;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;

import core.AdSdk;

import network.AdNetworkInfo;
import network.TellalinNetwork;

import logging.Logger;

import tracking.VideoEvent;

import session.EventCount;
import session.MediationEvent;
import session.SessionManager;

import callbacks.AdCacheCallback;
import callbacks.AdShowCallback;

import campaign.AdCampaign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdCacheManager {

    /**
     * Selects how results are reported: caching outcomes go to the SDK's cache listener, while
     * show failures go through notifyShowFailed.
     */
    public enum FetchMode {
        FetchAndCache,
        FetchAndShow,
    }

    /**
     * Set once the ad-available tracker has been sent; isAdCached resets it, so each of its calls
     * can send the tracker again.
     */
    public boolean adAvailableSent = false;

    /**
     * Ties a config's slot to the network serving it, plus the one-shot caching timeout timer
     * started for that network.
     */
    public class CacheEntry {
        /**
         * Guards timer so that cancelling from a network callback and from removeSlot cannot
         * interleave.
         */
        public final Object lock = new Object();
        public AdNetwork network;
        public Timer timer;

        public CacheEntry(AdNetwork network) {
            this.network = network;
        }

        /**
         * Cancels and purges any pending timeout, then clears the reference even when none was
         * set. isAdCached treats a non-null timer as a fetch still in progress.
         */
        public void cancelTimer() {
            try {
                synchronized (lock) {
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        Logger.debug("caching timeout timer cancelled!");
                    }
                    timer = null;
                }
            } catch (Throwable t) {
                Logger.logException(t);
            }
        }
    }

    // Per-config busy flags, shared by all instances.
    public static ConcurrentMap locks = new ConcurrentHashMap();
    /**
     * One entry per config currently fetched or cached, keyed by the AdConfig object itself. It is
     * read and changed under this manager's monitor by the synchronized public calls and the
     * timeout task.
     */
    public Map slots = new HashMap<AdConfig, CacheEntry>();
    // Slot that is currently being shown; blocks new lock requests while set.
    public CacheEntry currentSlot = null;

    /**
     * Readable key used in logs and failure messages; the maps are keyed by AdConfig instead. For
     * example, screenId 5, isRewarded true and adFormat 1 give "5_true_1".
     */
    public static String slotKey(AdConfig config) {
        return config.screenId + "_" + config.isRewarded + "_" + config.adFormat;
    }

    /**
     * Calls onBackPressed on every slotted network. It leaves slots and locks untouched.
     */
    public synchronized void closeAll() {
        for (AdConfig key : (Set<AdConfig>) slots.keySet()) {
            CacheEntry entry = (CacheEntry) slots.get(key);
            if (entry != null) {
                AdNetwork network = entry.network;
                if (network != null) {
                    network.onBackPressed();
                }
            }
        }
    }

    /**
     * Returns early without notifying anyone when the flag is taken or an ad is on screen. Every
     * other outcome releases the flag and reports once to the cache listener, unless a network
     * fetch is started, whose own callbacks then report.
     */
    public synchronized void cacheAd(AdConfig config, List<AdNetwork> networks) {
        Logger.debug("cacheAd requested for: " + config.toStringForLog() + "!");

        if (acquireLock(config)) {
            Logger.debug("lock acquired " + config.toStringForLog() + "!");
        } else {
            Logger.debug(config.toStringForLog() + " failed to acquire lock, this failure will not be delegated.!");
            return;
        }

        if (slots.containsKey(config)) {
            if (slots.get(config) != null) {

                Logger.debug(config.toStringForLog() + " is already available, verifying further...");

                AdNetwork currentNetwork = ((CacheEntry) slots.get(config)).network;
                // The second argument is true on the caching path and false on the show path.
                if (currentNetwork == null || !currentNetwork.verifyCampaignForAdConfig(config, true)) {
                    Logger.debug(config.toStringForLog() + " is not valid!");

                    // Dropping the stale slot before reporting lets the next cacheAd fetch afresh
                    // rather than hitting the same invalid entry.
                    removeSlot(config);
                    releaseLock(config);

                    AdNetworkInfo networkInfo = null;
                    if(currentNetwork != null) {
                        networkInfo = currentNetwork.getAdNetworkInfo();
                    }

                    AdSdk.getInstance()
                            .getCacheListener()
                            .onAdCachingResult(
                                    config,
                                    0.0,
                                    "0",
                                    networkInfo,
                                    "invalid slot key!");
                    return;
                }

                Logger.debug(config.toStringForLog() + " available and healthy!");


                // Only rewarded configs report a virtual-currency amount; others report 0.
                double vc = config.isRewarded ? currentNetwork.getAdVC(config) : 0;

                // The flag is released before the listener is called, so a listener that asks
                // again from inside the callback can take it.
                releaseLock(config);

                AdSdk.getInstance()
                        .getCacheListener()
                        .onAdCachingResult(config, vc, "0", currentNetwork.getAdNetworkInfo(), "");
                return;
            }
        } else {
            Logger.warn("activeAdSlots does not contain mentioned adConfig");
        }

        if (slots.get(config) == null) {
            Logger.warn("activeAdSlots contains null value for mentioned adConfig");
        }

        // A fresh iterator starts the walk at the first network in the list.
        ListIterator<AdNetwork> networkIterator = networks.listIterator();
        tryNetworks(config, networkIterator, FetchMode.FetchAndCache, "");
    }

    /**
     * With a slot present, the cached network shows directly. Without one, networks are fetched in
     * FetchAndShow mode.
     */
    public synchronized void showAd(AdConfig config, List<AdNetwork> networks) {
        Logger.debug("showAd requested for: " + config.toStringForLog() + "!");

        if (acquireLock(config)) {
            Logger.debug("lock acquired " + config.toStringForLog() + "!");
        } else {
            Logger.debug(config.toStringForLog() + " failed to acquire lock, this failure will not be delegated.!");
            return;
        }

        if (slots.containsKey(config)) {

            Logger.debug(config.toStringForLog() + " is already available, continue with show...");

            AdNetwork network = ((CacheEntry) slots.get(config)).network;

            // An empty or no-longer-valid slot is removed and reported as a show failure, with
            // network info when a network was present.
            if (network == null || !network.verifyCampaignForAdConfig(config, false)) {
                removeSlot(config);
                releaseLock(config);

                AdNetworkInfo networkInfo = null;
                if(network != null) {
                    networkInfo = network.getAdNetworkInfo();
                }
                AdSdk.getInstance()
                        .notifyShowFailed(
                                config,
                                "invalid slot key!",
                                networkInfo
                        );
                return;
            }

            // Only failure is handled here: it drops the slot, frees the flag and reports with
            // this network's info.
            network.showAd(
                    config,
                    new AdShowCallback<String>() {
                        @Override
                        public void onFailure(String message) {
                            Logger.debug("failed to show the ad : " + message);
                            removeSlot(config);
                            releaseLock(config);
                            AdSdk.getInstance()
                                    .notifyShowFailed(config, message, network.getAdNetworkInfo());
                        }
                    }
            );
        } else {
            // Reached when no slot exists, so the show first has to fetch.
            ListIterator<AdNetwork> networkIterator = networks.listIterator();
            tryNetworks(config, networkIterator, FetchMode.FetchAndShow, "");
        }
    }

    /**
     * Each call takes one element from the shared iterator, so a failover resumes after the
     * network that just failed. For example, with [A not initialised, B, C], A is skipped, B gets
     * a slot, and B's failure leads to C.
     */
    public final void tryNetworks(final AdConfig adConfig, final ListIterator<AdNetwork> networkIterator, final FetchMode fetchMode, String errorMessage) {
        if (networkIterator == null) {
            Logger.warn("net-itr is null!");
            reportFailure(adConfig, fetchMode, null, "no ad network found!");
            return;
        }

        // Out of networks: errorMessage carries the last network's error into the final report.
        if (!networkIterator.hasNext()) {
            AdNetwork network = null;
            // If a slot still holds an entry, its network's info is attached to the failure.
            if (slots != null && slots.containsKey(adConfig) && slots.get(adConfig) != null) {
                Logger.warn("Reporting caching failure  for last valid network");
                network = ((CacheEntry) slots.get(adConfig)).network;
            }
            reportFailure(adConfig, fetchMode, network, errorMessage);
            return;
        }

        final AdNetwork network = networkIterator.next();
        // Unusable networks are skipped by recursing, so a long run of them deepens the call stack
        // by one frame each.
        if (network == null || !network.isInitialised() || !network.supportsAdConfig(adConfig)) {
            tryNetworks(adConfig, networkIterator, fetchMode, errorMessage);
        } else {
            // The new entry replaces any earlier one for this config before the fetch, so later
            // callbacks and the timeout find this network.
            slots.put(adConfig, new CacheEntry(network));
            fetchFromNetwork(adConfig, fetchMode, network, networkIterator);
        }
    }

    /**
     * Ends an attempt: the slot and flag are cleared before notifying, so the listener may retry
     * at once. For example, with slotKey "5_true_1" the caching message starts "no 5_true_1 found,
     * caching failed ! ".
     */
    public void reportFailure(AdConfig adConfig, FetchMode fetchMode, AdNetwork network, String errorMessage) {
        removeSlot(adConfig);
        releaseLock(adConfig);

        switch (fetchMode) {
            case FetchAndCache:
                AdSdk.getInstance()
                        .getCacheListener()
                        .onAdCachingResult(
                                adConfig,
                                0.0,
                                "0",
                                network == null ? null:network.getAdNetworkInfo(),
                                "no " + slotKey(adConfig) + " found, caching failed ! " + errorMessage);
                break;
            case FetchAndShow:
                currentSlot = null;
                AdSdk.getInstance()
                        .notifyShowFailed(
                                adConfig,
                                "no " + slotKey(adConfig) + " found, show failed ! " + errorMessage,
                                network == null? null:network.getAdNetworkInfo()
                                );
                break;
        }
    }

    /**
     * In caching mode a timeout races the network's own callback, and the failedOver flag makes
     * sure only one of them advances the iterator.
     */
    public final void fetchFromNetwork(final AdConfig adConfig, final FetchMode fetchMode, final AdNetwork network, final ListIterator<AdNetwork> networkIterator) {
        // Shared by cache failure, caching timeout and show failure; the first to arrive falls
        // through to the next network with the same iterator, and any later one is ignored.
        final AtomicBoolean failedOver = new AtomicBoolean(false);
        final AdShowCallback<String> callback = new AdShowCallback<String>() {
            @Override
            public void onFailure(String errorMessage) {
                if (!failedOver.compareAndSet(false, true)) {
                    return;
                }
                // Failures are logged, sent to the error tracker and counted as a defaulted
                // mediation event when a context exists. The slot is then removed, which cancels
                // the timer and calls adClosed, before the next network is tried.
                final AdNetworkInfo networkInfo = network.getAdNetworkInfo();
                Logger.debug("error with ad-network: " + networkInfo.getName() + ", error: " + errorMessage);
                if (AdSdk.getInstance().getContext() != null) {
                    ErrorTracker.report(AdSdk.getInstance().getContext(), errorMessage + " " + networkInfo.getName());
                    SessionManager.trackMediationEvent(AdSdk.getInstance().getContext(), networkInfo.getNetworkId(), MediationEvent.MEDIATION_NETWORK_DEFAULTED);
                }
                removeSlot(adConfig);
                tryNextNetwork(AdCacheManager.this, adConfig, networkIterator, fetchMode, errorMessage);
            }
        };

        switch (fetchMode) {
            case FetchAndCache:
                // The timer is started before cacheAd so that a callback arriving synchronously
                // inside cacheAd already finds a timer to cancel.
                startCachingTimeout((CacheEntry) slots.get(adConfig), adConfig, callback);
                network.cacheAd(
                        adConfig,
                        new AdCacheCallback() {
                            @Override
                            public void onSuccess(Double delay) {
                                // Success frees the flag and stops the timeout, but the slot stays
                                // so that later cacheAd or showAd calls reuse this network.
                                releaseLock(adConfig);
                                CacheEntry entry = (CacheEntry) slots.get(adConfig);
                                if (entry != null) {
                                    entry.cancelTimer();
                                }
                                // The value is looked up for every config here, unlike the reuse
                                // path in cacheAd.
                                double vc = network.getAdVC(adConfig);
                                AdSdk.getInstance().getCacheListener().onAdCachingResult(adConfig, vc, delay.toString(), network.getAdNetworkInfo(), "");
                            }

                            @Override
                            public void onFailure(String errorMessage) {
                                // After a timeout the slot may hold the next network, whose timer
                                // must keep running.
                                CacheEntry entry = (CacheEntry) slots.get(adConfig);
                                if (entry != null && entry.network == network) {
                                    entry.cancelTimer();
                                }
                                callback.onFailure(errorMessage);
                            }
                        }
                );
                break;
            case FetchAndShow:
                // Marks an ad as showing, which makes acquireLock refuse every config until
                // removeSlot or reportFailure clears it.
                currentSlot = (CacheEntry) slots.get(adConfig);
                network.showAd(adConfig, callback);
                break;
            default:
                return;
        }
    }

    /**
     * Sends at most one ad-available event per reset of adAvailableSent, with a count of 1 for
     * this network.
     */
    public final void sendAdAvailableTracker(AdNetwork adNetwork) {
        if (!adAvailableSent && AdSdk.getInstance().getContext() != null && adNetwork != null) {
            try {
                // The network id must parse as an int; if it does not, the exception is caught,
                // logged, and the flag stays false.
                EventCount eventCount = new EventCount(Integer.parseInt(adNetwork.getAdNetworkInfo().getNetworkId()), VideoEvent.VIDEO_EVENT_AD_AVAILABLE.getValue(), 1);
                List<EventCount> adCountList = new ArrayList<>();
                adCountList.add(eventCount);

                Logger.info("Send ad available tracker");
                SendNetworkTrackerTask sendNetworkTrackerTask = new SendNetworkTrackerTask(AdSdk.getInstance().getContext(), adCountList, null);
                sendNetworkTrackerTask.send();
                adAvailableSent = true;
            } catch (Exception exc) {
                Logger.error("Could not send ad available tracker", exc);
            }
        }
    }

    /**
     * Schedules a single run of the task on a daemon timer, so a pending timeout does not keep the
     * JVM alive. The network is captured now, so the timeout applies to the network being fetched
     * even if the slot later changes.
     */
    public final void startCachingTimeout(final CacheEntry entry, final AdConfig adConfig, final AdShowCallback<String> callback) {
        final AdNetwork network = entry.network;

        TimerTask timerTask = new TimerTask() {
            public void run() {
                // Held on this manager, like the public calls, since the task runs on the timer's
                // own thread and changes slots and currentSlot.
                synchronized (AdCacheManager.this) {
                    network.notifyCachingTimeout(adConfig);
                    String errMessage = "caching timed out ";
                    if (network.getAdNetworkInfo() != null) {
                        errMessage = "caching timed out on " + network.getAdNetworkInfo().getName();
                    }
                    callback.onFailure(errMessage);
                }
            }
        };

        // The delay in milliseconds comes from the network info.
        long cacheTimeout = StringUtils.getCachingTimeout(network.getAdNetworkInfo());
        entry.timer = new Timer(true);
        entry.timer.schedule(timerTask, cacheTimeout);
    }

    /**
     * Static entry point the failure callback uses to continue the walk on the given manager.
     */
    public static void tryNextNetwork(AdCacheManager sharedInstance, AdConfig adConfig, ListIterator<AdNetwork> networkIterator, FetchMode fetchMode, String errorMessage) {
        sharedInstance.tryNetworks(adConfig, networkIterator, fetchMode, errorMessage);
    }

    /**
     * Any on-screen ad blocks all configs first. isLocked is only a cheap pre-check, and tryLock's
     * compare-and-set decides the race.
     */
    public boolean acquireLock(AdConfig config) {
        if (currentSlot != null) {
            Logger.debug(config.toStringForLog() + " already being displayed!");
        } else if (isLocked(config)) {
            Logger.debug(config.toStringForLog() + " is busy!");
        } else if (tryLock(config)) {
            return true;
        } else {
            Logger.debug(config.toStringForLog() + " failed to lock!");
        }

        return false;
    }

    /**
     * Returns an offer from the first matching Tellalin network; other networks are never used here.
     * With none, the slot and lock are cleared and null is returned.
     */
    public synchronized TellalinNativeAd getTellalinNativeAd(AdConfig config, List<AdNetwork> networks) {
        Logger.debug("getTellalinNativeAd requested for: " + config.toStringForLog() + "!");

        if (networks == null) {
            Logger.debug("CacheAd API still not called !");
            return null;
        }
        TellalinNativeAd tellalinNativeAd = null;

        // Networks are checked in list order, and the first usable Tellalin network with an offer
        // wins.
        for (AdNetwork network : networks) {
            if (network == null || !network.isInitialised() || !network.supportsAdConfig(config)) {
                continue;
            } else {

                if (network.isTellalinNetwork()) {
                    AdCampaign campaign = ((TellalinNetwork) network).getOffer(config);
                    if (campaign != null) {
                        tellalinNativeAd = new TellalinNativeAd();
                        tellalinNativeAd.setAdCampaign(campaign);
                        tellalinNativeAd.setAdConfig(config);
                        tellalinNativeAd.setAdNetworkInfo(network.getAdNetworkInfo());
                        return tellalinNativeAd;
                    }
                }
            }
        }

        // Reached only when no offer was found.
        removeSlot(config);
        releaseLock(config);

        return tellalinNativeAd;
    }

    /**
     * Clears currentSlot on every call, even for a config with no slot, and notifies the network
     * through adClosed before dropping the entry.
     */
    public void removeSlot(AdConfig adConfig) {
        currentSlot = null;
        if (slots.containsKey(adConfig)) {
            CacheEntry entry = (CacheEntry) slots.get(adConfig);
            if (entry != null) {
                entry.cancelTimer();
                entry.network.adClosed(adConfig);
            }
            slots.remove(adConfig);
        }
    }

    /**
     * Reads the flag without taking it, so the answer may already be stale when used.
     */
    public final boolean isLocked(AdConfig config) {
        AtomicBoolean currentVal = ((AtomicBoolean) locks.get(config));
        return currentVal != null && currentVal.get();
    }

    /**
     * Returns true at the first usable network reporting a cached ad and sends the ad-available
     * tracker for it.
     */
    public synchronized boolean isAdCached(AdConfig config, List<AdNetwork> networks) {
        Logger.debug("isAdCached requested for: " + config.toStringForLog() + "!");

        if (networks == null) {
            Logger.debug("CacheAd API still not called !");
            return false;
        }
        // Reset here, so each call to isAdCached can send the tracker once.
        adAvailableSent = false;

        for (AdNetwork network : networks) {
            if (network == null || !network.isInitialised() || !network.supportsAdConfig(config)) {
                continue;
            }

            if (network.isAdCached(config)) {
                sendAdAvailableTracker(network);
                return true;
            } else {
                // Each supported network without an ad clears slot and lock, even if a later
                // network then reports cached. A slot whose caching timeout is still pending
                // belongs to a cacheAd fetch in progress and is left to it.
                CacheEntry entry = (CacheEntry) slots.get(config);
                if (entry != null && entry.timer != null) {
                    continue;
                }
                removeSlot(config);
                releaseLock(config);
            }
        }
        return false;
    }

    /**
     * Does nothing for a null config or one never locked. The compare-and-set leaves an already
     * free flag as it is, so repeated releases are harmless.
     */
    public void releaseLock(AdConfig config) {
        Logger.debug("release lock");
        if (config == null) {
            Logger.debug("failed to release lock, ad-config is null!");
            return;
        }

        Logger.debug("release lock on: " + slotKey(config));

        if (locks.get(config) != null) {
            ((AtomicBoolean) locks.get(config)).compareAndSet(true, false);
        }
    }

    /**
     * putIfAbsent makes racing callers share one AtomicBoolean, and only one compare-and-set from
     * false to true succeeds. A second caller gets false until releaseLock runs.
     */
    public final boolean tryLock(AdConfig config) {
        Logger.debug("acquiring lock");
        if (config == null) {
            Logger.debug("failed to acquire lock, ad-config is null!");
            return false;
        }
        Logger.debug("acquiring lock on: " + slotKey(config));
        if (locks.get(config) == null) {
            locks.putIfAbsent(config, new AtomicBoolean(false));
        }
        return ((AtomicBoolean) locks.get(config)).compareAndSet(false, true);
    }
}
