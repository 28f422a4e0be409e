package feedback;

import ads.AdCampaign;
import app.http.SubmitFeedbackTask;
import app.net.SdkUtils;
import app.share.ShareHelper;
import data.FeedbackForm;
import data.Settings;
import logging.Logger;

import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Contains Feedback html
 */


public class FeedbackWebView extends BaseWebView {

    public ArrayList subViews;
    public ReportListener reportListener;
    /**
     * Set by both onReceivedError overloads, and cleared each time the page navigates through
     * shouldOverrideUrlLoading.
     */
    public boolean loadFailed;

    public FeedbackWebView(Context context) {
        super(context);
        subViews = new ArrayList();
    }

    /**
     * Configures the webview to be used for feedback
     */
    @Override
    public void configure(Context context, AdCampaign offer) {
        super.configure(context, offer);
        // After configure the list holds this view; calling configure again adds it a second time.
        subViews.add(this);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                handleLoadError();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.debug("shouldOverrideUrlLoading: " + url);
                loadFailed = false;

                try {
                    if (url.startsWith("feedback://")) {
                        String rawParams = url.substring(11);
                        String[] params = rawParams.split("\\?");
                        String method = params[0];

                        if ("submit".equalsIgnoreCase(method)) {
                            // The submit data is the query string minus its first seven
                            // characters, URL-decoded and parsed as JSON. Missing keys become
                            // empty strings through optString.
                            String dataText = params[1].substring(7);
                            JSONObject json = new JSONObject(URLDecoder.decode(dataText, "UTF-8"));
                            reportListener.onSubmit(json.optString("gender"), json.optString("age"), json.optString("reason"));
                        } else if ("close".equalsIgnoreCase(method)) {
                            reportListener.onClose();
                        }
                    } else {
                        String decodedUrl = URLDecoder.decode(url, "UTF-8");
                        new ShareHelper(context).openBrowser(decodedUrl);
                    }

                    // Returning true keeps the WebView itself from navigating, whether the URL was
                    // handled here or passed on.
                    return true;
                } catch (Throwable t) {
                    // A parse failure, or a missing ReportListener, lands here and returns false,
                    // so the WebView loads the URL itself.
                    Logger.exception(t);
                    return false;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                handleLoadError();
            }
        });

        // A plain WebChromeClient is used, so JS dialogs and permission requests get WebView's
        // default handling.
        setWebChromeClient(new WebChromeClient());

        String url = Settings.getInstance(context).getFeedbackUrl();

        if (SdkUtils.isValidString(url)) {
            loadUrl(url);
        } else {
            Logger.error("Could not get Feedback URL");
        }
    }

    /**
     * Sends feedback using feedback box
     */

    public boolean submitFeedback(Context context, String userGender, String userAge, String userReason, AdCampaign offer, String htmlForm) {
        String offerId = "";

        // Unless both context and campaign are given, the offer id stays empty and the method
        // returns false without sending.
        if (context != null && offer != null) {
            offerId = offer.getOfferId();
        }

        if (!SdkUtils.isValidString(offerId)) {
            Logger.error("Failed to find offer id for submit feedback");
            return false;
        }

        FeedbackForm form = new FeedbackForm();
        form.setAge(userAge);
        form.setGender(userGender);
        form.setReason(userReason);
        form.setOfferId(offerId);
        form.setHtmlForm(htmlForm);
        new SubmitFeedbackTask(context, form).send();

        // True only means send() was called; the delivery outcome is not reported here.
        return true;
    }

    public final void handleLoadError() {
        loadFailed = true;
        Logger.error("Could not load feedback html");
    }

    public ArrayList<View> getSubViews() {
        return subViews;
    }

    public void setOnReportSubmitListener(ReportListener reportListener) {
        this.reportListener = reportListener;
    }

    public interface ReportListener {
        void onSubmit(String gender, String age, String reason);
        void onClose();
    }
}
