package network;

import app.http.GetAdTask;
import app.http.HtmlTask;
import app.net.FileNames;
import app.net.OfferDao;
import app.net.SdkUtils;
import app.net.Utils;

import ads.AssetDownloader;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.ar.viewer.TellalinARDirector;

import core.AdSdk;
import ar.ArDisplayCallback;
import banner.BannerCallback;
import logging.Logger;
import types.ErrorCode;
import callbacks.AdCacheCallback;
import callbacks.AdShowCallback;
import settings.Settings;
import model.AdCampaign;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Ad network that keeps at most one campaign per AdConfig in offers and gates caching and showing
 * on the shared gesture data having been downloaded once.
 */
public final class TellalinNetwork implements AdNetwork {
    public Context context = null;
    public AdNetworkInfo networkInfo = null;
    /**
     * Keyed by AdConfig with AdCampaign values, so lookups depend on AdConfig's equals and
     * hashCode. A key mapped to null counts as no offer everywhere in this class. Synchronized,
     * since the cleanup thread iterates it while the caller thread stores and removes offers.
     */
    public Map offers = Collections.synchronizedMap(new HashMap());
    /**
     * Remembered so that startMraidTask never runs two gesture-data downloads at the same time.
     */
    public HtmlTask mraidTask;

    /**
     * <p>
     * Schedules removal of expired offers and their assets.
     * </p>
     */

    public final void startCleanupThread() {
        Utils.runAsync(new Runnable() {
            @Override
            public void run() {
                // Ids are collected here and removed only after the loop, because removing them
                // inside the loop would change the list being iterated.
                ArrayList<String> removedIds = new ArrayList<>();
                if (AdSdk.expiredOfferIds.size() > 0) {
                    for (String campaignId : (List<String>) AdSdk.expiredOfferIds) {
                        Logger.debug("Removing expired offer :" + campaignId);
                        boolean isOfferActive = false;
                        AdCampaign offer = null;
                        // Linear scan by offer id. offer is only meaningful when
                        // isOfferActive is true.
                        synchronized (offers) {
                            for (Object o : offers.values()) {
                                offer = (AdCampaign) o;
                                if (offer.getOfferId().equals(campaignId)) {
                                    isOfferActive = true;
                                    break;
                                }
                            }
                        }
                        // A campaign still held in offers is passed along with its id. Otherwise
                        // only the id is passed. Ids whose removal returns false stay in
                        // expiredOfferIds and are retried on the next run.
                        if (isOfferActive) {
                            if (
                                    Utils.removeAsset(context,
                                            offer,
                                            campaignId,
                                            networkInfo)) {
                                removedIds.add(campaignId);
                            }
                        } else
                            if (
                                    Utils.removeAsset(context,
                                            null,
                                            campaignId,
                                            networkInfo)) {
                                removedIds.add(campaignId);
                            }
                    }
                    AdSdk.expiredOfferIds.removeAll(removedIds);
                }
            }
        });
    }

    /**
     * Removes an offer from <code>offers</code> list,
     * to be removed when ad's close is received.
     */

    @Override
    public void adClosed(AdConfig slot) {
        // Drops the map entry only. Downloaded files stay on disk.
        removeOffer(slot);
    }

    /**
     * Removes an offer from <code>offers</code> map,
     * does not remove the campaign file.
     *
     * @param slot,       will be used to determine which offer to remove.
     */

    public final void removeOffer(AdConfig slot) {
        offers.remove(slot);
    }

    /**
     * <p>
     * Verifies that the ad-network supports the given ad-config.
     * </p>
     *
     * @param slot, as <code>AdConfig</code> object.
     * @return boolean based on whether the ad-config is supported or not.
     */

    @Override
    public boolean supportsAdConfig(AdConfig slot) {
        // Every slot configuration is accepted.
        return true;
    }

    /**
     * <p>
     * Fetches an ad-campaign for a given slot and
     * caches the creatives locally.
     * </p>
     *
     * @param slot,       specifying for which AdSlot the ad is to be cached.
     * @param callback,   callback to be notified when the ad is cached.
     */

