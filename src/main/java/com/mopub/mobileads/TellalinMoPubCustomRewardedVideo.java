/*
 * Adapts Tellalin rewarded video ads to MoPub's rewarded-video custom event. checkAndInitializeSdk
 * reads credentials, user id, debug flag, reward name and skip time from the server extras, pushes
 * them into the static TellalinAds configuration and creates the listener. loadWithSdkInitialized
 * then caches an ad under a screen name, and showVideo displays the ad for that same name. The
 * inner TellalinAdListener receives the SDK's results and forwards them to
 * MoPubRewardedVideoManager, keyed on this class and the thirdPartyUserid field. The listener also
 * keeps isVideoAvailable up to date for hasVideoAvailable.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.models.TellalinAdViewConfig;

import java.util.Map;

/**
 * TellalinMoPubCustomRewardedVideo which is a wrapper class to connect MoPub with TellalinAds
 */

@Keep
public class TellalinMoPubCustomRewardedVideo extends CustomEventRewardedVideo implements LifecycleListener {

    /**
     * Log tag shared by every log call in the class, including the inner listener's.
     */
    public static final String TAG = "TellalinMoPubWrapperVideo";
    /**
     * Set true only by a successful caching result; a failed cache, a failed display, a
     * gratification or a close sets it back to false.
     */
    public boolean isVideoAvailable;
    /**
     * Screen key passed to both cacheAd and showAd, so showVideo displays whatever the last load
     * cached under this name.
     */
    public String screenName = "Default";
    /**
     * Created only in checkAndInitializeSdk, so initialization must run before load or show hand
     * it to TellalinAds.
     */
    public TellalinAdListener tellalinListener;
    /**
     * Returned as the ad network id and passed in every MoPub callback; initialization parses a
     * separate local user id for TellalinAds and does not write this field.
     */
    public String thirdPartyUserid = "12345";
    /**
     * Currency name for the MoPub reward; it stays empty when the extras never supply
     * TELLALIN_REWARD_NAME.
     */
    public String rewardCurrency = "";
    /**
     * Gates the info and debug logging; error logs are written regardless of this flag.
     */
    public boolean isDebug = true;
    /**
     * Default skip time, kept whenever TELLALIN_SKIP_TIME cannot be parsed.
     */
    public int skipTime = 10;

    public TellalinMoPubCustomRewardedVideo() {
        //No arg Constructor
    }

