/*
 * Loads AdMob banner views for ad configs and places a loaded view into the host's first banner
 * view. cacheAd resolves the ad unit and, if a view is already stored for the config, returns
 * early. Otherwise it builds an AdView with a fitted size and request options and attaches a
 * per-load BannerListener. That listener's onAdLoaded stores the view in adViews, swaps it into
 * the container and reports success, unless loadFailed was set by a timeout or a setup error.
 * destroyAd frees a stored view.
 */
package admob;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.banners.TellalinBannerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import banner.BannerCallback;
import callbacks.AdCacheCallback;
import logging.Logger;
import network.AdNetworkInfo;

public class BannerAdapter extends BaseAdapter {
    /**
     * Shared by every load. It is set by onFetchTimeout and by setup errors, cleared after each
     * loadAd, and checked by each listener before it reports.
     */
    public boolean loadFailed;
    public static final String LOG_TAG = "a.a.a.a";
    public AdCacheCallback callback;
    /**
     * Maps each AdConfig to its loaded AdView, so lookups depend on AdConfig equality. Entries are
     * added in onAdLoaded and removed only by destroyAd.
     */
    public Map adViews = new HashMap();


    public BannerAdapter(AdNetworkInfo adNetworkInfo, String testDeviceIds) {
        this.settings = adNetworkInfo;
        this.testDeviceIds = testDeviceIds;
    }



    public void onFetchTimeout() {
        loadFailed = true;
        Logger.warn(LOG_TAG + " Time Out In Fetching Ad");


    }



    public void cacheAd(AdConfig adConfig, BannerCallback viewContainer, AdCacheCallback adCacheCallback, Context context) {
        Logger.debug(LOG_TAG + " cache Ad called !");
        BannerListener bannerListener = new BannerListener(adConfig, adCacheCallback);
        try {

            String screenIdKey = resolveScreenId(adConfig);

            if (TextUtils.isEmpty(screenIdKey)) {
                adCacheCallback.onFailure("Invalid Ad Unit");
                return;
            }

            // Only the latest cacheAd callback is kept here; each load's listener reports to its
            // own.
            callback = adCacheCallback;
            AdView adViewTemp = (AdView) adViews.get(adConfig);
            // A view already loaded for this config counts as cached, so success is reported at
            // once and no new request is made.
            if (adViewTemp != null) {

                adCacheCallback.onSuccess(null);
                return;
            }

            AdView adView = new AdView(context);

            adView.setAdUnitId(screenIdKey);

            adView.setAdSize(getAdSize(adConfig));

            bannerListener.setAdView(adView);
            bannerListener.setContainer(viewContainer);

            AdRequest.Builder builder = new AdRequest.Builder();

            addTestDevices(builder);
            applyNonPersonalizedAds(builder);

            adView.loadAd(builder.build());
            // Cleared after loadAd so the coming onAdLoaded can report. The listener marks its own
            // load as reported, so success is reported once per load.
            loadFailed = false;
            adView.setAdListener(bannerListener);

        } catch (Throwable e) {
            loadFailed = true;
            Logger.error(LOG_TAG + " Load Banner failed", e);
            adCacheCallback.onFailure(" Ad Caching Failed");
        }
    }


    /**
     * Holds the view, config and callback of one cacheAd call, so a load result goes to the caller
     * that started it.
     */
    public class BannerListener extends AdListener {

        public AdView adView = null;
        public final AdConfig config;
        public final AdCacheCallback cacheCallback;
        public boolean reported = false;
        public BannerCallback container;

        public BannerListener(AdConfig adConfig, AdCacheCallback adCacheCallback) {
            config = adConfig;
            cacheCallback = adCacheCallback;
        }

        public void setAdView(AdView adView) {
            this.adView = adView;
        }

        public void setContainer(BannerCallback container) {
            this.container = container;
        }

        @Override
        public void onAdClosed() {
            Logger.debug(LOG_TAG + " onAdClosed !");
        }

        @Override
        public void onAdLoaded() {
            Logger.debug(LOG_TAG + " onAdLoadSucceeded !");
            // Skips ads that arrive after a timeout or a failed setup, and reloads of an ad already
            // reported.
            if (loadFailed || reported) {
                return;
            }
            if (!adViews.containsKey(config)) {
                adViews.put(config, adView);
            }
            reported = true;
            // The new view replaces only the child at index 0 of the first banner view; any other
            // children stay in place.
            List containers = container.getBannerViews();
            if (containers.size() > 0) {
                TellalinBannerView bannerViewContainer = (TellalinBannerView) containers.get(0);
                if (bannerViewContainer.getChildAt(0) != null) {
                    bannerViewContainer.removeView(bannerViewContainer.getChildAt(0));
                }
                bannerViewContainer.addView(adView);
                cacheCallback.onSuccess(null);
            } else {

                // With no banner view to host it, the loaded view is destroyed and dropped from
                // adViews, and no success is reported.
                destroyAd(config);
            }
        }

        @Override
        public void onAdOpened() {
            Logger.debug(LOG_TAG + " onAdOpened !");
        }
    }

    /**
     * Does nothing when the config resolves to an empty ad unit ID, even if a view is stored for
     * that config.
     */
    public void destroyAd(final AdConfig adConfig) {
        String screenIdKey = resolveScreenId(adConfig);
        if (!TextUtils.isEmpty(screenIdKey)) {
            AdView adView = (AdView)adViews.get(adConfig);
            if (adView != null) {
                adView.destroy();
                adViews.remove(adConfig);
            }
        }
    }

    // first standard size that fits the configured space, else a smart banner
    public final AdSize getAdSize(AdConfig adConfig) {
        // Order matters. For sWidth 300 and sHeight 250, the leaderboard, large, full and standard
        // banners are all too wide, so MEDIUM_RECTANGLE (300x250) is picked. A 728x600 space picks
        // LEADERBOARD, not a larger size.
        AdSize[] adSizes = {AdSize.LEADERBOARD, AdSize.LARGE_BANNER, AdSize.FULL_BANNER, AdSize.BANNER, AdSize.MEDIUM_RECTANGLE, AdSize.WIDE_SKYSCRAPER};

        AdSize adSize = AdSize.SMART_BANNER;
        for (AdSize adSizeIn : adSizes) {
            int height = adConfig.sHeight;
            int width = adConfig.sWidth;

            if (height >= adSizeIn.getHeight() && width >= adSizeIn.getWidth()) {
                adSize = adSizeIn;
                break;
            }
        }

        return adSize;
    }
}
