package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.banners.TellalinBannerView;

import java.util.Map;

/**
 * Banner delegates for displaying Tellalin banner ads as mediation
 * between MoPub and Tellalin.
 */
@Keep
public class TellalinMoPubCustomBanner extends CustomEventBanner implements TellalinAds.BannerAdDelegate {
    // variables used in the class
    public final String TAG = "TellalinMoPubWrapperBanner";
    public CustomEventBannerListener customEventBannerListener;
    public boolean isDebug = true;
    public boolean callbackSent = false;
    public TellalinBannerView tellalinBannerView;

    /**
     * Reads Tellalin settings from the server extras, configures the Tellalin SDK, builds a banner view
     * and asks Tellalin to show an ad into it. Every failure before the request, including any
     * Throwable, is reported as ADAPTER_CONFIGURATION_ERROR.
     */
    @Override
    public void loadBanner(final Context context, final CustomEventBannerListener mopubListener,
                           final Map<String, Object> mopubLocalExtras, final Map<String, String> mopubServerExtras) {
        try {
            if (MoPubWrapper.isTellalinSDKAvailable()) {
                if (!MoPubWrapper.isTellalinSDKVersionCompatible())
                    Log.e(TAG, "Tellalin MoPub Adapter version mismatch. Adapter may not work properly.");

                // Tellalin config is given the context cast to Activity, so any other context is
                // rejected before that cast.
                if (!(context instanceof Activity)) {
                    Log.e(TAG, " Invalid Activity context, Abort request");
                    mopubListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                    return;
                }

                String appId = "";
                String secKey = "";
                String userId = "";
                String debugString = "";
                String tellalinScreenName = "";

                if (MoPubWrapper.extrasAreValid(mopubServerExtras)) { // Configure Tellalin SDK with Tellalin app and sec key
                    appId = (mopubServerExtras.get("TELLALIN_APP_ID"));
                    secKey = (mopubServerExtras.get("TELLALIN_SEC_KEY"));
                }

                // TextUtils.isEmpty is also true for null, so a missing app id or key ends the
                // request here, before the trim calls below.
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty((secKey))) {
                    Log.e(TAG, " Invalid Tellalin app details. Abort request");
                    if (mopubListener != null) {
                        mopubListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                    }
                    return;
                }

                appId = appId.trim();
                secKey = secKey.trim();

                if (mopubServerExtras.containsKey("TELLALIN_THIRD_PARTY_USERID"))
                    userId = mopubServerExtras.get("TELLALIN_THIRD_PARTY_USERID");

                // A key that is present but maps to null or blank also gets the default id.
                if (TextUtils.isEmpty(userId))
                    userId = "12345";//default user id

                userId = userId.trim();

                //retriving debug flag
                if (mopubServerExtras.containsKey("TELLALIN_DEBUG"))
                    debugString = mopubServerExtras.get("TELLALIN_DEBUG");
                if (TextUtils.isEmpty(debugString))
                    debugString = "true";
                debugString = debugString.trim();
                // A missing or blank TELLALIN_DEBUG turns debugging on. Otherwise only "true", in any
                // case and after trimming, does: " TRUE " gives true, "yes" gives false.
                isDebug = debugString.equalsIgnoreCase("true");

                //retriving data for choosing screen id name
                if (mopubServerExtras.containsKey("SCREEN"))
                    tellalinScreenName = mopubServerExtras.get("SCREEN");
                if (TextUtils.isEmpty(tellalinScreenName))
                    tellalinScreenName = "Default";

                // Stored before the request because every Tellalin callback on this object uses it.
                customEventBannerListener = mopubListener;

                TellalinAds.setTellalinConfig(appId, secKey, ((Activity) context));
                TellalinAds.setThirdPartyUserId(userId);
                TellalinAds.Debugging.shouldDebug(context, isDebug);
                Log.d(TAG, " loadBanner ");

                int w, h;

                // The cast unboxes an Integer. A null or non-Integer value throws, is caught, and
                // gives -1, the value of RelativeLayout.LayoutParams.MATCH_PARENT.
                try {
                    if (mopubLocalExtras.containsKey("com_mopub_ad_width"))
                        w = (int) mopubLocalExtras.get("com_mopub_ad_width");
                    else
                        w = -1;
                } catch (Throwable e) {
                    Log.e(TAG, " failed to parse width ");
                    w = -1;
                }

                // Height falls back to 50 pixels when absent or unreadable.
                try {
                    if (mopubLocalExtras.containsKey("com_mopub_ad_height"))
                        h = (int) mopubLocalExtras.get("com_mopub_ad_height");
                    else
                        h = 50;
                } catch (Throwable e) {
                    Log.e(TAG, " failed to parse height ");
                    h = 50;
                }

                tellalinBannerView = new TellalinBannerView(context);
                RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(w, h);
                tellalinBannerView.setLayoutParams(layoutParam);
                // Reset for each load so that this load reports onBannerLoaded once.
                callbackSent = false;

                // Setting GDPR
                MoPubWrapper.initGDPR(mopubServerExtras);
                MoPubWrapper.setGDPR();

                // The outcome arrives in adDisplayedResult on this delegate.
                TellalinAds.showAd(tellalinScreenName, this, tellalinBannerView);

            } else {
                if (mopubListener != null)
                    mopubListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
        } catch (Throwable th) {
            Log.e(TAG, "Failed to load banner", th);
            if (mopubListener != null)
                mopubListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    /**
     * @param adShown     true when ad has been displayed on screen.
     * @param screenName  screen name corresponding to adshown result.
     * @param errorString In case of ad could not be displayed ,this contains reason of failure..
     */

    @Override
    public void adDisplayedResult(String screenName, boolean adShown, String errorString) {
        // Success reaches MoPub only once per load. A failure is reported as NO_FILL every time,
        // whether or not a success was already sent.
        if (isDebug)
            Log.i(TAG, adShown ? "bannerLoaded " : "bannerLoadFailed " + errorString);
        if (adShown) {
            if (!callbackSent) {
                customEventBannerListener.onBannerLoaded(tellalinBannerView);
                callbackSent = true;
            }
        } else {
            customEventBannerListener.onBannerFailed(MoPubErrorCode.NO_FILL);
        }
    }

    /**
     * @param screenName screen name corresponding to respective ad on display
     * @description called when ad is clicked
     */
    @Override
    public void adClicked(String screenName) {
        if (isDebug)
            Log.i(TAG, "bannerClicked " + screenName);
        customEventBannerListener.onBannerClicked();
    }

    @Override
    public void bannerExpanded(String screenName) {
        if (isDebug)
            Log.i(TAG, "bannerExpanded ");
        customEventBannerListener.onBannerExpanded();
    }

    @Override
    public void bannerCollapsed(String screenName) {
        if (isDebug)
            Log.i(TAG, "bannerCollapsed ");
        customEventBannerListener.onBannerCollapsed();
    }

    @Override
    public void bannerResized(String screenName) {
        if (isDebug)
            Log.i(TAG, "bannerResized ");
        // A resize is reported to MoPub as an expansion.
        customEventBannerListener.onBannerExpanded();
    }

    @Override
    public void onInvalidate() {
        if (isDebug) Log.i(TAG, " Destroy banner ad");

        // Nulling the view makes a second call a no-op.
        if (tellalinBannerView != null) {
            TellalinAds.destroyBanner(tellalinBannerView);
            tellalinBannerView = null;
        }
    }

    /**
     * Full-screen callbacks from the shared delegate interface; banners do nothing with them.
     */
    @Override
    public void adClosed(String screenName, boolean didGratify) {

    }

    @Override
    public void adCachingResult(String screenName, boolean adCached, double cpv, String errorString) {

    }

    @Override
    public void adGratified(String screenName, double cpv) {

    }
}