    @Override
    public void cacheAd(final AdConfig slot, final AdCacheCallback callback) {
        Logger.info("attempting to cache ad with ad-network: " + networkInfo.getName());
        // OfferCacheCallback sits between the fetch and the caller, so success is reported only
        // after the creatives are present or their download has finished.
        prepareAd(slot, new OfferCacheCallback(this, slot, callback));
    }

    /**
     * <p>
     * Get ad campaign for slot and
     * Download resources required for OM
     * and Gesture SDK Finally
     * </p>
     *
     * @param slot,       specifying for which AdSlot the ad is to be cached.
     * @param callback,   callback to be notified when the ad is downloaded.
     */

    public final void prepareAd(final AdConfig slot, final AdCacheCallback callback) {
        Logger.info("checking ad-availability with ad-network: " + networkInfo.getName());
        // These three assets are requested on every prepare, whatever the fetch result.
        AssetDownloader.fetchOmJs(context);
        AssetDownloader.fetchImaHtml(context);
        AssetDownloader.fetchVpaidHtml(context);


        fetchAd(slot, new AdCacheCallback<AdCampaign, String>() {
            @Override
            public void onFailure(String error) {
                // When gesture data is still missing, it is downloaded before the fetch error is
                // reported. The caller hears failure either way.
                if (!SdkUtils.isValidString(AssetDownloader.gestureData)) {
                    startMraidTask(slot, callback, null, false, error);
                } else {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onSuccess(AdCampaign campaign) {
                if (!SdkUtils.isValidString(AssetDownloader.gestureData)) {
                    // When gesture data is missing, the campaign is stored and reported only after
                    // the gesture download ends, whether it succeeds or fails.
                    startMraidTask(slot, callback, campaign, true, "");
                } else {
                    // The offer must be stored before the callback runs. OfferCacheCallback and
                    // showAd read the campaign back from offers, not from the argument.
                    putOffer(slot, campaign);
                    callback.onSuccess(campaign);
                }
            }
        });
    }

    /**
     * <p>
     * Download GESTURE SDK-DATA
     * </p>
     *
     * @param slot,       specifying for which AdSlot the ad is to be cached.
     * @param callback,   callback to be notified when the ad is cached from server.
     * @param campaign,             server ad.
     * @param advertiserPassthrough whether the campaign was fetched successfully.
     * @param errorMsg              error reported when the campaign could not be fetched.
     */

    public final void startMraidTask(
            final AdConfig slot,
            final AdCacheCallback callback,
            final AdCampaign campaign,
            final boolean advertiserPassthrough,
            final String errorMsg) {
        // A download already pending or running is not duplicated. The result is reported at once,
        // without waiting for the gesture data.
        if (mraidTask != null
                && (mraidTask.getStatus().equals(AsyncTask.Status.RUNNING)
                || mraidTask.getStatus().equals(AsyncTask.Status.PENDING))) {
            Logger.debug("Cancel MRAID Task : Already Running");
            notifyResult(advertiserPassthrough, slot, campaign, callback, errorMsg);
            return;
        }
        mraidTask = new HtmlTask(context.getApplicationContext(), Settings.getInstance(context).getGestureDataUrl(), new HtmlTask.HtmlDelegate<String, String>() {
            @Override
            public void onFailure(String error) {
                // A gesture download failure replaces errorMsg. A fetched campaign is still
                // reported as success.
                notifyResult(advertiserPassthrough, slot, campaign, callback, error);
            }

            @Override
            public void onSuccess(String response) {
                // Stored in a shared field so later prepareAd and loadBannerAd calls skip the
                // download.
                AssetDownloader.gestureData = response;
                notifyResult(advertiserPassthrough, slot, campaign, callback, errorMsg);
            }
        });
        mraidTask.start();
    }

    /**
     * Notify ad caching result via callback
     */
    public final void notifyResult(final boolean advertiserPassthrough, final AdConfig slot, final AdCampaign campaign, final AdCacheCallback callback, String errorMsg) {
        // true means the campaign was fetched. putOffer comes first, for the same reason as in
        // prepareAd.
        if (advertiserPassthrough) {
            putOffer(slot, campaign);
            callback.onSuccess(campaign);
        } else {
            callback.onFailure(errorMsg);
        }
    }

    /**
     * Adds offer to offers map
     */
    public final void putOffer(final AdConfig slot, final AdCampaign campaign) {
        offers.put(slot, campaign);
    }

    @Override
    public void destroyBannerAd(AdConfig slot) {}

    /**
     * <p>
     * Simply returns the ad-network info.
     * </p>
     *
     * @return ad-network info.
     */

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return networkInfo;
    }

    /**
     * <p>
     * Provides the VC value of the active offer for a given ad-slot.
     * </p>
     *
     * @param slot, for which the vc value is needed.
     * @return double VC value of active offer.
     */

    @Override
    public double getAdVC(AdConfig slot) {
        AdCampaign offer = getOffer(slot);
        // A slot without an offer yields 0.0.
        return offer != null ? offer.getVc() : 0.0D;
    }

    /**
     * <p>
     * Initializes the network object with
     * the given ad-network info.
     * </p>
     *
     * @param ctx,  context.
     * @param info, ad-network info structure.
     */

    @Override
    public void initNetwork(Context ctx, AdNetworkInfo info) {
        context = ctx;
        networkInfo = info;
        Logger.info("network created: " + info.getName());
    }

    /**
     * <p>
     * Checks if an ad-campaign is active for a given ad-slot.
     * </p>
     *
     * @param slot, for which ad-availability is checked.
     * @return boolean value of ad-availability.
     */

    @Override
    public boolean isAdCached(AdConfig slot) {
        boolean isAvail = offers.get(slot) != null;
        AdCampaign offer = getOffer(slot);
        Logger.info("Ad is available : " + slot.toStringForLog());
        // A cache time of 0 or less never expires. Otherwise the offer is valid until the current
        // millis exceed cache time plus use date, e.g. 3,600,000 plus 1,700,000,000,000 gives a
        // deadline of 1,700,003,600,000. This rule is repeated in fetchAd and must stay in step
        // with it.
        if (offer == null || offer.getCacheTime() <= 0 || System.currentTimeMillis() <= (offer.getCacheTime() + OfferDao.getUseDate(context, offer))) {
            return isAvail;
        } else {
            Logger.warn("Offer expired, fetch new offer");
            // Assets are removed before the entry is dropped, because removeAsset needs the
            // campaign.
            Utils.removeAsset(context, offer, offer.getOfferId(), networkInfo);
            removeOffer(slot);
            return false;
        }
    }

    /**
     * <p>
     * Simply indicates that the network has been initialized,
     * always <code>true</code> for this network.
     * </p>
     *
     * @return initialization status.
     */
    @Override
    public boolean isInitialised() {
        // No asynchronous setup exists, so this is always true.
        return true;
    }

    /**
     * <p>
     * Simply indicates whether the network is a tellalin network.
     * </p>
     *
     * @return boolean, true if network is a tellalin network.
     */

    @Override
    public boolean isTellalinNetwork() {
        return networkInfo.isTellalinNetwork();
    }

    /**
     * <p>
     * Fetch banner ad, loading the gesture data first if it is missing
     * </p>
     *
     * @param slot,       specifying for which AdSlot the ad is to be loaded.
     * @param bannerCallback, banner callback, not used here
     * @param callback.
     */

    @Override
    public void loadBannerAd(final AdConfig slot, BannerCallback bannerCallback, final AdCacheCallback callback) {
        // Banner loading continues even when the gesture download fails. Unlike startMraidTask,
        // this path does not record its HtmlTask.
        if (!SdkUtils.isValidString(AssetDownloader.gestureData)) {
            new HtmlTask(context.getApplicationContext(), Settings.getInstance(context).getGestureDataUrl(), new HtmlTask.HtmlDelegate<String, String>() {
                @Override
                public void onFailure(String error) {
                    fetchAd(slot, callback);
                }

                @Override
                public void onSuccess(String response) {
                    AssetDownloader.gestureData = response;
                    fetchAd(slot, callback);
                }
            }).start();
        } else {
            fetchAd(slot, callback);
        }
    }

    /**
     * <p>
     * Verifies a campaign for needed creative existence based on its ad-type.
     * </p>
     *
     * @param slot ,     used to find out the campaign for which verification is
     *                   needed.
     * @param fileCheck  whether the creative file has to be present locally.
     * @return boolean verification status.
     */

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig slot, boolean fileCheck) {
        boolean verified;
        // Checks run in order: local path for non-AR campaigns, then streaming, then fileCheck,
        // then the file on disk.
        if (offers.containsKey(slot)) {
            AdCampaign campaign = (AdCampaign) offers.get(slot);
            if (campaign == null) {
                verified = false;
            } else if (Utils.isNotEmpty(campaign.getLocalPath(context))
                    && !"ar".equals(campaign.getAdType())) {
                verified = true;
            } else if (campaign.isStreaming()) {
                verified = true;
            } else if (!fileCheck) {
                verified = true;
            } else {
                String filename;
                // Folder choice and file naming must match the download target chosen in
                // OfferCacheCallback.prepareDownload. Otherwise a finished download would never
                // verify.
                if ("ar".equals(campaign.getAdType())) {
                    filename = FileNames.getFileName(campaign.getMediaUrl(), networkInfo.getName());
                    String dirName = FileNames.getDirectoryPath(context, FileNames.getArFolder());
                    File file = new File(dirName + "/" + filename);
                    verified = file.exists() && file.isFile() && file.canRead();
                } else {
                    filename = FileNames.getFileName(campaign.getMediaUrl(), networkInfo.getName());
                    String dirName = FileNames.getDirectoryPath(context, FileNames.getVideoFolder());
                    File file = new File(dirName + "/" + filename);
                    verified = file.exists() && file.isFile() && file.canRead();
                }
            }
        } else {
            verified = false;
        }
        return verified;
    }

