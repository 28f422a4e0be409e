/*
 * Serves Tellalin fullscreen ads to MoPub in two steps. loadInterstitial checks the context and
 * server extras, configures the Tellalin SDK and GDPR, and asks Tellalin to cache an ad for
 * screenName; adCachingResult then reports loaded or no fill. showInterstitial later shows the ad
 * for the same screenName field. adDisplayedResult, adClicked and adClosed forward events to the
 * listener. Those callbacks use the listener without a null check, so they depend on a load having
 * stored it first.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.tellalin.TellalinAds;

import java.util.Map;

/**
 * Fullscreen delegates for displaying Tellalin ads as mediation
 * between MoPub and Tellalin.
 */
@Keep
public class TellalinMoPubCustomInterstitial extends CustomEventInterstitial implements TellalinAds.TellalinAdDelegate {
    // variables used in the class
    public final String TAG = "TellalinMoPubWrapperInter";
    /**
     * Stays null until a load passes validation; only then can the callbacks use it.
     */
    public CustomEventInterstitialListener customEventInterstitialListener = null;
    /**
     * Shared by cacheAd in loadInterstitial and showAd in showInterstitial, so both use the same
     * screen.
     */
    public String screenName = "Default";
    public boolean isDebug = true;

    @Override
    public void loadInterstitial(final Context context, final CustomEventInterstitialListener customEventInterstitialListener,
                                 final Map<String, Object> mopubLocalExtras, final Map<String, String> mopubServerExtras) {
        // A null context is rejected before the try block with NETWORK_INVALID_STATE rather than a
        // configuration error.
        if (context == null) {
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
            return;
        }
        try {
            if (MoPubWrapper.isTellalinSDKAvailable()) {
                if (!MoPubWrapper.isTellalinSDKVersionCompatible())
                    Log.e(TAG, "Tellalin MoPub Adapter version mismatch. Adapter may not work properly.");

                // The cast to Activity in setTellalinConfig needs this check.
                if (!(context instanceof Activity)) {
                    Log.e(TAG, " Invalid Activity context, Abort request");
                    customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                    return;
                }

                String appId = "", secKey = "", userId = "", debugString = "";

                if (MoPubWrapper.extrasAreValid(mopubServerExtras)) {// Configure Tellalin SDK with Tellalin app and sec key
                    appId = (mopubServerExtras.get("TELLALIN_APP_ID"));
                    secKey = (mopubServerExtras.get("TELLALIN_SEC_KEY"));
                }

                // Null counts as empty here, so a missing key aborts too.
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty((secKey))) {
                    Log.e(TAG, " Invalid Tellalin app details. Abort request");
                    if (customEventInterstitialListener != null) {
                        customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                    }
                    return;
                }

                appId = appId.trim();
                secKey = secKey.trim();

                if (mopubServerExtras.containsKey("TELLALIN_THIRD_PARTY_USERID"))
                    userId = mopubServerExtras.get("TELLALIN_THIRD_PARTY_USERID");

                if (TextUtils.isEmpty(userId))
                    userId = "12345";//default user id

                userId = userId.trim();

                //retriving debug flag
                if (mopubServerExtras.containsKey("TELLALIN_DEBUG"))
                    debugString = mopubServerExtras.get("TELLALIN_DEBUG");
                if (TextUtils.isEmpty(debugString))
                    debugString = "true";
                debugString = debugString.trim();
                // Absent or empty TELLALIN_DEBUG means debug on; otherwise only "true", ignoring
                // case, does.
                isDebug = debugString.equalsIgnoreCase("true");

                //retriving data for choosing screen id name
                if (mopubServerExtras.containsKey("SCREEN"))
                    screenName = mopubServerExtras.get("SCREEN");

                // If SCREEN is absent, the field keeps its earlier value on this instance. If
                // SCREEN is present but empty, it becomes "Default".
                if (TextUtils.isEmpty(screenName))
                    screenName = "Default";

                if (isDebug) Log.i(TAG, "loadInterstitial ");
                // Stored before cacheAd, since adCachingResult reports through this field.
                this.customEventInterstitialListener = customEventInterstitialListener;

                // Tellalin is configured on every load, using the extras of that request.
                TellalinAds.setTellalinConfig(appId, secKey, ((Activity) context));
                TellalinAds.setThirdPartyUserId(userId);
                TellalinAds.Debugging.shouldDebug(context, isDebug);

                // Setting GDPR
                MoPubWrapper.initGDPR(mopubServerExtras);
                MoPubWrapper.setGDPR();

                // Only caches the ad; showing waits for showInterstitial.
                TellalinAds.cacheAd(screenName, TellalinMoPubCustomInterstitial.this);

            } else {
                if (customEventInterstitialListener != null)
                    customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
        } catch (Throwable th) {
            Log.e(TAG, "Failed to load Ad", th);
            if (customEventInterstitialListener != null)
                customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    public void showInterstitial() {
        try {
            if (isDebug) Log.i(TAG, "showInterstitial ");
            // GDPR settings are applied again right before showing.
            MoPubWrapper.setGDPR();
            // Passes no view, unlike the banner adapter, which passes its banner view.
            TellalinAds.showAd(screenName, this, null);
        } catch (Throwable th) {
            // A failure at show time is reported as UNSPECIFIED, unlike load failures.
            Log.e(TAG, "Failed to load Ad", th);
            if (customEventInterstitialListener != null)
                customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
        }
    }

    @Override
    public void adCachingResult(String screenName, boolean cached, double cpv, String errorString) {
        if (isDebug)
            Log.i(TAG, cached ? "Ad caching completed" : "Ad caching failed " + errorString);
        // Caching success maps to loaded; failure maps to NETWORK_NO_FILL.
        if (cached) {
            customEventInterstitialListener.onInterstitialLoaded();
        } else {
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    // called when ad is clicked
    @Override
    public void adClicked(String screenName) {
        if (isDebug)
            Log.i(TAG, "Ad clicked");
        customEventInterstitialListener.onInterstitialClicked();
    }

    /**
     * @param screenName  screen id of ad dismissed
     * @param adCompleted true when ad is completely played
     * @description called when ad is dismissed from screen
     */
    @Override
    public void adClosed(String screenName, boolean adCompleted) {
        if (isDebug) {
            // adCompleted affects only the log; dismissal is reported either way.
            Log.i(TAG, adCompleted ? "Ad completed" : "Ad skipped");
            Log.i(TAG, "Ad closed");
        }
        customEventInterstitialListener.onInterstitialDismissed();

    }

    @Override
    public void adGratified(String screenName, double cpv) {
        // Gratification is only logged; nothing is sent to the listener.
        if (isDebug)
            Log.i(TAG, "Ad gratified");
    }

    @Override
    public void adDisplayedResult(String screenName, boolean adShown, String errorString) {
        if (isDebug)
            Log.i(TAG, adShown ? "Ad displayed" : "Ad failed to show " + errorString);
        // Only success is forwarded; a failed display is logged but not reported.
        if (adShown) {
            customEventInterstitialListener.onInterstitialShown();
        }
    }

    /**
     * Nothing is released here, so cached state stays with the Tellalin SDK.
     */
    @Override
    public void onInvalidate() {

    }
}
