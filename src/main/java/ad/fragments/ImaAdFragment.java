/*
 * Plays an IMA video ad inside a full-screen WebView and turns page events into host callbacks,
 * trackers and rewards. onCreateView captures the activity, reads the campaign, config and network
 * info, and builds the WebView. onViewCreated installs the clients, loads the cached IMA HTML and
 * adds a close button. The page answers by navigating to bridge URLs: wrapperPrepared starts IMA
 * with the campaign tag, and adEvent messages go to handleVideoEvent, which drives playback, skip
 * tracking, close and gratification. The skipped flag carries state from a skip event to the final
 * allAdsCompleted event.
 */
package ad.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ads.AssetDownloader;
import ads.vast.TrackingUrl;
import app.graphics.EmbeddedImages;
import app.http.SendTrackerTask;
import app.net.SdkUtils;
import app.share.ShareHelper;
import feedback.BaseWebView;
import feedback.FeedbackChromeClient;
import sdk.AdSdk;
import network.AdNetworkInfo;
import logging.Logger;
import model.AdType;
import model.VideoEvent;
import campaigns.AdCampaign;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;

import java.net.URLDecoder;
import java.util.List;

public class ImaAdFragment extends Fragment {

    public BaseWebView webView;

    public AdConfig adConfig;
    public AdCampaign campaign;
    public AdNetworkInfo networkInfo;

    public boolean showCloseButton = true;
    /**
     * Set by the page's skip event and read at allAdsCompleted to choose between a completed close
     * and a skipped close.
     */
    public boolean skipped = false;
    public Activity activity;

    public final void readArguments() {
        // A failure here is only logged, and any field not yet read stays null for later use.
        try {
            campaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
            adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
            networkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }
    }

