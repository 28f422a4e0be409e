/*
 * Loads a Tellalin native ad for MoPub: loadNativeAd checks the context and server extras,
 * configures the Tellalin SDK and GDPR, then requests the first screen name. adFailed moves on
 * through screenNames using count, and adReady wraps the ad and hands it to the stored listener.
 * The static TellalinMoPubVideoNativeAd.adMap is the state shared by all instances. A load is
 * refused while it holds entries, and onInvalidate, destroyAd and adClosed empty it. Callbacks use
 * customEventNativeListener, so they rely on loadNativeAd having stored it first.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.mopub.nativeads.CustomEventNative;
import com.mopub.nativeads.NativeErrorCode;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Requests a Tellalin native ad, trying each configured screen name in order. The static
 * TellalinMoPubVideoNativeAd.adMap is shared by all instances: while it holds any entry, no request
 * is made and no ready ad is delivered.
 */
@Keep
public class TellalinMoPubCustomEventNative extends CustomEventNative implements TellalinAds.NativeAdsDelegate {

    public static final String TAG = "TellalinMoPubWrapperNative";
    public CustomEventNativeListener customEventNativeListener = null;
    public boolean isDebug = true;
    /**
     * Replaced by the fixed-size list from splitting SCREEN; count indexes into it.
     */
    public List<String> screenNames = new ArrayList<>();
    /**
     * Index of the screen name currently requested; reset to 0 on each load and advanced only in
     * adFailed.
     */
    public int count = 0;
    /**
     * Set only by onInvalidate and never reset here; once true, adReady delivers nothing from this
     * instance.
     */
    public boolean isInvalidated = false;

