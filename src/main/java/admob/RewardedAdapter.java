/*
 * Caches and shows AdMob rewarded videos for one AdConfig at a time. currentConfig is claimed by
 * cacheAd or showAd with a clone, and calls with another config fail until a timeout, show
 * failure, setup error, failed load or close releases it. Loaded ads are kept in rewardedAds,
 * keyed by ad unit ID. cacheAd requests a video through the SDK's rewarded instance. The per-load
 * RewardedListener stores the video, reports the cache result once, tracks whether a reward was
 * earned and passes that to the SDK when the video closes.
 */
package admob;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.tellalin.sdk.AdConfig;

import java.util.HashMap;
import java.util.Map;

import callbacks.AdCacheCallback;
import callbacks.AdShowCallback;
import core.AdSdk;
import logging.Logger;
import network.AdNetworkInfo;

public class RewardedAdapter extends BaseAdapter {

    /**
     * Shared by every load. It is set by timeout, setup error, a failed load and the first success
     * report, and cleared after each loadAd so the matching listener can report.
     */
    public boolean loadFailed;
    public static final String LOG_TAG = "a.a.a.d";
    public AdCacheCallback callback;
    public Map rewardedAds = new HashMap();
    /**
     * The config holding the slot, or null when free. Comparison uses equals, so AdConfig equality
     * decides which calls pass.
     */
    public AdConfig currentConfig = null;

    public RewardedAdapter(AdNetworkInfo adNetworkInfo, String testDeviceIds) {
        this.settings = adNetworkInfo;
        this.testDeviceIds = testDeviceIds;
    }

    public void onFetchTimeout() {
        loadFailed = true;
        currentConfig = null;
        Logger.warn(LOG_TAG + " Time Out In Fetching Ad");


    }


    public void showAd(AdConfig adConfig, AdShowCallback adShowCallback) {

        Logger.debug(LOG_TAG + " show Video ad called !");

        String adUnitId = "";
        try {


            adUnitId = resolveScreenId(adConfig);

            if (TextUtils.isEmpty(adUnitId)) {
                rewardedAds.remove(adUnitId);
                notifyShowFailed(adShowCallback);
                return;
            }

            // A different config fails without releasing the slot, which stays with the config
            // that holds it.
            if (currentConfig != null && !adConfig.equals(currentConfig)) {
                adShowCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            if (currentConfig == null) {
                currentConfig = adConfig.clone();
            }

            RewardedVideoAd rewardedVideoAd = (RewardedVideoAd) rewardedAds.get(adUnitId);

            // Only a ready ad is shown; an absent or unloaded one is dropped and the slot released
            // through notifyShowFailed.
            if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
                rewardedVideoAd.show();

            } else {
                Logger.debug(LOG_TAG + " No Ad is currently available !");
                rewardedAds.remove(adUnitId);
                notifyShowFailed(adShowCallback);
            }


        } catch (Throwable e) {
            rewardedAds.remove(adUnitId);
            notifyShowFailed(adShowCallback);
        }
    }

    public void cacheAd(AdConfig adConfig, AdCacheCallback adCacheCallback, Context context) {
        Logger.debug(LOG_TAG + " cache Ad called !");
        RewardedListener rewardedListener = new RewardedListener(adConfig);
        try {

            String adUnitId = resolveScreenId(adConfig);

            if (TextUtils.isEmpty(adUnitId)) {
                adCacheCallback.onFailure("Ad Caching Failed");
                return;
            }

            if (currentConfig != null && !adConfig.equals(currentConfig)) {
                adCacheCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            if (currentConfig == null) {
                currentConfig = adConfig.clone();
            }

            // A ready ad for this unit reports success at once with value 0 and starts no new
            // request.
            RewardedVideoAd rewardedVideoAdTemp = (RewardedVideoAd) rewardedAds.get(resolveScreenId(adConfig));
            if (rewardedVideoAdTemp != null && rewardedVideoAdTemp.isLoaded()) {
                adCacheCallback.onSuccess(0.);
                return;
            }


            callback = adCacheCallback;


            // Request options go into the builder before build, and the unit ID is passed to
            // loadAd rather than set on the ad.
            RewardedVideoAd rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);

            rewardedListener.setAdUnitId(adUnitId);
            rewardedListener.setAd(rewardedVideoAd);


            AdRequest.Builder builder = new AdRequest.Builder();
            addTestDevices(builder);
            applyNonPersonalizedAds(builder);
            rewardedVideoAd.loadAd(adUnitId, builder.build());
            loadFailed = false;


            rewardedVideoAd.setRewardedVideoAdListener(rewardedListener);
        } catch (Throwable e) {
            currentConfig = null;
            loadFailed = true;
            Logger.error(LOG_TAG + " Cache Ad Failed", e);
            adCacheCallback.onFailure("Ad Caching Failed");

        }
    }