    /**
     * <p>
     * Checks whether more than one cached offer uses the given media url.
     * </p>
     *
     * @param mediaUrl,
     * @return boolean if duplicate or not.
     */
    public boolean hasDuplicateOffer(String mediaUrl) {
        // The offer owning mediaUrl is counted too, so this is true only when two or more offers
        // share it, ignoring case. Offers with empty media URLs, or a null mediaUrl, never match.
        int count = 0;

        for (Object o : offers.values()) {
            AdCampaign offer = (AdCampaign) o;
            if (Utils.isNotEmpty(offer.getMediaUrl()))
                if (offer.getMediaUrl().equalsIgnoreCase(mediaUrl)) count++;
        }

        return count > 1;
    }

    /**
     * <p>
     * Simply returns the offer campaign for a given slot.
     * </p>
     *
     * @param slot, that identifies a campaign.
     * @return AdCampaign, null if no active offer is available.
     */

    public AdCampaign getOffer(AdConfig slot) {
        // Returns null both for an unknown slot and for a slot mapped to null.
        if (offers.containsKey(slot)) {
            return (AdCampaign) offers.get(slot);
        }
        return null;
    }

    /**
     * <p>
     * Fetches ad-campaign if no active offer is available already
     * </p>
     *
     * @param slot,    used to identify the campaign for which fetch is needed.
     * @param callback.
     */

