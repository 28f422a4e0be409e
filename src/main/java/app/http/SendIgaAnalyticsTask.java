/*
 * Sends an event id and a duration to the endpoint from the "iga_tracker" tracker config and
 * reports the outcome to an optional callback. The constructor stores the duration as minutes and
 * looks the tracker up once. getUrl, getParams and getMethod read the tracker and fall back to an
 * empty string or GET when it or its fields are missing. handleResult maps a valid response body
 * to onSuccess(null) and anything else to onFailure.
 */
package app.http;

import android.content.Context;

import app.net.SdkUtils;
import app.net.TimeUtils;
import app.net.UrlConfig;
import core.ConfigManager;
import data.TrackerConfig;
import logging.Logger;

public final class SendIgaAnalyticsTask extends BaseTask<Void,Void,String> {

	public TrackerConfig tracker;
	public String eventId;
	public float durationMinutes;
	public IgaResultCallback delegate;

	public interface IgaResultCallback extends ResultCallback{}

	public SendIgaAnalyticsTask(Context context, String eventId, long duration, IgaResultCallback delegate) {
		super(context);
		this.tracker = ConfigManager.getInstance().getTracker("iga_tracker");
		this.eventId = eventId;
		// Converts milliseconds to fractional minutes, so 90000 gives 90000/1000/60 = 1.5. The
		// float literal keeps the division from truncating to whole minutes.
		durationMinutes = duration/1000f/60;
		this.delegate = delegate;
	}

	@Override
	public String getParams() {
		if (tracker!=null && SdkUtils.isValidString(tracker.getParams()))
			return TimeUtils.buildIgaParams(context, tracker.getParams(), eventId, durationMinutes);
		else
			return "";
	}

	@Override
	public String getUrl() {
		if (tracker!=null && SdkUtils.isValidString(tracker.getUrl()))
		{
			String url = tracker.getUrl();
			// The default prefix is swapped for UrlConfig.baseUrl only when that base contains the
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

		if(delegate==null) {
			Logger.warn("resultDelegate for SendIGAAnalyticsTask not present, cannot notify result!");
			return;
		}

		if(SdkUtils.isValidString(result)) {
			delegate.onSuccess(null);
		}
		else {
			delegate.onFailure("failed to send IGA Analytics data!");
		}
	}

	@Override
	public void onPostExecute(String result) {
		handleResult(result);
	}
}
