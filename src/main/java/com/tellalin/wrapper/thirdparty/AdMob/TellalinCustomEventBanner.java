/*
 * Adapts TellalinAds banners to AdMob's CustomEventBanner. requestBannerAd validates and parses
 * the server JSON, builds a TellalinBannerView sized from the AdMob AdSize, applies GDPR consent
 * and asks TellalinAds.showAd to fill the view, with this object as the delegate. TellalinAds then
 * calls adDisplayedResult, which reports load success or failure to the stored AdMob listener on
 * the main thread, and adClicked, which forwards clicks. tellalinBannerView and isBannerLoaded are
 * per-instance state shared between the request and these callbacks. destroyBanner releases the
 * view on failure or in onDestroy.
 */
package com.tellalin.wrapper.thirdparty.AdMob;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.banners.TellalinBannerView;

import org.json.JSONObject;

@Keep
public class TellalinCustomEventBanner implements CustomEventBanner, TellalinAds.BannerAdDelegate {

    public final String TAG = TellalinCustomEventBanner.class.getSimpleName();
    public TellalinBannerView tellalinBannerView;
    /**
     * Fallback for "SCREEN"; the parse uses the current value as its default, so a later request
     * without the key reuses the previous request's screen.
     */
    public String screenId = "Default";
    /**
     * Starts true, so logging is on until "DBG" is parsed; it also defaults to true when that key
     * is missing.
     */
    public boolean isDebug = true;
    public CustomEventBannerListener bannerListener = null;
    /**
     * Guards adDisplayedResult so that onAdLoaded is sent at most once per request.
     */
    public boolean isBannerLoaded = false;

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize size, MediationAdRequest mediationAdRequest, Bundle bundle) {
        try {
            // Short-circuits: once the SDK is initialized, checkParameters is skipped and the
            // stored configuration is not reapplied; the request fails here only when the SDK is
            // not initialized and the parameters are invalid.
            if (!AdMobWrapper.isSDKInitialized() && !AdMobWrapper.checkParameters(context, serverParameter)) {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
                return;
            }

            if (isDebug) {
                Log.i(TAG, "Request Banner from wrapper :" + this.toString());
            }
            JSONObject jsonObject;
            try {
                if (!TextUtils.isEmpty(serverParameter)) {
                    jsonObject = new JSONObject(serverParameter);
                    screenId = jsonObject.optString("SCREEN", screenId).trim();
                    isDebug = jsonObject.optBoolean("DBG", true);
                    // Written into the shared static just before setGDPR reads it below.
                    AdMobWrapper.isGDPRApplicable = jsonObject.optBoolean("GDPR", false);
                }
            } catch (Throwable e) {
                if (isDebug) {
                    Log.e(TAG, " Failed to parse server parameters: " + serverParameter);
                }
            }

            bannerListener = listener;
            TellalinAds.Debugging.shouldDebug(context, isDebug);

            tellalinBannerView = new TellalinBannerView(context);

            // FULL_WIDTH is a sentinel, not a dp size, so it reaches the layout unconverted; other
            // widths become pixels, e.g. 320 dp at density 2.0 gives 640 px.
            int width = (size.getWidth() == AdSize.FULL_WIDTH) ? AdSize.FULL_WIDTH : dpToPx(context, size.getWidth());
            int height;

            // AUTO_HEIGHT is also a sentinel; a fixed 50 dp height (100 px at density 2.0) is used
            // in its place.
            if (size.getHeight() == AdSize.AUTO_HEIGHT)
                height = dpToPx(context, 50);
            else
                height = dpToPx(context, size.getHeight());


            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            tellalinBannerView.setLayoutParams(params);

            AdMobWrapper.setGDPR(context);
            // Reset before showAd so the first successful display for this request reports
            // onAdLoaded.
            isBannerLoaded = false;
            TellalinAds.showAd(screenId, TellalinCustomEventBanner.this, tellalinBannerView);
        } catch (Throwable e) {
            if (isDebug) {
                Log.e(TAG, "Failed to load banner", e);
            }

            if (listener != null) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            }
            destroyBanner();
        }
    }

    /**
     * Converts dp to pixels with the default display's metrics and never returns less than 1 on
     * success. It returns -1 when no WindowManager is available and the unconverted dp value if
     * anything throws. Example: 0 dp converts to 0 px and is raised to 1.
     */
    private int dpToPx(Context context, int dp) {
        try {

            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
            if (windowManager == null) {
                return -1;
            }

            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
            if (px < 1)
                px = 1;
            return (int) px;
        } catch (Throwable e) {
            if (isDebug) {
                Log.e(TAG, "Failed to get dptopx", e);
            }
            return dp;
        }
    }

    /**
     * Nulls the field after destroying the view, so repeated calls, such as a failure callback
     * followed by onDestroy, destroy the view only once.
     */
    private void destroyBanner() {
        if (tellalinBannerView != null) {
            if (isDebug) {
                Log.i(TAG, " Destroy banner ad");
            }
            TellalinAds.destroyBanner(tellalinBannerView);
            tellalinBannerView = null;
        }
    }

    @Override
    public void onDestroy() {
        if (isDebug) {
            Log.i(TAG, " Destroy called");
        }
        destroyBanner();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void adDisplayedResult(String screenId, final boolean success, final String message) {
        // Clears the shared initializing flag the first time the SDK reports items; until then
        // every display result is answered with no fill.
        if (AdMobWrapper.isSDKInitializing && AdMobWrapper.isSDKInitialized()) {
            AdMobWrapper.isSDKInitializing = false;
        }
        if (AdMobWrapper.isSDKInitializing) {
            if (isDebug) {
                Log.d(TAG, "TELLALIN SDK was initializing.Ignoring Ad request");
            }
            // This path destroys the view and calls the listener directly on the calling thread,
            // unlike the posted paths below.
            destroyBanner();
            bannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            return;
        }
        if (bannerListener != null) {
            // Listener calls are posted to the main looper, so they run on the UI thread whatever
            // thread TellalinAds called from.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        // Later successful displays for the same request are ignored, so AdMob
                        // sees only one onAdLoaded.
                        if (!isBannerLoaded) {
                            if (isDebug) {
                                Log.i(TAG, " Banner loaded");
                            }
                            isBannerLoaded = true;
                            bannerListener.onAdLoaded(tellalinBannerView);
                        }
                    } else {
                        if (isDebug) {
                            Log.i(TAG, " Banner load failed " + message);
                        }
                        // The listener hears of the failure before the view is destroyed.
                        bannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                        destroyBanner();
                    }
                }
            });
        }
    }

    @Override
    public void adClicked(String screenId) {
        if (isDebug) {
            Log.i(TAG, " Banner clicked" + screenId);
        }
        if (bannerListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    bannerListener.onAdClicked();
                }
            });
        }
    }

    /**
     * Banner events with no AdMob counterpart here are left empty.
     */
    @Override
    public void adGratified(String screenId, double amount) {
    }

    @Override
    public void adClosed(String screenId, boolean completed) {
    }

    @Override
    public void bannerExpanded(String screenId) {
    }

    @Override
    public void adCachingResult(String screenId, boolean success, double eCPM, String error) {
    }

    @Override
    public void bannerCollapsed(String screenId) {
    }

    @Override
    public void bannerResized(String screenId) {
    }
}
