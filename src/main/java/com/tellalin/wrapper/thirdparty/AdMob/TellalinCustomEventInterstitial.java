/*
 * Adapts TellalinAds interstitials to AdMob's CustomEventInterstitial in two phases. In the first,
 * requestInterstitialAd validates and parses the server JSON, applies GDPR consent and calls
 * TellalinAds.cacheAd; its adCachingResult callback tells AdMob whether the ad loaded. In the
 * second, showInterstitial calls TellalinAds.showAd without a view, and the display, click and
 * close callbacks are forwarded to the stored listener on the main thread. screenId, context and
 * the listener are saved during the request because showInterstitial and the callbacks rely on
 * them, so a request must come before a show.
 */
package com.tellalin.wrapper.thirdparty.AdMob;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.tellalin.TellalinAds;

import org.json.JSONObject;

@Keep
public class TellalinCustomEventInterstitial implements CustomEventInterstitial, TellalinAds.TellalinAdDelegate {

    public final String TAG = TellalinCustomEventInterstitial.class.getSimpleName();
    /**
     * Fallback for "SCREEN"; the parse uses the current value as its default, so a later request
     * without the key keeps the previous screen.
     */
    public String screenId = "Default";
    public boolean isDebug = true;
    /**
     * Kept from the request so that showInterstitial can reapply GDPR consent with the same
     * context.
     */
    public Context context;
    public CustomEventInterstitialListener interstitialListener = null;

    @Override
    public void requestInterstitialAd(Context context, final CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle bundle) {
        try {
            // Same gate as the banner: parameters are checked, and the SDK configured, only while
            // AdSdk has no items.
            if (!AdMobWrapper.isSDKInitialized() && !AdMobWrapper.checkParameters(context, serverParameter)) {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
                return;
            }

            if (isDebug) {
                Log.i(TAG, "Request Interstitial from wrapper");
            }
            JSONObject jsonObject;
            try {
                if (!TextUtils.isEmpty(serverParameter)) {
                    jsonObject = new JSONObject(serverParameter);
                    screenId = jsonObject.optString("SCREEN", screenId).trim();
                    isDebug = jsonObject.optBoolean("DBG", true);
                    // Set into the shared static just before setGDPR reads it below.
                    AdMobWrapper.isGDPRApplicable = jsonObject.optBoolean("GDPR", false);
                }
            } catch (Throwable e) {
                if (isDebug) {
                    Log.e(TAG, " Failed to parse server parameters: " + serverParameter);
                }
            }
            interstitialListener = listener;
            TellalinAds.Debugging.shouldDebug(context, isDebug);

            this.context = context;
            AdMobWrapper.setGDPR(context);
            // Only caches the ad; the result arrives in adCachingResult, and display waits for
            // showInterstitial.
            TellalinAds.cacheAd(screenId, this);

        } catch (Throwable e) {

            if (isDebug) {
                Log.e(TAG, "Failed to load interstitial", e);
            }
            if (listener != null) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            }
        }
    }

    @Override
    public void showInterstitial() {
        try {
            if (isDebug) {
                Log.i(TAG, "Show Interstitial from wrapper");
            }

            // Re-runs setGDPR so the consent sent to TellalinAds reflects the status at show time,
            // using the isGDPRApplicable value last written by any request.
            AdMobWrapper.setGDPR(context);
            TellalinAds.showAd(screenId, this, null);
        } catch (Throwable e) {
            if (isDebug) {
                Log.e(TAG, "Failed to load interstitial", e);
            }
            if (interstitialListener != null) {
                interstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            }
        }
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

    @Override
    public void adCachingResult(String screenId, final boolean success, double eCPM, final String message) {

        Handler handler = new Handler(Looper.getMainLooper());
        // Same one-way clearing of the shared initializing flag as in the banner; while the flag
        // is still set, caching results are answered with no fill.
        if (AdMobWrapper.isSDKInitializing && AdMobWrapper.isSDKInitialized()) {
            AdMobWrapper.isSDKInitializing = false;
        }
        if (AdMobWrapper.isSDKInitializing) {
            if (isDebug) {
                Log.d(TAG, "TELLALIN SDK was initializing.Ignoring Ad request");
            }
            if (interstitialListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        interstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    }
                });
            }
            return;
        }

        if (isDebug) {
            // An empty message is logged as success, but only the success flag decides what AdMob
            // is told below.
            Log.i(TAG, TextUtils.isEmpty(message) ? "Ad caching completed" : "Ad caching failed " + message);
        }

        if (interstitialListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        interstitialListener.onAdLoaded();
                    } else {
                        interstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    }
                }
            });
        }
    }

    @Override
    public void adDisplayedResult(String screenId, boolean success, final String message) {

        if (isDebug) {
            Log.i(TAG, success ? "Ad displayed" : "Ad failed to show " + message);
        }

        if (interstitialListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Opened versus closed is chosen by the message, not by success: an empty
                    // message reports onAdOpened, and any text reports onAdClosed.
                    if (TextUtils.isEmpty(message)) {
                        interstitialListener.onAdOpened();
                    } else {
                        interstitialListener.onAdClosed();
                    }
                }
            });
        }
    }

    /**
     * Rewards are only logged; nothing is passed to AdMob.
     */
    @Override
    public void adGratified(String screenId, double amount) {
        if (isDebug) {
            Log.i(TAG, "Ad Gratified");
        }
    }

    @Override
    public void adClicked(String screenId) {
        if (isDebug) {
            Log.i(TAG, "Ad clicked");
        }
        if (interstitialListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    interstitialListener.onAdClicked();
                }
            });
        }
    }

    @Override
    public void adClosed(String screenId, boolean completed) {

        // completed only changes the log; AdMob receives onAdClosed either way.
        if (isDebug) {
            Log.i(TAG, completed ? "Ad completed" : "Ad skipped");
            Log.i(TAG, "Ad closed");
        }

        if (interstitialListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    interstitialListener.onAdClosed();
                }
            });
        }
    }
}
