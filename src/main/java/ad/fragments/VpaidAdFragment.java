/*
 * Plays a VPAID ad in a WebView inside a TellalinAdActivity and wraps playback in an OMID session
 * when the campaign carries verification scripts. onCreateView builds a VpaidAdView, keeps the
 * VpaidLayout it creates, and registers the inner WebView with the campaign tracker. onViewCreated
 * installs the WebView clients, starts tracking, starts the ad view and wires the skip button. The
 * page signals through bridge URLs: vjsPlayerReady either starts OMID or plays at once, then
 * omWrapperReady or omWrapperFailed starts playback. Pause and resume go to the page as scripts,
 * and closed prevents a double close.
 */
package ad.fragments;

import ad.video.AdCard;
import ad.video.VpaidAdView;

import ads.omid.Verification;
import ads.omid.OmidManager;

import app.net.SdkUtils;
import app.net.StringUtils;
import feedback.FeedbackChromeClient;
import tracking.CampaignTracker;
import network.AdNetworkInfo;
import logging.Logger;
import model.AdType;
import campaigns.AdCampaign;
import vpaid.VpaidLayout;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;

import java.net.URLDecoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VpaidAdFragment extends Fragment implements AdCard {

    public VpaidAdView adView;
    public VpaidLayout webView;

    public boolean closed = false;

    @Override
    public void finishCard(boolean completed, boolean isFinished) {
        // Reports the close once as AD_TYPE_TELLALIN; later calls, and calls made with no
        // activity, do nothing.
        if (getActivity() == null || closed) {
            return;
        }
        ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_TELLALIN, completed, isFinished);
        closed = true;
    }

    @Override
    public void onCardDismissed() {

    }

    public void dismissAd() {
        adView.dismiss();
    }

    @Override
    public void notifyCardShown() {
        if (getActivity() == null) {
            return;
        }
        ((TellalinAdActivity) getActivity()).onAdDisplayed(AdType.AD_TYPE_TELLALIN);
    }

    /**
     * @return the OMID session config for the campaign's verifications, or null if there are none
     */
    public final JSONObject buildOmidConfig() {
        final AdCampaign campaign = adView.getCampaign();

        // A null or empty verification list returns null, which makes vjsPlayerReady skip OMID and
        // play at once.
        if (campaign.getVerifications() == null || campaign.getVerifications().size() < 1) {
            return null;
        }
        JSONObject vpaidOmidConfig = new JSONObject();
        try {
            // These fixed identity values are sent unchanged to the page's initOMIDSession.
            vpaidOmidConfig.put("omid_sdk_version", "1.2.17-iab1276");
            vpaidOmidConfig.put("partner_name", "Tellalin");
            vpaidOmidConfig.put("partner_version", "8.0.0");

            JSONArray vendors = new JSONArray();
            for (Verification verification : (List<Verification>) campaign.getVerifications()) {
                if (verification != null) {
                    JSONObject vendor = new JSONObject();
                    // Only verifications with a valid script URL become vendors, and putOpt leaves
                    // out a null key or null parameters. If every verification lacks a URL, the
                    // config still returns with an empty vendors array, so OMID setup still runs.
                    if (SdkUtils.isValidString(verification.getJavascriptResourceUrl())) {
                        vendor.putOpt("vendorKey", verification.getVendorKey());
                        vendor.putOpt("javascriptResourceUrl", verification.getJavascriptResourceUrl());
                        vendor.putOpt("verificationParameters", verification.getVerificationParameters());
                        vendors.put(vendor);
                    }
                }
            }
            vpaidOmidConfig.put("vendors", vendors);
        } catch (Throwable t) {
            Logger.printStackTrace(t);
            return null;
        }
        return vpaidOmidConfig;
    }

    public final void evaluateScript(final String script) {
        // getActivity() is read at each call, and the script runs on the inner VPAID WebView with
        // its result ignored.
        SdkUtils.runOnActivity(new Runnable() {
            @Override
            public void run() {
                webView.getWebViewVPAID().evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                    }
                });
            }
        }, getActivity());
    }

    public final void handleBridgeEvent(String event, String json, WebView view) {
        if ("vjsPlayerReady".equalsIgnoreCase(event)) {
            // Worked example: a campaign with one verification that has a script URL gives a
            // config with one vendor. The OMID script is then set up on this view and its subviews
            // and initOMIDSession is called. The page's answer, omWrapperReady or omWrapperFailed,
            // then leads to playAd.
            final JSONObject vpaidOmidConfig = buildOmidConfig();
            if (null != vpaidOmidConfig) {
                OmidManager.getInstance().setUpJavaScript(view, webView.getSubViews());
                evaluateScript("initOMIDSession(" + vpaidOmidConfig.toString() + ")");
            } else {
                evaluateScript("playAd()");
            }
        } else if ("omWrapperReady".equalsIgnoreCase(event)) {
            // The session starts only after the page confirms that the OMID wrapper is ready, and
            // playback follows it.
            OmidManager.getInstance().startSession();
            evaluateScript("playAd()");
        } else if ("omWrapperFailed".equalsIgnoreCase(event)) {
            evaluateScript("playAd()");
        }
    }

    /**
     * Handle bridge url
     */
    public final boolean handleBridgeUrl(String url, WebView view) {
        if (!SdkUtils.isValidString(url) || !url.startsWith("pokktbridge://")) {
            return false;
        }
        String[] parts = url.substring("pokktbridge://".length()).split("\\?params=");
        String event = parts[0];
        String json = null;
        try {
            // Text after ?params= is URL-decoded, handling errors are logged, and every bridge URL
            // is consumed by returning true.
            if (parts.length > 1) {
                json = URLDecoder.decode(parts[1], "UTF-8");
            }
            handleBridgeEvent(event, json, view);
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }
        return true;
    }

    public final void setupWebView() {
        webView.getWebViewVPAID().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A finished page load clears the ad view's loading state.
                adView.setLoading(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.debug("Handle VPAID click url" + url);
                // A URL that fails StringUtils.isValidUrl returns false, leaving the WebView to
                // load it. Bridge URLs are handled here, and every other valid URL goes to the ad
                // view as a click.
                if (!StringUtils.isValidUrl(url))
                    return false;

                if (handleBridgeUrl(url, view)) {
                    return true;
                }

                adView.handleClickUrl(url);

                return true;
            }
        });

        webView.getWebViewVPAID().setWebChromeClient(new FeedbackChromeClient(getActivity(), adView));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        Activity activity = getActivity();

        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        AdCampaign campaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
        AdConfig adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        AdNetworkInfo networkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");

        adView = new VpaidAdView(activity, this, campaign, networkInfo, adConfig);
        webView = (VpaidLayout) adView.createView();

        // The VPAID WebView is registered with the tracker here, and onViewCreated starts tracking
        // only after this.
        CampaignTracker.getInstance().getTracker().registerWebView(webView.getWebViewVPAID(), campaign);

        return webView;
    }

    @Override
    public void onDestroy() {
        // The WebView is released before the ad is dismissed, and the dismissal is skipped if
        // finishCard already closed the ad.
        adView.releaseWebView(webView.getWebViewVPAID());

        if (!closed) {
            adView.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses through the page script. onResume sends the matching resume.
        evaluateScript("pauseAd()");
    }

    @Override
    public void onResume() {
        super.onResume();
        evaluateScript("resumeAd()");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupWebView();
        CampaignTracker.getInstance().getTracker().startTracking();
        adView.start();
        // Taps on the layout's skip button go into the ad view's click handling, not straight to
        // finishCard.
        webView.getTellalinSkipButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info("vpaid skip requested!");
                adView.onViewClicked(view);
            }
        });
    }
}