    public final void fetchAd(final AdConfig slot, final AdCacheCallback callback) {
        Logger.info("fetching ad for slot: " + slot.toStringForLog());

        AdCampaign offer = getOffer(slot);
        if (offer != null) {
            Logger.info("an active ad-campaign already available!");
            // An unexpired cached offer is returned without a network request.
            if (offer.getCacheTime() <= 0 || System.currentTimeMillis() <= (offer.getCacheTime() + OfferDao.getUseDate(context, offer))) {
                callback.onSuccess(offer);
                return;
            }
            Logger.warn("Offer expired, fetch new offer");
            // An expired offer loses its assets and its entry before a new one is requested.
            Utils.removeAsset(context, offer, offer.getOfferId(), networkInfo);
            removeOffer(slot);
        }

        // The fetched campaign is not stored here. Callers store it through putOffer.
        GetAdTask getAdTask = new GetAdTask(this.context, this, slot, new GetAdTask.GetAdDelegate<AdCampaign, String>() {
            @Override
            public void onFailure(String error) {
                // The caller is notified first. Cleanup and the expiry-days update follow on both
                // outcomes.
                callback.onFailure(error);
                startCleanupThread();
                if (networkInfo.isTellalinNetwork()) OfferDao.updateExpiryDays(context);
            }

            @Override
            public void onSuccess(AdCampaign campaign) {
                callback.onSuccess(campaign);
                startCleanupThread();
                if (networkInfo.isTellalinNetwork()) OfferDao.updateExpiryDays(context);
            }
        });
        getAdTask.start();
    }

