package com.tellalin.wrapper.thirdparty.AdMob;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.models.TellalinAdViewConfig;

import org.json.JSONObject;

@Keep
public class TellalinCustomRewardedVideoLegacy implements MediationRewardedVideoAdAdapter, TellalinAds.TellalinAdDelegate {

    public final String TAG = TellalinCustomRewardedVideoLegacy.class.getSimpleName();

    public MediationRewardedVideoAdListener videoAdListener;
    public String screenId = "Default";
    public String rewardCurrency = "";
    /**
     * Defaults to true, so logging happens before initialize reads the DBG flag. After that, DBG
     * decides.
     */
    public boolean isDebug = true;
    public Context context;
    public boolean isInitialized = false;

    /**
     * adCachingResult is the delegate method which gives details about cached state of the ad from ad server.
     *
     * @param adId    Ad Id
     * @param success A boolean weather the ad caching was successful or not
     * @param eCPM    eCPM for the given ad
     * @param error   Error which describes why the ad was not cached
     * @return void
     */
    @Override
    public void adCachingResult(final String adId, final boolean success, final double eCPM, String error) {
        if (isDebug) Log.i(TAG, success ? "Ad caching completed" : "Ad caching failed " + error);
        // Send ad cached callback.
        if (videoAdListener != null) {
            // Every listener call is posted to the main looper, so the listener runs on the main
            // thread whatever thread the delegate fires on.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // Every caching failure is reported as no fill, whatever the error text says.
                    if (success)
                        videoAdListener.onAdLoaded(TellalinCustomRewardedVideoLegacy.this);
                    else
                        videoAdListener.onAdFailedToLoad(
                                TellalinCustomRewardedVideoLegacy.this, AdRequest.ERROR_CODE_NO_FILL);
                }
            });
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
    public void adDisplayedResult(final String adId, final boolean displayed, String error) {
        if (isDebug) Log.i(TAG, displayed ? "Ad displayed" : "Ad failed to show " + error);
        // Send ad shown callback.
        if (videoAdListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (displayed) {
                        videoAdListener.onAdOpened(TellalinCustomRewardedVideoLegacy.this);
                        videoAdListener.onVideoStarted(TellalinCustomRewardedVideoLegacy.this);
                    } else
                        videoAdListener.onAdClosed(TellalinCustomRewardedVideoLegacy.this);
                }
            });
        }
    }

    /**
     * Called when the reward has been granted for the selected ad.
     * The reward is only passed on if the amount is greater than 0.
     *
     * @param adId   Ad Id
     * @param amount Amount which has been credited to the user
     * @return void
     */
    @Override
    public void adGratified(final String adId, final double amount) {
        if (isDebug) Log.i(TAG, "Ad gratified");
        // Send user reward callback.
        if (videoAdListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // Amounts of 0 or less send no reward. The cast truncates, so 2.9 becomes 2.
                    if (amount > 0)
                        videoAdListener.onRewarded(TellalinCustomRewardedVideoLegacy.this, new RewardItem() {
                            public int getAmount() {
                                return (int) amount;
                            }

                            public String getType() {
                                // This is the RWD value from the server parameter, or empty if RWD
                                // was absent.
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
     * @param success
     * @return void
     */
    @Override
    public void adClosed(String adId, boolean success) {
        if (isDebug) {
            Log.i(TAG, success ? "Ad completed" : "Ad skipped");
            Log.i(TAG, "Ad closed");
        }
        // Send ad closed callback.
        if (videoAdListener != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    videoAdListener.onAdClosed(TellalinCustomRewardedVideoLegacy.this);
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
        if (isDebug) Log.i(TAG, "Ad clicked");
        // Send ad clicked callback.
        if (videoAdListener != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    videoAdListener.onAdClicked(TellalinCustomRewardedVideoLegacy.this);
                }
            });
    }


    @Override
    public void initialize(Context context, MediationAdRequest request, final String parameter, final MediationRewardedVideoAdListener listener, final Bundle mediationExtras, Bundle networkExtras) {

        try {
            if (isDebug) Log.d(TAG, "Initialize wrapper");

            // Without mediation extras there is no server parameter, so the request counts as
            // invalid and the adapter stays uninitialized.
            if (mediationExtras == null) {
                if (isDebug) Log.i(TAG, "bundle is null");
                if (listener != null)
                    listener.onInitializationFailed(this, AdRequest.ERROR_CODE_INVALID_REQUEST);
                isInitialized = false;
                return;
            }

            String serverParameter = mediationExtras.getString("parameter");

            // Parameters are only checked while the SDK is uninitialized. Once it is initialized,
            // a bad string is caught when the JSON is parsed.
            if (!AdMobWrapper.isSDKInitialized() && !AdMobWrapper.checkParameters(context, serverParameter)) {
                //SDK not initialized and the server parameters are invalid
                if (listener != null)
                    listener.onInitializationFailed(this, AdRequest.ERROR_CODE_INVALID_REQUEST);
                return;
            }

            JSONObject json = new JSONObject(serverParameter);

            // A missing SCREEN keeps the current screen, "Default" at first.
            screenId = json.optString("SCREEN", screenId).trim();
            rewardCurrency = json.optString("RWD", "").trim();
            // A missing DBG means true and a missing SKIP means 10.
            isDebug = json.optBoolean("DBG", true);
            int skipTime = json.optInt("SKIP", 10);
            // This flag is static on AdMobWrapper and shared by every adapter. It must be set
            // before setGDPR runs below.
            AdMobWrapper.isGDPRApplicable = json.optBoolean("GDPR", false);

            // The listener is stored only after parsing succeeds. Before this, caching callbacks
            // have no one to notify.
            videoAdListener = listener;

            //Configure debug log
            TellalinAds.Debugging.shouldDebug(context, isDebug);

            //Configure for skip time
            TellalinAdViewConfig playerConfig = new TellalinAdViewConfig();
            playerConfig.setDefaultSkipTime(skipTime);
            TellalinAds.setAdPlayerViewConfig(playerConfig);

            // loadAd and showVideo pass this context to setGDPR. It stays null until initialize
            // gets this far.
            this.context = context;
            // This is set before caching starts, so a later caching failure leaves it true. The
            // cache outcome arrives through adCachingResult.
            isInitialized = true;

            //Configure GDPR
            AdMobWrapper.setGDPR(context);

            //Send a request to cache the Ad and receive adCachingResult() delegate call once the Ad is cached from the server
            TellalinAds.cacheAd(screenId, this);

            if (listener != null)
                listener.onInitializationSucceeded(this);

        } catch (Throwable e) {
            // Any throwable, including one from cacheAd, is reported as an initialization failure,
            // even if isInitialized is already true.
            Log.e(TAG, "Failed to load ad", e);

            if (listener != null)
                listener.onInitializationFailed(this, AdRequest.ERROR_CODE_INVALID_REQUEST);
        }
    }

    @Override
    public void loadAd(MediationAdRequest mediationAdRequest, Bundle serverParameters, Bundle networkExtras) {

        try {
            if (isDebug) Log.i(TAG, "Load ad from wrapper");

            //Configure GDPR
            AdMobWrapper.setGDPR(context);

            //Send a request to cache the Ad and receive adCachingResult() delegate call once the Ad is cached from the server
            TellalinAds.cacheAd(screenId, this);

        } catch (Throwable e) {
            Log.e(TAG, "Failed to load ad", e);

            if (videoAdListener != null)
                videoAdListener.onAdFailedToLoad(TellalinCustomRewardedVideoLegacy.this, AdRequest.ERROR_CODE_INVALID_REQUEST);
        }
    }

    @Override
    public void showVideo() {
        // Nothing here is caught, so exceptions from setGDPR or showAd reach the caller.
        if (isDebug) Log.i(TAG, "Show video from wrapper");
        //Configure GDPR
        AdMobWrapper.setGDPR(context);

        // Present the ad to the user in the foreground
        TellalinAds.showAd(screenId, this, null);
    }

    @Override
    public boolean isInitialized() {
        return isInitialized;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