    // check if sdk is initialized
    @Override
    public boolean checkAndInitializeSdk(Activity activity, Map<String, Object> launchParameters, Map<String, String> serverExtras
    ) throws Exception {
        // Class-level lock, so concurrent initializations from any instance never interleave their
        // writes to the static TellalinAds configuration.
        synchronized (TellalinMoPubCustomRewardedVideo.class) {
            try {
                // Without the Tellalin SDK the load is failed with a configuration error and
                // initialization stops.
                if (!MoPubWrapper.isTellalinSDKAvailable()) {
                    MoPubRewardedVideoManager.onRewardedVideoLoadFailure(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid,
                            MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                    return false;
                }
                // A version mismatch is only logged; initialization carries on.
                if (!MoPubWrapper.isTellalinSDKVersionCompatible()) {
                    Log.e(TAG, "Tellalin MoPub Adapter version mismatch. Adapter may not work properly.");
                }
                String appId = "";
                String secretKey = "";
                // When the extras are not valid, both values stay empty and the next check aborts
                // the request.
                if (MoPubWrapper.extrasAreValid(serverExtras)) {
                    appId = serverExtras.get("TELLALIN_APP_ID");
                    secretKey = serverExtras.get("TELLALIN_SEC_KEY");
                }
                // Both the app id and the secret key are required; if either is null or empty,
                // MoPub gets a configuration error.
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(secretKey)) {
                    Log.e(TAG, " Invalid Tellalin app details. Abort request");
                    MoPubRewardedVideoManager.onRewardedVideoLoadFailure(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid,
                            MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                    return false;
                }
                appId = appId.trim();
                secretKey = secretKey.trim();
                String thirdPartyUserId = "";
                if (serverExtras.containsKey("TELLALIN_THIRD_PARTY_USERID")) {
                    thirdPartyUserId = serverExtras.get("TELLALIN_THIRD_PARTY_USERID");
                }
                // A missing or empty user id falls back to the default before trimming.
                if (TextUtils.isEmpty(thirdPartyUserId)) thirdPartyUserId = "12345";
                thirdPartyUserId = thirdPartyUserId.trim();
                String debug = "";
                if (serverExtras.containsKey("TELLALIN_DEBUG")) {
                    debug = serverExtras.get("TELLALIN_DEBUG");
                }
                if (TextUtils.isEmpty(debug)) debug = "true";
                debug = debug.trim();
                // Only "true" in any letter case turns debugging on. For example, " TRUE " trims
                // to "TRUE" and enables it, while "1" disables it.
                isDebug = debug.equalsIgnoreCase("true");
                if (serverExtras.containsKey("TELLALIN_REWARD_NAME")) {
                    rewardCurrency = serverExtras.get("TELLALIN_REWARD_NAME");
                }
                // Trimmed only when non-empty; if the extra is absent, the previous value is kept.
                if (!TextUtils.isEmpty(rewardCurrency)) {
                    rewardCurrency = rewardCurrency.trim();
                }
                if (isDebug) Log.i(TAG, "checkAndInitializeSdk ");
                String skipTimeStr = "";
                if (serverExtras.containsKey("TELLALIN_SKIP_TIME")) {
                    skipTimeStr = serverExtras.get("TELLALIN_SKIP_TIME");
                }
                if (TextUtils.isEmpty(skipTimeStr)) skipTimeStr = "10";
                skipTimeStr = skipTimeStr.trim();
                // For example, "15" gives 15. "abc" throws NumberFormatException, which is caught
                // and logged, and skipTime keeps its previous value (10 at first).
                try {
                    skipTime = Integer.parseInt(skipTimeStr);
                } catch (Throwable t) {
                    Log.e(TAG, " invalid skip time " + skipTimeStr);
                }
                // The static SDK state is set in order: credentials with the activity, the user
                // id, the debug mode, then a player config carrying the skip time.
                TellalinAds.setTellalinConfig(appId, secretKey, activity);
                TellalinAds.setThirdPartyUserId(thirdPartyUserId);
                TellalinAds.Debugging.shouldDebug(activity, isDebug);
                TellalinAdViewConfig config = new TellalinAdViewConfig();
                config.setDefaultSkipTime(skipTime);
                TellalinAds.setAdPlayerViewConfig(config);
                // Each initialization replaces any earlier listener with a fresh one.
                tellalinListener = new TellalinAdListener();
                // Applies consent from the extras; load and show re-apply it through setGDPR
                // before calling the SDK.
                MoPubWrapper.initGDPR(serverExtras);
                return true;
            } catch (Throwable e) {
                Log.e(TAG, "Failed to load ad", e);
                MoPubRewardedVideoManager.onRewardedVideoLoadFailure(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid,
                        MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                return false;
            }
        }
    }

    @Override
    public String getAdNetworkId() {
        if (isDebug) Log.d(TAG, "get AdNetwork Id");
        // Returns the field, not the user id parsed from the extras.
        return thirdPartyUserid;
    }

    @Override
    public LifecycleListener getLifecycleListener() {
        // The activity callbacks are routed back to this object, and all of its lifecycle methods
        // are empty.
        return this;
    }

    @Override
    public boolean hasVideoAvailable() {
        if (isDebug) Log.i(TAG, "Checking video availability ");
        return isVideoAvailable;
    }

    //Load video if sdk is initialized
    @Override
    public void loadWithSdkInitialized(final Activity activity, Map<String, Object> localExtras, Map<String, String> serverExtras
    ) throws Exception {
        try {
            if (isDebug) Log.i(TAG, "loadWithSdkInitialized ");
            // If SCREEN is absent, the previous screenName is kept; if it is present but empty,
            // the name resets to "Default".
            if (serverExtras.containsKey("SCREEN")) {
                screenName = serverExtras.get("SCREEN");
            }
            if (TextUtils.isEmpty(screenName)) screenName = "Default";
            MoPubWrapper.setGDPR();
            // The result arrives later through adCachingResult, which reports load success or
            // NETWORK_NO_FILL.
            TellalinAds.cacheAd(screenName, tellalinListener);
        } catch (Throwable e) {
            // A synchronous failure while loading is reported to MoPub as UNSPECIFIED.
            Log.e(TAG, "Failed to load Ad", e);
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid, MoPubErrorCode.UNSPECIFIED);
        }
    }

    //Show video Ad
    @Override
    public void showVideo() {
        try {
            if (isDebug) Log.i(TAG, "showVideo");
            MoPubWrapper.setGDPR();
            // Results come back through tellalinListener, as adDisplayedResult followed by
            // adGratified and adClosed.
            TellalinAds.showAd(screenName, tellalinListener, null);
        } catch (Throwable e) {
            Log.e(TAG, "Failed to load Ad", e);
            // A failure to show is reported as a playback error.
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid, MoPubErrorCode.UNSPECIFIED);
        }
    }

