/*
 * Adapts an AdMob-backed ad source to the AdNetwork interface. initNetwork checks three things:
 * that it got an Activity context, that the Google ads class is on the classpath, and that the
 * extras are not null. It then reads an optional reward amount and builds a rewarded, an
 * interstitial and a banner adapter that share the same network info and test device id. Later
 * calls route by the AdConfig's format: VIDEO goes to the rewarded adapter, banner loads go to the
 * banner adapter, and cache, show and availability calls for other formats go to the interstitial
 * adapter. Cache, load and show work is posted to the UI thread of the stored Activity, so
 * initNetwork must succeed before these are used.
 */
package com.tellalin.AdMob;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;

import admob.BannerAdapter;
import admob.InterstitialAdapter;
import admob.RewardedAdapter;

import app.net.SdkUtils;

import banner.BannerCallback;

import callbacks.AdCacheCallback;
import callbacks.AdShowCallback;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;

import java.util.Map;

import logging.Logger;

import network.AdNetworkInfo;

@Keep
public class TellalinIntAdMobNetwork implements AdNetwork {
    /**
     * Reward value returned by getAdVC for rewarded configs; it stays 0 unless the "amount" extra
     * parses.
     */
    public double amount = 0;
    /**
     * Key in the network extras whose value is passed to each adapter as the test device id; a
     * missing key gives null.
     */
    public static final String TEST_DEVICE_ID="TestDeviceId";
    public boolean isInitialized = false;
    public Context context = null;
    public RewardedAdapter adMobVideoAdManager;
    public InterstitialAdapter adMobInterstitialManager;
    public BannerAdapter adMobBannerManager;
    public AdNetworkInfo adNetworkInfo;
    public static final String TAG = TellalinIntAdMobNetwork.class.getName();

    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetWorkInfo) {
        Logger.debug(TAG + " Init network called !");
        // The lock is on the class, so concurrent initNetwork calls on any instance run one at a
        // time, while the isInitialized guard is per instance.
        synchronized (TellalinIntAdMobNetwork.class) {
            if (isInitialized) {
                Logger.debug(TAG + " Network already initialized !");
                return;
            }
            // An Activity is required because later calls cast context to Activity to reach
            // runOnUiThread. A failed check leaves isInitialized false, so a later call may try
            // again.
            if (!(context instanceof Activity)) {
                Logger.debug(TAG + " Activity context needed !");
                return;
            }
            // If the ads class can't be loaded, nothing is stored and only the log below records
            // it.
            if (sdkEnabled()) {
                // context is stored before the extras are checked, so a failure there still leaves
                // it set while isInitialized stays false.
                this.context = context;
                if (!extrasAreValid(adNetWorkInfo)) {
                    Logger.debug(TAG + " Init Configurations Error or SDK Error !");
                    return;
                }
                adNetworkInfo = adNetWorkInfo;
                Map<?, ?> extras = adNetWorkInfo.getExtras();
                String testDeviceId = (String) extras.get(TEST_DEVICE_ID);
                Logger.debug(TAG + " init network initialized !");
                // Example: an extra "amount" of " 2.5 " is trimmed and parsed to 2.5. A value that
                // is not a String, or that does not parse, is caught and logged, and amount keeps
                // its earlier value.
                if (extras.containsKey("amount")) {
                    try {
                        String amountValue = (String) extras.get("amount");
                        if (SdkUtils.isValidString(amountValue)) {
                            amount = Float.parseFloat(amountValue.trim());
                        }
                    } catch (Throwable e) {
                        Logger.error(TAG + " Could not parse amount", e);
                    }
                }
                // The adapters are created only here, and isInitialized is set only after all
                // three exist; before that they are null, and the methods wrapped in try turn the
                // resulting exception into false or onFailed.
                adMobVideoAdManager = new RewardedAdapter(adNetWorkInfo,testDeviceId);
                adMobInterstitialManager = new InterstitialAdapter(adNetWorkInfo,testDeviceId);
                adMobBannerManager = new BannerAdapter(adNetWorkInfo,testDeviceId);
                isInitialized = true;
                return;
            }
            Logger.debug(TAG + " Init Configurations Error !");
        }
    }

    private boolean extrasAreValid(AdNetworkInfo adNetWorkInfo) {
        return !(null == adNetWorkInfo || null == adNetWorkInfo.getExtras());
    }

    @Override
    public boolean isInitialised() {
        return isInitialized;
    }

    /**
     * Probes for the Google Mobile Ads interstitial class by name; any loading failure, not only a
     * missing class, counts as the SDK being absent.
     */
    private boolean sdkEnabled() {
        boolean sdkEnabled = true;
        try {
            Class.forName("com.google.android.gms.ads.InterstitialAd");
        } catch (Throwable t) {
            Logger.warn(TAG + " SDK not found");
            sdkEnabled = false;
        }
        return sdkEnabled;
    }

    @Override
    public boolean isAdCached(final AdConfig adConfig) {
        // Any non-VIDEO format, banner included, is checked against the interstitial adapter. Any
        // throwable, such as a null adapter before initialization, gives false.
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                return adMobVideoAdManager.isAdCached(adConfig);
            }
            return adMobInterstitialManager.isAdCached(adConfig);
        } catch (Throwable t) {
            Logger.error(TAG + " Failed to find availability", t);
        }
        return false;
    }

    @Override
    public void cacheAd(final AdConfig adConfig, final AdCacheCallback adCacheCallback) {
        // The catch covers only the cast and the posting; an exception thrown inside run happens
        // later on the UI thread and does not reach onFailed here.
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AdFormat.VIDEO == adConfig.adFormat) {
                        adMobVideoAdManager.cacheAd(adConfig, adCacheCallback, context);
                    } else {
                        adMobInterstitialManager.cacheAd(adConfig, adCacheCallback, context);
                    }
                }
            });
        } catch (Throwable t) {
            adCacheCallback.onFailed("Failed to cache ad");
        }
    }

    @Override
    public void loadBannerAd(final AdConfig adConfig, final BannerCallback bannerCallback, final AdCacheCallback adCacheCallback) {
        // Banner loads always go to the banner adapter, whatever the format, with the same
        // UI-thread posting and failure handling as cacheAd.
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adMobBannerManager.loadBannerAd(adConfig, bannerCallback, adCacheCallback, context);
                }
            });
        } catch (Throwable t) {
            adCacheCallback.onFailed(" load banner Failed");
        }
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isInventoryExpired) {
        // Every campaign is accepted, whatever the inventory expiry flag says.
        return true;
    }

    @Override
    public void showAd(final AdConfig adConfig, final AdShowCallback adShowCallback) {
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AdFormat.VIDEO == adConfig.adFormat) {
                        adMobVideoAdManager.showAd(adConfig, adShowCallback);
                    } else {
                        adMobInterstitialManager.showAd(adConfig, adShowCallback);
                    }
                }
            });
        } catch (Throwable t) {
            adShowCallback.onFailed("Failed to show ad");
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void adClosed(AdConfig adConfig) {
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        adMobBannerManager.destroyBannerAd(adConfig);
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Formats are matched exactly, so any format other than these three is ignored.
        if (AdFormat.VIDEO == adConfig.adFormat) {
            adMobVideoAdManager.notifyCachingTimeout();
        } else if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            adMobInterstitialManager.notifyCachingTimeout();
        } else if (AdFormat.BANNER == adConfig.adFormat) {
            adMobBannerManager.notifyCachingTimeout();
        }
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Example: a rewarded INTERSTITIAL config gives false, a rewarded VIDEO config gives true,
        // and BRANDING always gives false.
        if (AdFormat.BRANDING == adConfig.adFormat) {
            return false;
        }
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            return !adConfig.isRewarded;
        }
        return true;
    }

    @Override
    public void notifyDataConsentChanged(TellalinAds.ConsentInfo consentInfo) {
    }

    @Override
    public void showAdInContainer(AdConfig bridgeAdConfig, AdCacheCallback adShowCallback) {
    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // Example: with amount 2.5, a rewarded config gets 2.5 and a non-rewarded one gets 0.
        return adConfig.isRewarded ? amount : 0;
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }
}
