package com.tellalin.wrapper.thirdparty.AdMob;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.models.TellalinAdViewConfig;

import java.util.List;

import org.json.JSONObject;

/**
 * One instance acts as both the Adapter and the loaded MediationRewardedAd. Display events go
 * through the callback returned when loading succeeds.
 */
@Keep
public class TellalinRewardedVideoAdapter extends Adapter implements MediationRewardedAd, TellalinAds.TellalinAdDelegate {

    public final String TAG = TellalinRewardedVideoAdapter.class.getSimpleName();

    public MediationAdLoadCallback videoAdListener;
    public MediationRewardedAdCallback rewardedAdCallback;
    public InitializationCompleteCallback initializationCompleteCallback;
    public String screenId = "Default";
    public String rewardCurrency = "";
    public boolean isDebug = true;

    /**
     * This does no setup and never calls the completion callback. The SDK is configured on each
     * load in getAd.
     */
    @Override
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> list) {
        if (isDebug) Log.e(TAG, "Handle Google Bug");
    }

    /**
     * Failures here are reported through initializationCompleteCallback, which the only caller,
     * loadRewardedAd, passes as null, and to the pending load's videoAdListener.
     */
    private void getAd(final Context context, InitializationCompleteCallback initializationCompleteCallback, MediationRewardedAdConfiguration serverParameterConfiguration) {
        try {
            String serverParameter = serverParameterConfiguration.getServerParameters().getString("parameter");

            if (!AdMobWrapper.isSDKInitialized() && !AdMobWrapper.checkParameters(context, serverParameter)) {
                //SDK not initialized and the server parameters are invalid
                if (initializationCompleteCallback != null)
                    initializationCompleteCallback.onInitializationFailed("Invalid request");
                if (videoAdListener != null)
                    videoAdListener.onFailure("Invalid request");
                return;
            }

            // A null or malformed parameter throws here and ends in the catch block.
            JSONObject json = new JSONObject(serverParameter);

            // A missing SCREEN keeps the current screen. A missing DBG means true and a missing
            // SKIP means 10.
            screenId = json.optString("SCREEN", screenId).trim();
            rewardCurrency = json.optString("RWD", "").trim();
            isDebug = json.optBoolean("DBG", true);
            int skipTime = json.optInt("SKIP", 10);
            // This static flag is shared with the other adapters. It is read by setGDPR below.
            AdMobWrapper.isGDPRApplicable = json.optBoolean("GDPR", false);

            // This overwrites any earlier callback, with null when called from loadRewardedAd.
            this.initializationCompleteCallback = initializationCompleteCallback;

            //Configure debug log
            TellalinAds.Debugging.shouldDebug(context, isDebug);

            //Configure for skip time
            TellalinAdViewConfig playerConfig = new TellalinAdViewConfig();
            playerConfig.setDefaultSkipTime(skipTime);
            TellalinAds.setAdPlayerViewConfig(playerConfig);

            //Configure GDPR
            AdMobWrapper.setGDPR(context);

            //Send a request to cache the Ad and receive adCachingResult() delegate call once the Ad is cached from the server
            TellalinAds.cacheAd(screenId, this);
        } catch (Throwable e) {
            if (isDebug) Log.e(TAG, "Failed to load Video", e);

            if (initializationCompleteCallback != null)
                initializationCompleteCallback.onInitializationFailed("Failed to load Video");
            if (videoAdListener != null)
                videoAdListener.onFailure("Failed to load Video");
        }
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        try {
            if (isDebug) Log.i(TAG, "Load video ad from wrapper");

            // This is stored before getAd so adCachingResult can answer the pending load.
            videoAdListener = mediationAdLoadCallback;

            getAd(mediationRewardedAdConfiguration.getContext(), null, mediationRewardedAdConfiguration);
        } catch (Throwable e) {
            if (isDebug) Log.e(TAG, "Failed to load ad", e);

            if (videoAdListener != null)
                videoAdListener.onFailure("Failed to load ad");
        }
    }

    @Override
    public void adCachingResult(final String returnedScreenId, final boolean success, final double eCPM, String error) {
        try {

            // The flag clears once the SDK reports itself initialized, and the result then
            // answers the pending load. While the SDK is still initializing, a cache result counts
            // only as the initialization outcome and the pending load is failed with the error.
            if (AdMobWrapper.isSDKInitializing && AdMobWrapper.isSDKInitialized()) {
                AdMobWrapper.isSDKInitializing = false;
                if (initializationCompleteCallback != null)
                    initializationCompleteCallback.onInitializationSucceeded();
            }
            if (AdMobWrapper.isSDKInitializing) {
                if (initializationCompleteCallback != null)
                    initializationCompleteCallback.onInitializationFailed(error);

                if (videoAdListener != null)
                    videoAdListener.onFailure(error);

                if (isDebug) Log.d(TAG, "TELLALIN SDK was initializing.Ignoring Ad request");
            } else if (success) {
                if (isDebug) Log.i(TAG, "Ad caching completed");
                // Send ad cached callback.
                if (videoAdListener != null) {
                    // onSuccess returns the callback used for display, reward and click events.
                    // Until it is set, those events are dropped. The cast is needed because the
                    // field holds a raw MediationAdLoadCallback.
                    rewardedAdCallback = (MediationRewardedAdCallback) videoAdListener.onSuccess(this);
                }
            } else {
                if (isDebug) Log.i(TAG, "Ad caching failed " + error);

                if (videoAdListener != null) {
                    videoAdListener.onFailure(error);
                }
            }
        } catch (Throwable throwable) {
            // Exceptions are only logged, so the load callback may never hear back.
            if (isDebug) Log.e(TAG, "Failed to load ad", throwable);
        }
    }

    /**
     * adDisplayedResult is the delegate method which gives details about displayed state of the ad from ad server.
     *
     * @param adId      Ad Id
     * @param displayed A boolean weather the ad displayed successfully or not
     * @param error     Error which describes why the ad was not served
     * @return void
     */
    @Override
    public void adDisplayedResult(String adId, final boolean displayed, String error) {
        if (isDebug) Log.i(TAG, displayed ? "Ad displayed" : "Ad failed to show " + error);
        // Send ad shown callback.
        if (rewardedAdCallback != null) {
            // Callbacks are posted to the main looper so they run on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (displayed) {
                        rewardedAdCallback.onAdOpened();
                        rewardedAdCallback.onVideoStart();
                        // The order is opened, then video start, then impression.
                        rewardedAdCallback.reportAdImpression();
                    } else
                        rewardedAdCallback.onAdClosed();
                }
            });
        }
    }

    /**
     * Called when the reward has been granted for the selected ad.
     *
     * @param adId   Ad Id
     * @param amount Amount which has been credited to the user
     * @return void
     */
    @Override
    public void adGratified(final String adId, final double amount) {
        if (isDebug) Log.i(TAG, "Ad gratified");
        // Send user reward callback.
        if (rewardedAdCallback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // Unlike the legacy adapter, this sends a reward for any amount, including 0.
                    // The cast truncates 2.9 to 2.
                    rewardedAdCallback.onUserEarnedReward(new RewardItem() {
                        public int getAmount() {
                            return (int) amount;
                        }

                        public String getType() {
                            return rewardCurrency;
                        }
                    });
                }
            });
        }
    }

    /**
     * adClosed is the delegate that lets you know that an ad has been closed along with a success type.
     *
     * @param adId
     * @param rewarded
     * @return void
     */
    @Override
    public void adClosed(String adId, final boolean rewarded) {
        if (isDebug) {
            Log.i(TAG, rewarded ? "Ad completed" : "Ad skipped");
            Log.i(TAG, "Ad closed");
        }
        // Send ad closed callback.
        if (rewardedAdCallback != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // onVideoComplete fires only for rewarded closes, and always before
                    // onAdClosed.
                    if (rewarded)
                        rewardedAdCallback.onVideoComplete();
                    rewardedAdCallback.onAdClosed();
                }
            });
    }

    /**
     * adClicked is the delegate that lets you know that the viewer has clicked on a particular ad campaign.
     *
     * @param adId Ad ID
     * @return void
     */
    @Override
    public void adClicked(String adId) {
        if (isDebug) Log.i(TAG, " video clicked");
        // Send ad clicked callback.
        if (rewardedAdCallback != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    rewardedAdCallback.reportAdClicked();
                }
            });
    }

    @Override
    public void showAd(Context context) {
        if (isDebug) Log.i(TAG, "Show video from wrapper");

        //Configure GDPR
        AdMobWrapper.setGDPR(context);

        // Present the ad to the user in the foreground
        TellalinAds.showAd(screenId, this, null);
    }

    public VersionInfo getVersionInfo() {
        try {
            String[] temp = TellalinAds.getSDKVersion().split("\\.");
            int major = Integer.parseInt(temp[0]);
            int minor = Integer.parseInt(temp[1]);
            int patch = 0;

            if (temp.length > 3)
                patch = Integer.parseInt(temp[2]) * 100 + Integer.parseInt(temp[3]);

            return new VersionInfo(major, minor, patch);
        } catch (Throwable e) {
            if (isDebug) Log.e(TAG, "VersionInfo failed", e);
            return new VersionInfo(8, 0, 0);
        }
    }

    /**
     * The first three parts are used directly, so "8.1.2" gives 8.1.2 and extra parts are ignored.
     * A parse failure falls back to 8.0.0.
     */
    public VersionInfo getSDKVersionInfo() {
        try {
            String[] temp = TellalinAds.getSDKVersion().split("\\.");
            int major = Integer.parseInt(temp[0]);
            int minor = Integer.parseInt(temp[1]);
            int patch = 0;

            if (temp.length > 2)
                patch = Integer.parseInt(temp[2]);

            return new VersionInfo(major, minor, patch);
        } catch (Throwable e) {
            if (isDebug) Log.e(TAG, "SDKVersionInfo failed", e);
            return new VersionInfo(8, 0, 0);
        }
    }
}