    // called when the rewarded video is invalidated
    @Override
    public void onInvalidate() {
        // Only logs; no TellalinAds or listener state is released here.
        if (isDebug) Log.d(TAG, "Rewarded video destroyed");
    }

    /**
     * Forwards Tellalin ad events to MoPub
     */

    public class TellalinAdListener implements TellalinAds.TellalinAdDelegate {

        @Override
        public void adCachingResult(String screenId, boolean isSuccess, double earnings, String error) {
            // The earnings value is ignored here. Success reports a load, and failure reports
            // NETWORK_NO_FILL.
            if (isDebug) Log.i(TAG, isSuccess ? "Ad caching completed" : "Ad caching failed " + error);
            if (isSuccess) {
                isVideoAvailable = true;
                MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid);
            } else {
                isVideoAvailable = false;
                MoPubRewardedVideoManager.onRewardedVideoLoadFailure(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid, MoPubErrorCode.NETWORK_NO_FILL);
            }
        }

        @Override
        public void adClicked(String screenId) {
            if (isDebug) Log.i(TAG, "Ad clicked");
            MoPubRewardedVideoManager.onRewardedVideoClicked(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid);
        }

        @Override
        public void adClosed(String screenId, boolean isCompleted) {
            if (isDebug) {
                Log.i(TAG, isCompleted ? "Ad completed" : "Ad skipped");
                Log.i(TAG, "Ad closed");
            }
            // The ad is treated as used up whether it was completed or skipped, and MoPub is told
            // it closed in both cases.
            isVideoAvailable = false;
            MoPubRewardedVideoManager.onRewardedVideoClosed(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid);
        }

        @Override
        public void adDisplayedResult(String screenId, boolean isSuccess, String error) {
            if (isDebug) Log.i(TAG, isSuccess ? "Ad displayed" : "Ad failed to show " + error);
            // A failed display only clears availability; no MoPub callback is made for it.
            if (isSuccess) {
                MoPubRewardedVideoManager.onRewardedVideoStarted(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid);
            } else {
                isVideoAvailable = false;
            }
        }

        @Override
        public void adGratified(String screenId, double earnings) {
            if (isDebug) Log.i(TAG, "Ad gratified");
            // Availability is cleared before the earnings check, so a zero-earning gratification
            // still uses up the ad.
            isVideoAvailable = false;
            // The reward is granted only for positive earnings, and the cast truncates. For
            // example, 2.9 yields a reward of 2, and 0.5 passes the check but yields 0.
            if (earnings > 0) {
                MoPubReward moPubReward = MoPubReward.success(rewardCurrency, (int) (earnings));
                MoPubRewardedVideoManager.onRewardedVideoCompleted(TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid, moPubReward);
            }
        }
    }

    @Override
    public void onCreate(Activity activity) {
        // nothing to do
    }

    @Override
    public void onStart(Activity activity) {
        // nothing to do
    }

    @Override
    public void onPause(Activity activity) {
        // nothing to do
    }

    @Override
    public void onResume(Activity activity) {
        // nothing to do
    }

    @Override
    public void onStop(Activity activity) {
        // nothing to do
    }

    @Override
    public void onDestroy(Activity activity) {
        // nothing to do
    }

    @Override
    public void onBackPressed(Activity activity) {
        // nothing to do
    }

    @Override
    public void onRestart(Activity activity) {
        // nothing to do
    }
}
