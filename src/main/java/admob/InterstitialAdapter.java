/*
 * Caches and shows AdMob interstitials for one AdConfig at a time. currentConfig acts as a single
 * slot: cacheAd or showAd claims it with a clone of the config. Calls with any other config fail
 * until the slot is released by a timeout, a show failure, a setup error or the ad closing. Loaded
 * ads live in interstitialAds, keyed by ad unit ID. cacheAd starts a load on the UI thread, and
 * the per-load InterstitialListener stores the ad, reports success once and passes open and close
 * events to the SDK.
 */
package admob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.tellalin.sdk.AdConfig;

import java.util.HashMap;
import java.util.Map;

import callbacks.AdCacheCallback;
import callbacks.AdShowCallback;
import core.AdSdk;
import logging.Logger;
import network.AdNetworkInfo;

public class InterstitialAdapter extends BaseAdapter {


    /**
     * Shared by every load. It is set on timeout, on setup error and after the first success
     * report, and cleared after each cacheAd posts a load, so a listener reports success only
     * while it is false.
     */
    public boolean loadFailed;
    public static final String LOG_TAG = "a.a.a.b";
    public AdCacheCallback callback;
    public Map interstitialAds = new HashMap();
    public AdConfig currentConfig = null;


    public InterstitialAdapter(AdNetworkInfo adNetworkInfo, String testDeviceIds) {
        this.settings = adNetworkInfo;
        this.testDeviceIds = testDeviceIds;
    }

    public void onFetchTimeout() {
        loadFailed = true;
        currentConfig = null;

        Logger.warn(LOG_TAG + " Time Out In Fetching Ad");

    }

    public void showAd(AdConfig adConfig, AdShowCallback adShowCallback) {

        Logger.debug(LOG_TAG + " show Interstitial called !");

        String adUnitId = "";
        try {

            adUnitId = resolveScreenId(adConfig);

            if (TextUtils.isEmpty(adUnitId)) {
                interstitialAds.remove(adUnitId);
                notifyShowFailed("Ad Not Available !", adShowCallback);
                return;
            }

            // A mismatched config fails without releasing the slot, so the config that holds it
            // can still be shown.
            if (currentConfig != null && !adConfig.equals(currentConfig)) {
                adShowCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            if (currentConfig == null) {
                currentConfig = adConfig.clone();
            }

            InterstitialAd interstitial = (InterstitialAd) interstitialAds.get(adUnitId);
            // An absent or unloaded ad is dropped from the map and the slot is released, so the
            // next cacheAd starts fresh.
            if (interstitial != null && interstitial.isLoaded()) {
                interstitial.show();
            } else {
                Logger.debug(LOG_TAG + " No Ad is currently available !");
                interstitialAds.remove(adUnitId);
                notifyShowFailed("Ad Not Available !", adShowCallback);
            }


        } catch (Throwable e) {
            interstitialAds.remove(adUnitId);
            notifyShowFailed("Ad Not Available !", adShowCallback);
        }

    }

    public void cacheAd(AdConfig adConfig, AdCacheCallback adCacheCallback, Context context) {
        Logger.debug(LOG_TAG + " cache Ad called !");
        InterstitialListener interstitialListener = new InterstitialListener(adConfig);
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

            InterstitialAd interstitialAdTemp = (InterstitialAd) interstitialAds.get(resolveScreenId(adConfig));
            // A loaded ad for this unit is reported as cached at once with value 0, and no new
            // request is made.
            if (interstitialAdTemp != null && interstitialAdTemp.isLoaded()) {
                adCacheCallback.onSuccess(0.);
                return;
            }

            callback = adCacheCallback;


            final InterstitialAd interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(adUnitId);
            interstitialListener.setAdUnitId(adUnitId);
            interstitialListener.setAd(interstitialAd);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AdRequest.Builder builder = new AdRequest.Builder();
                    addTestDevices(builder);
                    applyNonPersonalizedAds(builder);

                    interstitialAd.loadAd(builder.build());
                    interstitialAd.setAdListener(interstitialListener);
                }
            });

            // Cleared here so that the listener of this load can report success.
            loadFailed = false;


        } catch (Throwable e) {
            currentConfig = null;
            loadFailed = true;
            Logger.error(LOG_TAG + " Cache Ad failed", e);
            adCacheCallback.onFailure("Ad Caching Failed");

        }
    }

    public final void notifyShowFailed(String msg, AdShowCallback adShowCallback) {
        currentConfig = null;
        adShowCallback.onFailure(msg);
    }

    public boolean isAdAvailable(AdConfig adConfig) {

        try {

            // The config check applies only when an ad unit ID resolves; otherwise the answer
            // rests on the map lookup alone.
            if (!TextUtils.isEmpty(resolveScreenId(adConfig))
                    && currentConfig != null && !adConfig.equals(currentConfig)) {

                Logger.debug(LOG_TAG + " Fetch Ad Failed. Wrong AdConfig.");

                return false;

            }

            InterstitialAd interstitialAdTemp = (InterstitialAd) interstitialAds.get(resolveScreenId(adConfig));
            if (interstitialAdTemp != null && interstitialAdTemp.isLoaded()) {
                Logger.debug(LOG_TAG + " ad is available and ready !");
                return true;
            }

        } catch (Throwable e) {

            Logger.error(LOG_TAG + " Failed to find availability", e);
        }

        return false;
    }

    /**
     * Bound to one config and ad unit ID, so open and close events reach the right map entry and
     * config.
     */
    public class InterstitialListener extends AdListener {

        public AdConfig config;
        public InterstitialAd ad = null;
        public String adUnitId = "";

        public InterstitialListener(AdConfig config) {
            this.config = config;
        }

        public void setAd(InterstitialAd interstitialAd) {
            ad = interstitialAd;
        }

        public void setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public void onAdClosed() {


            Logger.debug(LOG_TAG + " onAdClosed !");
            // Closing drops the shown ad, tells the SDK it closed with a true flag and frees the
            // slot for the next config.
            interstitialAds.remove(adUnitId);
            AdSdk.getInstance().notifyAdClosed(config, settings, true);

            currentConfig = null;
        }

        @Override
        public void onAdLoaded() {
            Logger.debug(LOG_TAG + " onAdLoadSucceeded !");
            // The ad is stored even after a timeout, so a late load can still be found by
            // isAdAvailable and showAd.
            interstitialAds.put(adUnitId, ad);
            if (loadFailed) {
                return;
            }
            // Set before the callback, so later loads stay silent until the next cacheAd clears
            // it.
            loadFailed = true;
            callback.onSuccess(0.);
        }

        @Override
        public void onAdOpened() {
            Logger.debug(LOG_TAG + " onAdOpened !");
            AdSdk.getInstance().getAdEventHandler().onAdShown(config, settings);

        }
    }


}
