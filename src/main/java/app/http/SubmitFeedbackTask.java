/*
 * Submits ad feedback to the endpoint from the "submit_feedback" tracker config. The constructor
 * looks the tracker up once, and getUrl, getParams and getMethod read it, falling back to an empty
 * string or GET when it or its fields are missing. There is no callback: handleResult only logs
 * success or failure together with the feedback's offer id.
 */
package app.http;

import android.content.Context;

import app.net.SdkUtils;
import app.net.TimeUtils;
import app.net.UrlConfig;
import core.ConfigManager;
import data.FeedbackData;
import data.TrackerConfig;
import logging.Logger;

public final class SubmitFeedbackTask extends BaseTask<Void,Void,String> {

	public TrackerConfig tracker;
	public FeedbackData feedback;

	public SubmitFeedbackTask(Context context, FeedbackData feedback) {
		super(context);
		this.tracker = ConfigManager.getInstance().getTracker("submit_feedback");
		this.feedback = feedback;
	}

	@Override
	public String getParams() {
		if (tracker!=null && SdkUtils.isValidString(tracker.getParams()))
			return TimeUtils.buildFeedbackParams(context, tracker.getParams(), feedback);
		else
			return "";
	}

	@Override
	public String getUrl() {
		if (tracker!=null && SdkUtils.isValidString(tracker.getUrl()))
		{
			String url = tracker.getUrl();
			// The default prefix is replaced by UrlConfig.baseUrl only when that base contains the
			// domain marker.
			if (UrlConfig.baseUrl.contains(UrlConfig.domainMarker))
				return url.replace("https://ads.example/api/", UrlConfig.baseUrl);
			else
				return url;
		}
		else
			return "";
	}

	@Override
	public HttpMethod getMethod() {
		if (tracker!=null)
			return tracker.getMethod();
		else
			return HttpMethod.GET;
	}

	@Override
	public String parseResponse(String response) { return response; }

	public void handleResult(String result) {

		String str = SdkUtils.isValidString(result) ? "successfully sent ad-feedback for offerId: ":
			"failed to send ad-feedback for offerId: ";
		Logger.info(str + feedback.getOfferId());
		
	}

	@Override
	public void onPostExecute(String result) {
		handleResult(result);
	}
}
