/*
 * Shared static helpers for the AdMob custom events. checkParameters parses the server parameter
 * JSON and hands the app id, secret key and third-party user id to TellalinAds. setGDPR turns the
 * AdMob consent status into a TellalinAds consent record, and isSDKInitialized reports whether
 * AdSdk holds any items. State lives in public static fields that the custom events read and
 * write, so the GDPR flag and the credentials set by one request carry over to the next. Callers
 * set isGDPRApplicable from their own parsing before they call setGDPR.
 */
package com.tellalin.wrapper.thirdparty.AdMob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.tellalin.TellalinAds;

import sdk.AdSdk;

import org.json.JSONObject;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

@Keep
public class AdMobWrapper {

    public static final String TAG = "AdMobWrapper";
    /**
     * Each custom event writes this from the "GDPR" key (default false) just before setGDPR reads
     * it; because it is static, the last request wins.
     */
    public static boolean isGDPRApplicable = false;
    public static String appId = "";
    public static String secKey = "";
    /**
     * Starts true and is only cleared by the delegate callbacks, the first time one of them sees
     * isSDKInitialized return true; while it stays true those callbacks answer with no fill.
     */
    public static boolean isSDKInitializing = true;

    /**
     * Configure Tellalin SDK from server parameters and validate them
     *
     * @param context Activity context
     * @param params  server parameters
     */
    public static boolean checkParameters(Context context, String params) {

        // Stays empty only on the success path, which returns before logging.
        String message = "";
        if (!isConsentSDKAvailable()) {
            message = "AdMob consent sdk not available.";
        } else if (!(context instanceof Activity)) {
            message = " Invalid Activity context, Abort request";
        } else {
            String screenId = "";
            try {
                if (!TextUtils.isEmpty(params)) {
                    JSONObject jsonObject = new JSONObject(params);
                    // screenId is local, so an empty or unparsable params string leaves it empty
                    // and the request is rejected below, even if appId and secKey still hold
                    // values from an earlier call.
                    screenId = jsonObject.optString("SCREEN", "").trim();
                    appId = jsonObject.optString("APPID", "").trim();
                    secKey = jsonObject.optString("SECKEY", "").trim();
                    // A fixed default id is used when "TPID" is absent.
                    String thirdPartyId = jsonObject.optString("TPID", "12345").trim();

                    // If this call or the next one throws, the three values above are already
                    // assigned, so the check below can still pass.
                    TellalinAds.setTellalinConfig(appId, secKey, (Activity) context);
                    TellalinAds.setThirdPartyUserId(thirdPartyId);
                }
            } catch (Throwable e) {
                Log.e(TAG, " Failed to parse server parameters: " + params);
            }

            // Example: {"SCREEN":"s1","APPID":"a","SECKEY":"k"} passes; dropping "SCREEN" makes it
            // fail.
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(secKey) || TextUtils.isEmpty(screenId)) {
                message = " Invalid Tellalin app details. Abort request";
            } else {
                return true;
            }
        }

        Log.e(TAG, message);
        return false;
    }

    /**
     * Always returns true; both checkParameters and setGDPR branch on it.
     */
    public static synchronized boolean isConsentSDKAvailable() {
        return true;
    }

    /**
     * Set data collection consent
     *
     * @param context Activity context
     */
    public static void setGDPR(Context context) {
        Log.d(TAG, "GDPR Check " + isGDPRApplicable);
        // Does nothing unless a caller set isGDPRApplicable from the "GDPR" server key.
        if (isGDPRApplicable) {

            TellalinAds.ConsentInfo gdpr;
            if (isConsentSDKAvailable()) {

                ConsentStatus consent = ConsentInformation.getInstance(context).getConsentStatus();
                // NON_PERSONALIZED maps to GDPR applicable without consent, and PERSONALIZED maps
                // to applicable with consent; any other status, such as UNKNOWN, returns without
                // sending anything to TellalinAds.
                if (ConsentStatus.NON_PERSONALIZED == consent) {
                    gdpr = new TellalinAds.ConsentInfo();
                    gdpr.setGDPRApplicable(true);
                    gdpr.setGDPRConsentAvailable(false);
                } else if (ConsentStatus.PERSONALIZED == consent) {
                    gdpr = new TellalinAds.ConsentInfo();
                    gdpr.setGDPRApplicable(true);
                    gdpr.setGDPRConsentAvailable(true);
                } else {
                    return;
                }
            } else {
                gdpr = new TellalinAds.ConsentInfo();
                gdpr.setGDPRApplicable(true);
                gdpr.setGDPRConsentAvailable(false);
            }
            TellalinAds.setDataAccessConsent(gdpr);
        }
    }

    public static boolean isSDKInitialized() {
        // Initialized means AdSdk holds a non-null, non-empty item list; getInstance is called
        // twice, once for the null test and once for the size.
        return AdSdk.getInstance().getItems() != null && AdSdk.getInstance().getItems().size() > 0;
    }

}
