/*
 * Shared helpers for the AdMob adapters. They resolve an AdConfig to an ad unit ID from the
 * network's custom mapping data, and they add test devices and the non-personalized flag to a
 * request builder. Subclass constructors set settings and testDeviceIds before any of these run.
 */
package admob;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;

import logging.Logger;
import network.AdNetworkInfo;

import org.json.JSONObject;

public abstract class BaseAdapter {
    public static final String LOG_TAG = "a.a.a.c";


    public AdNetworkInfo settings;
    public String testDeviceIds = "";


    public String resolveScreenId(AdConfig config) {
        String screenId = "";
        String admobScreenIdKey = "";

        // The mapping is a JSON object whose value for each format key is itself a JSON string.
        // For example, {"AdMob_Banner":"{\"network_screen\":\" unitA \"}"} resolves a banner
        // config to unitA after trimming.
        if (settings.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject admobJson = new JSONObject((String) settings.getCustomData().get("screens_mapping_data"));

                String screenMap = "";
                if (AdFormat.VIDEO == config.adFormat) {
                    admobScreenIdKey = config.isRewarded ? "AdMob_Rewarded_Video" : "AdMob_Non_Rewarded_Video";

                    screenMap = admobJson.optString(admobScreenIdKey);
                }

                if (AdFormat.INTERSTITIAL == config.adFormat) {
                    admobScreenIdKey = "AdMob_Interstitial";
                    screenMap = admobJson.optString(admobScreenIdKey);
                }
                if (AdFormat.BANNER == config.adFormat) {
                    admobScreenIdKey = "AdMob_Banner";
                    screenMap = admobJson.optString(admobScreenIdKey);
                }

                if (!TextUtils.isEmpty(screenMap)) {
                    JSONObject conObj = new JSONObject(screenMap);
                    screenId = conObj.optString("network_screen", "").trim();
                }
            } catch (Throwable e) {
                Logger.error(LOG_TAG + " Invalid Mapping Json", e);
            }
        }

        // Also covers formats other than video, interstitial and banner, and missing or blank
        // network_screen values.
        if (screenId.length() == 0) {
            screenId = config.screenId;
        }

        return screenId;
    }



    public void applyNonPersonalizedAds(AdRequest.Builder builder) {

        if (TellalinAds.getDataAccessConsent().isGDPRRestricted()) {
            Bundle bundle = new Bundle();
            // Setting npa to 1 in the AdMob extras bundle requests non-personalized ads while
            // consent is restricted.
            bundle.putString("npa", "1");

            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }


    }

    public void addTestDevices(AdRequest.Builder builder) {

        if (testDeviceIds != null && testDeviceIds.length() > 0) {


            // IDs are split on commas without trimming. So "a,b" adds two devices, while "a, b"
            // adds the second one with a leading space.
            String[] testDevices = testDeviceIds.split(",");
            for (String testDevice : testDevices) {
                Logger.debug(LOG_TAG + " Test Device Id for AdMob: " + testDevice);
                builder.addTestDevice(testDevice);
            }

        }

    }


}