    @Override
    public void loadNativeAd(final Context context, final CustomEventNativeListener customEventNativeListener,
                             final Map<String, Object> localExtras, final Map<String, String> serverExtras) {
        Log.d(TAG, "loadNativeAd");
        try {
            if (MoPubWrapper.isTellalinSDKAvailable()) {
                if (!MoPubWrapper.isTellalinSDKVersionCompatible())
                    Log.e(TAG, "Tellalin MoPub Adapter version mismatch. Adapter may not work properly.");

                // The context is cast to Activity for setTellalinConfig, so any other kind is
                // rejected first.
                if (!(context instanceof Activity)) {
                    Log.e(TAG, " Invalid Activity context, Abort request");
                    customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
                    return;
                }

                // Empty defaults make the emptiness check below fail when the extras are invalid.
                String appid = "", secKey = "", userId = "", debugString = "", screenName = "";

                if (MoPubWrapper.extrasAreValid(serverExtras)) { // Configure Tellalin SDK with Tellalin app and sec key
                    appid = (serverExtras.get("TELLALIN_APP_ID"));
                    secKey = (serverExtras.get("TELLALIN_SEC_KEY"));
                }

                // TextUtils.isEmpty treats null as empty, so an absent key also aborts.
                if (TextUtils.isEmpty(appid) || TextUtils.isEmpty((secKey))) {
                    Log.e(TAG, " Invalid Tellalin app details. Abort request");
                    customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
                    return;
                }

                appid = appid.trim();
                secKey = secKey.trim();

                if (serverExtras.containsKey("TELLALIN_THIRD_PARTY_USERID"))
                    userId = serverExtras.get("TELLALIN_THIRD_PARTY_USERID");

                // An absent or empty TELLALIN_THIRD_PARTY_USERID falls back to this fixed id.
                if (TextUtils.isEmpty(userId))
                    userId = "12345";

                userId = userId.trim();

                //retriving debug flag
                if (serverExtras.containsKey("TELLALIN_DEBUG"))
                    debugString = serverExtras.get("TELLALIN_DEBUG");
                if (TextUtils.isEmpty(debugString))
                    debugString = "true";
                debugString = debugString.trim();
                // TELLALIN_DEBUG absent or empty means debug on; "False" gives false.
                isDebug = debugString.equalsIgnoreCase("true");

                // comma separated list of screen names, tried in order
                if (serverExtras.containsKey("SCREEN")) {
                    // The value is split on commas without trimming: "A,B" gives ["A","B"], "A, B"
                    // keeps " B" with its space, and "A," gives ["A"].
                    screenName = serverExtras.get("SCREEN");
                    if (!TextUtils.isEmpty(screenName))
                        screenNames = Arrays.asList(screenName.split(","));
                }

                // Empty when SCREEN is absent or empty and no list was set before, or when it is
                // only commas, since ",".split(",") yields no elements.
                if (screenNames.isEmpty()) {
                    Log.e(TAG, " Invalid Tellalin app details.invalid Screen");
                    customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
                    return;
                }

                if (isDebug)
                    Log.i(TAG, "loadNativeAd ");
                // Stored before any request because every Tellalin callback reports through this
                // field.
                this.customEventNativeListener = customEventNativeListener;
                // Restarts the fallback at the first screen name.
                count = 0;

                TellalinAds.setTellalinConfig(appid, secKey, ((Activity) context));
                TellalinAds.setThirdPartyUserId(userId);
                TellalinAds.Debugging.shouldDebug(context, isDebug);

                // Setting GDPR
                MoPubWrapper.initGDPR(serverExtras);
                MoPubWrapper.setGDPR();

                // Any entry in the shared map blocks the request, even though the SDK has already
                // been configured above.
                if (TellalinMoPubVideoNativeAd.adMap.size() > 0) {
                    if (isDebug) Log.i(TAG, "ad already showing ");
                    customEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_INVALID_STATE);
                    return;
                }
                // The result arrives later through adFailed or adReady.
                TellalinAds.requestNativeAd(screenNames.get(count), TellalinMoPubCustomEventNative.this);

            } else {
                customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
            }
        } catch (Throwable th) {
            Log.e(TAG, "Failed to load Ad", th);
            // Any Throwable above, including a failed cast or lookup, is reported as a
            // configuration error.
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    public void onInvalidate() {
        // The flag makes a late adReady for this instance get dropped. Every non-null entry in the
        // shared map is destroyed, whichever instance loaded it.
        super.onInvalidate();

        isInvalidated = true;

        Hashtable<String, TellalinMoPubVideoNativeAd> adMap = TellalinMoPubVideoNativeAd.adMap;
        Log.d(TAG, "destroy " + adMap.size());

        if (adMap.size() > 0) {
            Collection<TellalinMoPubVideoNativeAd> values = adMap.values();
            for (TellalinMoPubVideoNativeAd nativeAd : values) {
                if (nativeAd != null) {
                    nativeAd.destroy();
                }
            }
            // Clearing after the loop lets the size check in loadNativeAd allow new requests
            // again.
            TellalinMoPubVideoNativeAd.adMap.clear();
        }
    }

    /**
     * Static form of the clean-up in onInvalidate, callable without an instance; it does not set
     * isInvalidated.
     */
    public static void destroyAd() {
        Hashtable<String, TellalinMoPubVideoNativeAd> adMap = TellalinMoPubVideoNativeAd.adMap;
        Log.d(TAG, "destroy force" + adMap.size());
        if (adMap.size() > 0) {
            Collection<TellalinMoPubVideoNativeAd> values = adMap.values();
            for (TellalinMoPubVideoNativeAd nativeAd : values) {
                if (nativeAd != null) {
                    nativeAd.destroy();
                }
            }
            TellalinMoPubVideoNativeAd.adMap.clear();
        }
    }

    // tries the next screen name, if any, before reporting failure
    @Override
    public void adFailed(String screenName, String adFailedReason) {
        Log.d(TAG, adFailedReason);
        // With screenNames ["A","B"]: the first failure (count 0, 1 < 2) requests "B" and sets
        // count to 1. The second (2 < 2 is false) reports EMPTY_AD_RESPONSE. The pre-increment
        // keeps count on the name now requested.
        if ((count + 1) < screenNames.size())
            TellalinAds.requestNativeAd(screenNames.get(++count), TellalinMoPubCustomEventNative.this);
        else
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.EMPTY_AD_RESPONSE);

    }

    @Override
    public void adReady(String screenName, TellalinNativeAd nativeAd) {
        try {
            Hashtable<String, TellalinMoPubVideoNativeAd> adMap = TellalinMoPubVideoNativeAd.adMap;
            Log.d(TAG, "ad loaded check show " + adMap.size());
            // If the map has entries or the instance is invalidated, the ad is dropped with no
            // listener callback.
            if (adMap.size() == 0 && !isInvalidated) {
                Log.d(TAG, "ad loaded");
                TellalinMoPubVideoNativeAd moPubNativeAd = new TellalinMoPubVideoNativeAd();
                moPubNativeAd.setTellalinNativeAd(nativeAd);
                customEventNativeListener.onNativeAdLoaded(moPubNativeAd);
            }
        } catch (Throwable e) {
            // Any Throwable while wrapping or delivering is reported as EMPTY_AD_RESPONSE.
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.EMPTY_AD_RESPONSE);
        }
    }

    // called when ad is closed
    @Override
    public void adClosed(String screenName, boolean isClicked) {
        Hashtable<String, TellalinMoPubVideoNativeAd> adMap = TellalinMoPubVideoNativeAd.adMap;
        Log.d(TAG, "ad closed " + adMap.size());
        if (adMap.size() > 0) {
            // The whole map is cleared, which unblocks the next load. Only the entry keyed by the
            // closed screen name is destroyed here.
            TellalinMoPubVideoNativeAd nativeAd = adMap.get(screenName);
            adMap.clear();
            if (nativeAd != null) {
                nativeAd.destroy();
            }
        }
    }
}