    public final void addCloseButton(View view) {
        if (!showCloseButton) {
            return;
        }
        // The button is built from the activity captured in onCreateView and appended to the view,
        // which must be a ViewGroup, with no layout params. Tapping it closes the ad as not
        // completed.
        ImageButton closeButton = new ImageButton(activity);
        closeButton.setId(1011);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd(false);
            }
        });
        closeButton.setImageBitmap(EmbeddedImages.getFourthImage());
        closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ((ViewGroup) view).addView(closeButton);
    }

    public final void handleBridgeEvent(String event, String json) {
        if ("adEvent".equalsIgnoreCase(event)) {
            handleVideoEvent(json);
        } else if ("wrapperPrepared".equalsIgnoreCase(event)) {
            try {
                // The tag is spliced into a single-quoted JavaScript string, so newlines are
                // stripped to keep that literal on one line. If this throws, for example because
                // there is no campaign or no tag, the ad is closed as not completed.
                evaluateScript("initIMAWithTag('" + campaign.getAdTag().replaceAll("\n", "") + "', false)");
            } catch (Exception e) {
                Logger.printStackTrace(e);
                closeAd(false);
            }
        }
    }

    public final void closeAd(boolean complete) {
        // Only a TellalinAdActivity host is told about the close. Under any other host, neither the
        // close tracker nor onAdClosed runs.
        if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
            trackEvent(VideoEvent.VIDEO_EVENT_CLOSE.getValue());
            ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_TELLALIN, complete, true);
        }
    }

    /**
     * Handle bridge url
     */
    public final boolean handleBridgeUrl(String url) {
        if (!SdkUtils.isValidString(url) || !url.startsWith("pokktbridge://")) {
            return false;
        }
        // Worked example: bridge URL adEvent?params=loaded splits into the event adEvent and the
        // URL-decoded text loaded, which reaches handleVideoEvent as the event name. Without
        // ?params= the json value stays null.
        String[] parts = url.substring("pokktbridge://".length()).split("\\?params=");
        String event = parts[0];
        String json = null;
        try {
            if (parts.length > 1) {
                json = URLDecoder.decode(parts[1], "UTF-8");
            }
            // Errors from decoding or handling are only logged. Every bridge URL still returns
            // true, so it is never loaded as a page.
            handleBridgeEvent(event, json);
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
        return true;
    }

    public final void setupWebView() {
        webView.setWebChromeClient(new FeedbackChromeClient(activity, campaign, null));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each finished page load asks the page to prepare IMA and passes whether debug
                // logging is on.
                evaluateScript("prepareIMA(" + Logger.isDebugEnabled() + ");");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Logger.error("webView error: " + error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true in every case stops the WebView from navigating itself. Bridge
                // URLs are consumed here, and any other URL is handed to the external browser.
                if (!handleBridgeUrl(url)) {
                    Logger.debug("opening link externally: " + url);
                    new ShareHelper(activity).openBrowser(url);
                }
                return true;
            }
        });
    }

    public final void evaluateScript(final String script) {
        // The script is run through SdkUtils.runOnActivity with the activity captured in
        // onCreateView, and its result is ignored.
        SdkUtils.runOnActivity(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                    }
                });
            }
        }, activity);
    }

    public final void handleVideoEvent(String event) {
        Logger.debug("handling video ad event: " + event);
        // Switches on the decoded bridge text. A null event throws here, and handleBridgeUrl
        // catches and logs it. Quartile, click, pause and resume events are accepted but do
        // nothing.
        switch (event) {
            case "adError":
                // An IMA error reports the failure and then closes the ad as not completed, but
                // only when the host is a TellalinAdActivity.
                if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
                    ((TellalinAdActivity) getActivity()).onAdFailed(AdType.AD_TYPE_TELLALIN);
                    closeAd(false);
                }
                return;
            case "loaded":
                evaluateScript("playAd();");
                return;
            case "start":
                if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
                    ((TellalinAdActivity) getActivity()).onAdDisplayed(AdType.AD_TYPE_TELLALIN);
                }
                return;
            case "complete":
                return;
            case "skip":
                skipped = true;
                if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
                    trackEvent(VideoEvent.VIDEO_EVENT_SKIP.getValue());
                }
                return;
            case "firstquartile":
                return;
            case "midpoint":
                return;
            case "thirdquartile":
                return;
            case "click":
                return;
            case "resume":
                return;
            case "pause":
                return;
            case "allAdsCompleted":
                if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
                    // Worked example: a skip event followed by allAdsCompleted gives
                    // closeAd(false) and no reward. Without a skip, a rewarded config also fires
                    // the gratification trackers and notifies the callback manager with the
                    // campaign reward.
                    closeAd(!skipped); // complete, if not skipped
                    if (!skipped && adConfig.isRewarded) {
                        // gratification/rewarded ad
                        trackEvent(VideoEvent.VIDEO_EVENT_GRATIFICATION.getValue());
                        AdSdk.getInstance().getCallbackManager().notifyGratified(adConfig, networkInfo, campaign.getReward());
                    }
                }
                return;
            default:
                Logger.info("unhandled event triggered: " + event);
        }
    }

    public final void trackEvent(String event) {
        // Trackers are keyed by event name. An event with no entry, an empty list, null entries or
        // invalid URLs sends nothing; each valid URL is trimmed and sent with the campaign's
        // tracker params.
        if (campaign.getTrackers() == null || !campaign.getTrackers().containsKey(event)) {
            Logger.debug("no trackers found for " + event);
            return;
        }
        final List<TrackingUrl> trackers = (List<TrackingUrl>) campaign.getTrackers().get(event);
        if (trackers != null && !trackers.isEmpty()) {
            for (TrackingUrl url : trackers) {
                if (url != null) {
                    final String trackerUrl = url.getUrl();
                    if (SdkUtils.isValidString(trackerUrl)) {
                        new SendTrackerTask(activity.getApplicationContext(), trackerUrl.trim(), campaign.getTrackerParams()).send();
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The activity is captured first because addCloseButton, setupWebView, evaluateScript and
        // trackEvent all use this field.
        activity = getActivity();

        readArguments();

        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        webView = new BaseWebView(activity);
        webView.configure(activity, campaign);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        webView.setBackgroundColor(Color.BLACK);

        return webView;
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroyWebView();
        }
        webView = null;
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The clients are installed before loading so that onPageFinished and the page's bridge
        // navigations reach them.
        setupWebView();

        if (SdkUtils.isValidString(AssetDownloader.imaHtml)) {
            webView.loadDataWithBaseURL(campaign.getBaseUrl(), AssetDownloader.imaHtml, "text/html", "UTF-8", null);
        } else {
            Logger.info("IMA_HTML_SOURCE not found");
            // Without cached IMA HTML the ad closes at once, yet the close button is still added
            // and the play tracker is still sent below.
            closeAd(false);
        }

        addCloseButton(view);

        trackEvent(VideoEvent.VIDEO_EVENT_PLAY_BUTTON_CLICK.getValue());
    }
}