    /**
     * A new listener is made for each cacheAd, so the rewarded flag starts false for every load.
     */
    public class RewardedListener implements RewardedVideoAdListener {
        public boolean rewarded = false;
        public final AdConfig config;
        public RewardedVideoAd ad = null;
        public String adUnitId = "";

        public RewardedListener(AdConfig config) {
            this.config = config;
        }

        public void setAd(RewardedVideoAd rewardedVideoAd) {
            ad = rewardedVideoAd;
        }

        public void setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            Logger.debug(LOG_TAG + " onRewardedVideoAdLoaded !");

            // Stored before the loadFailed check, so a video that arrives after a timeout can
            // still be shown later.
            rewardedAds.put(adUnitId, ad);

            if (loadFailed) {
                return;
            }
            // Marks the result as reported, so later load events stay silent until the next
            // cacheAd resets it.
            loadFailed = true;
            callback.onSuccess(0.);
        }

        @Override
        public void onRewardedVideoAdOpened() {
            Logger.debug(LOG_TAG + " onRewardedVideoAdOpened !");
            // Opening and starting both report the ad as shown to the SDK's event handler.
            AdSdk.getInstance().getAdEventHandler().onAdShown(config, settings);
        }

        @Override
        public void onRewardedVideoStarted() {
            Logger.debug(LOG_TAG + " onRewardedVideoStarted !");
            AdSdk.getInstance().getAdEventHandler().onAdShown(config, settings);
        }

        @Override
        public void onRewardedVideoAdClosed() {
            Logger.debug(LOG_TAG + " onRewardedVideoAdClosed !");

            // Closing drops the used video, passes whether onRewarded fired as the close flag and
            // frees the slot.
            rewardedAds.remove(adUnitId);

            if (!rewarded) {
                AdSdk.getInstance().notifyAdClosed(config, settings, false);
            } else {
                AdSdk.getInstance().notifyAdClosed(config, settings, true);
            }

            currentConfig = null;

        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            Logger.debug(LOG_TAG + " RewardedVideoAd Rewarded !");
            // Read only when the video closes; once set, it stays true for this listener.
            rewarded = true;


        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            Logger.debug(LOG_TAG + " onRewardedVideoAdLeftApplication !");
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int i) {
            Logger.debug(LOG_TAG + " onRewardedVideoAdFailedToLoad !");

            // A failed load drops the stored entry. Unless a timeout already came, it also frees
            // the slot and reports the failure to the cache callback.
            rewardedAds.remove(adUnitId);
            if (loadFailed) {
                return;
            }
            loadFailed = true;
            currentConfig = null;
            callback.onFailure("Ad Caching Failed");
        }

        @Override
        public void onRewardedVideoCompleted() {
            Logger.debug(LOG_TAG + " onRewardedVideoCompleted !");
        }
    }

    public final void notifyShowFailed(AdShowCallback adShowCallback) {

        // Each show failure that comes through here frees the slot, so another config can be
        // cached next.
        currentConfig = null;
        adShowCallback.onFailure("Ad Not Available !");
    }


    public boolean isAdAvailable(AdConfig adConfig) {

        try {

            // With an empty ad unit ID the config check is skipped, and the result comes from the
            // map lookup alone.
            if (!TextUtils.isEmpty(resolveScreenId(adConfig))
                    && currentConfig != null && !adConfig.equals(currentConfig)) {

                Logger.debug(LOG_TAG + " Fetch Ad Failed. Wrong AdConfig.");
                return false;

            }

            RewardedVideoAd rewardedVideoAd = (RewardedVideoAd) rewardedAds.get(resolveScreenId(adConfig));
            if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {

                Logger.debug(LOG_TAG + " ad is available and ready !!");
                return true;

            }
        } catch (Throwable e) {

            Logger.error(LOG_TAG + " Failed to find availability", e);
        }

        return false;
    }
}