    /**
     * <p>
     * Shows ad for given slot
     * </p>
     *
     * @param config,   specifying for which AdSlot the ad is to be shown.
     * @param callback, callback to be notified when the ad is shown.
     */

    @Override
    public void showAd(final AdConfig config, final AdShowCallback callback) {
        Logger.info("attempting to show ad with ad-network: " + networkInfo.getName());
        // Showing goes through prepareAd, so an uncached slot is fetched, and the gesture data
        // downloaded, before display.
        prepareAd(config, new AdCacheCallback<AdCampaign, String>() {
            @Override
            public void onFailure(String error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(AdCampaign campaign) {
                Logger.info("an ad is available, attempting to display it...");
                AdCampaign offer = (AdCampaign) offers.get(config);
                if (offer == null) {
                    callback.onFailure(ErrorCode.ERROR_NO_CAMPAIGN.getMessage());
                    return;
                }
                // The caller's config is modified. Format, reward and response settings are copied
                // from each key mapped to the same campaign. With several matches the last one in
                // HashMap order wins.
                for (AdConfig adConfig : (Set<AdConfig>) offers.keySet()) {
                    if (offer.equals(offers.get(adConfig))) {
                        config.adFormat = adConfig.adFormat;
                        config.isRewarded = adConfig.isRewarded;
                        config.responseFormat = adConfig.responseFormat;
                    }
                }
                displayAd(offer, config);
            }
        });
    }

    /**
     * Display particular ad
     */
    public final void displayAd(AdCampaign campaign, AdConfig slot) {
        Logger.info("attempting to display ad, offerId: " + campaign.getOfferId());
        try {
            if ("ar".equals(campaign.getAdType())) {
                String filename = campaign.getArFilePath(context, networkInfo.getName());
                ArDisplayCallback arCallback = new ArDisplayCallback(context, slot, campaign, networkInfo);
                // A false return from the AR director is reported as a show failure, the same way
                // an exception is.
                if (!TellalinARDirector.getInstance().showCurrentAd(context, arCallback, filename)) {
                    AdSdk.getInstance().onAdFailedToShow(slot, "error showing ar ad: " + slot.toStringForLog(), getAdNetworkInfo());
                }
            } else {
                Intent intent = new Intent(context, TellalinAdActivity.class);
                intent.putExtra("AD_CAMPAIGN", campaign);
                intent.putExtra("AD_CONFIG", slot);
                intent.putExtra("AD_NETWORK_INFO", networkInfo);
                // NEW_TASK lets startActivity work from a non-Activity context. SINGLE_TOP with
                // CLEAR_TOP brings back an existing instance instead of stacking a new one.
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        } catch (Throwable e) {
            // Throwable is caught so any failure while starting the ad is reported through
            // onAdFailedToShow instead of propagating.
            AdSdk.getInstance().onAdFailedToShow(slot, "error showing ad: " + slot.toStringForLog() + ", message: " + e.getMessage(), getAdNetworkInfo());
            Logger.printStackTrace(e);
        }
    }

    @Override
    public void showAdInContainer(AdConfig slotConfig, AdCacheCallback adCacheCallback) {
        // Only prepares the ad. Displaying it is left to adCacheCallback.
        prepareAd(slotConfig, adCacheCallback);
    }


    @Override
    public void onBackPressed() {

    }

    @Override
    public void notifyCachingTimeout(AdConfig slot) {
        // Dropping the entry also makes a download still in flight finish silently, since
        // OfferDownloadCallback reports only while the slot has an offer.
        Logger.info("caching timeout on ad-network: " + networkInfo.getName() + ", for " + slot.toStringForLog() + "!");
        Logger.info("performing cleanup...");
        // removes active offer if any...
        removeOffer(slot);
    }

    @Override
    public void notifyDataConsentChanged(TellalinAds.ConsentInfo consentInfo) {

    }
}
