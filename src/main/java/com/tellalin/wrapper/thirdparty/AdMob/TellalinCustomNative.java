/*
 * Adapts TellalinAds native ads to AdMob's CustomEventNative as a waterfall over screens.
 * requestNativeAd validates the server JSON, splits its comma-separated "SCREEN" value into
 * screenNames and requests the first one. Each adFailed callback advances count and requests the
 * next screen; once the list is exhausted, AdMob gets no fill. adReady wraps the ad in a
 * TellalinCustomNativeMapper and hands it to AdMob, and the mapper is kept so that onDestroy can
 * destroy the underlying TellalinNativeAd.
 */
package com.tellalin.wrapper.thirdparty.AdMob;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventNative;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.models.TellalinAdViewConfig;
import com.tellalin.sdk.pokktnativead.TellalinNativeAd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Keep
public class TellalinCustomNative implements CustomEventNative, TellalinAds.NativeAdsDelegate {

    public static final String TAG = "TellalinCustomNative";
    public CustomEventNativeListener customEventNativeListener;
    public TellalinCustomNativeMapper tellalinCustomNativeMapper;
    public Context context;
    /**
     * Entries are appended on each request and not cleared here, so a second request on the same
     * instance keeps the earlier screens ahead of the new ones.
     */
    public List<String> screenNames = new ArrayList<>();
    public boolean isDebug = true;
    /**
     * Index into screenNames of the screen currently being requested; reset to 0 for each request.
     */
    public int count = 0;

    @Override
    public void requestNativeAd(Context context, CustomEventNativeListener listener, String serverParameter, NativeMediationAdRequest nativeMediationAdRequest, Bundle bundle) {

        try {
            // Unlike the banner and interstitial, parameters are always checked here, even when
            // the SDK is already initialized.
            if (!AdMobWrapper.checkParameters(context, serverParameter)) {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            } else {
                if (isDebug) {
                    Log.i(TAG, "Request Native Ad from wrapper");
                }

                JSONObject jsonObject;
                try {
                    if (!TextUtils.isEmpty(serverParameter)) {
                        jsonObject = new JSONObject(serverParameter);
                        String screenId = jsonObject.optString("SCREEN", "");
                        if (!TextUtils.isEmpty(screenId)) {
                            // Example: "a, b,,c" splits into "a", " b", "" and "c"; the empty
                            // entry is skipped and the rest are trimmed, giving a, b, c. A blank
                            // entry such as " " is not empty before trimming, so it is added as an
                            // empty string.
                            String[] screenIds = screenId.split(",");
                            if (screenIds.length > 0) {
                                for (String sId : screenIds) {
                                    if (!TextUtils.isEmpty(sId)) {
                                        screenNames.add(sId.trim());
                                    }
                                }
                            }
                        }
                        // Parsed after the screen list, so a parse error there leaves isDebug at
                        // its earlier value.
                        isDebug = jsonObject.optBoolean("DBG", true);
                    }
                } catch (Throwable e) {
                    if (isDebug) {
                        Log.e(TAG, " Failed to parse server parameters: " + serverParameter);
                    }
                }

                if (screenNames.isEmpty()) {
                    if (isDebug) {
                        Log.e(TAG, " Invalid screenIds. Abort request");
                    }
                    if (listener != null) {
                        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                } else {
                    count = 0;
                    customEventNativeListener = listener;
                    TellalinAdViewConfig viewConfig = new TellalinAdViewConfig();
                    // AdMob's mute setting decides whether the native player starts with audio.
                    viewConfig.setAudioEnabled(!nativeMediationAdRequest.isAdMuted());
                    TellalinAds.setAdPlayerViewConfig(viewConfig);

                    TellalinAds.Debugging.shouldDebug(context, isDebug);

                    this.context = context;
                    AdMobWrapper.setGDPR(context);
                    // Starts the waterfall at the first screen; the result arrives in adReady or
                    // adFailed.
                    TellalinAds.requestNativeAd(screenNames.get(count), this);
                }
            }
        } catch (Throwable e) {
            if (isDebug) {
                Log.e(TAG, "Failed to load Native Ad", e);
            }
            if (listener != null) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (isDebug) {
            Log.d(TAG, "destroy");
        }
        // The mapper is cleared only when it holds an ad to destroy.
        if (tellalinCustomNativeMapper != null) {
            TellalinNativeAd tellalinNativeAd = tellalinCustomNativeMapper.tellalinNativeAd;
            if (tellalinNativeAd != null) {
                tellalinNativeAd.destroy();
                tellalinCustomNativeMapper = null;
            }
        }
    }

    @Override
    public void onPause() {
        if (isDebug) {
            Log.d(TAG, "pause");
        }
    }

    @Override
    public void onResume() {
        if (isDebug) {
            Log.d(TAG, "resume");
        }
    }

    @Override
    public void adReady(String screenId, TellalinNativeAd nativeAd) {
        try {
            // Same one-way clearing of the shared initializing flag; while the flag is still set,
            // the delivered ad is destroyed and AdMob gets no fill.
            if (AdMobWrapper.isSDKInitializing && AdMobWrapper.isSDKInitialized()) {
                AdMobWrapper.isSDKInitializing = false;
            }
            if (AdMobWrapper.isSDKInitializing) {
                if (isDebug) {
                    Log.d(TAG, "Destroy stale native ad");
                }
                if (nativeAd != null) {
                    nativeAd.destroy();
                }
                customEventNativeListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                return;
            }
            if (isDebug) {
                Log.d(TAG, "ad loaded");
            }
            // Building the mapper reads the ad's campaign and media view; if that throws, for
            // example on a null ad, AdMob gets an internal error instead.
            tellalinCustomNativeMapper = new TellalinCustomNativeMapper(context, nativeAd);
            customEventNativeListener.onAdLoaded(tellalinCustomNativeMapper);

        } catch (Throwable e) {
            customEventNativeListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        }
    }

    @Override
    public void adFailed(String screenId, String error) {
        if (isDebug) {
            Log.d(TAG, error);
        }
        // Example: with three screens, failures at index 0 and 1 request screens 1 and 2, and a
        // failure at index 2 gives no fill.
        if (count + 1 < screenNames.size()) {
            count += 1;
            TellalinAds.requestNativeAd(screenNames.get(count), this);
        } else {
            customEventNativeListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    @Override
    public void adClosed(String screenId, boolean completed) {

        // Closing is only logged.
        if (isDebug) {
            Log.d(TAG, "ad closed ");
        }
    }
}
