/*
 * Sends a session's JSON details to the endpoint from the "session_tracker" tracker config and
 * reports the outcome to an optional callback. getParams serializes the JSON object to a string
 * for TimeUtils to build the parameters. getUrl and getMethod fall back to an empty string or GET
 * when the tracker or its fields are missing. handleResult maps a valid response body to
 * onSuccess(null) and anything else to onFailure with a message.
 */
package app.http;

import android.content.Context;

import org.json.JSONObject;

import app.net.SdkUtils;
import app.net.TimeUtils;
import app.net.UrlConfig;
import core.ConfigManager;
import data.TrackerConfig;
import logging.Logger;

public final class SendSessionDetailsTask extends BaseTask<Void,Void,String> {

	public TrackerConfig tracker;

	public interface SessionResultCallback extends ResultCallback{}

	public JSONObject sessionDetails;
	public SessionResultCallback delegate;

	public SendSessionDetailsTask(Context context, JSONObject sessionDetails, SessionResultCallback delegate) {
		super(context);
		this.tracker = ConfigManager.getInstance().getTracker("session_tracker");
		this.sessionDetails = sessionDetails;
		this.delegate = delegate;
	}

	@Override
	public String getParams() {
		if (tracker!=null && SdkUtils.isValidString(tracker.getParams()))
			return TimeUtils.buildSessionParams(context, tracker.getParams(), sessionDetails.toString());
		else
			return "";
	}

	@Override
	public String getUrl() {
		if (tracker!=null && SdkUtils.isValidString(tracker.getUrl()))
		{
			String url = tracker.getUrl();
			// The fixed default prefix is swapped for UrlConfig.baseUrl only when that base
			// contains the domain marker; otherwise the tracker URL is returned as configured.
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
			Logger.warn("resultDelegate for SendSessionDetailsTask not present, cannot notify result!");
			return;
		}

		if(SdkUtils.isValidString(result)) {
			delegate.onSuccess(null);
		}
		else {
			delegate.onFailure("failed to send session data!");
		}
	}

	@Override
	public void onPostExecute(String result) {
		handleResult(result);
	}
}
