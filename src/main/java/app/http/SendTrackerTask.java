/*
 * Fires a GET request to a given tracker URL. When that request fails, it sends a second request
 * to the endpoint from the "failed_tracker" config. sendRequest is overridden to call getUrl, send
 * through HttpUtils and return the body on success. On an unsuccessful response or an exception it
 * calls sendFailedTracker with the URL and returns null. buildFailedTrackerUrl builds that second
 * URL from the failed URL and the app id. No result handling happens afterward.
 */
package app.http;

import android.content.Context;

import java.util.UUID;

import app.net.HttpUtils;
import app.net.SdkUtils;
import app.net.TimeUtils;
import app.net.UrlConfig;
import core.ConfigManager;
import data.TrackerConfig;
import exceptions.HttpException;
import logging.Logger;
import session.SessionManager;

public final class SendTrackerTask extends BaseTask<Void,Void,String> {
	
	public String trackerUrl;
	public String appId;
	public TrackerConfig failedTracker;

	public SendTrackerTask (Context context, String trackerUrl, String appId) {
		super(context);
		failedTracker = ConfigManager.getInstance().getTracker("failed_tracker");
		this.trackerUrl = trackerUrl;
		this.appId = appId;
	}

	@Override
	public String getParams() {
		return "";
	}

	@Override
	public String getUrl() {
		// getUrl writes the trimmed, substituted value back into the field, so a later call finds
		// no placeholder left to replace.
		trackerUrl = trackerUrl.trim();
		try
		{
			if(trackerUrl.contains("[TELLALIN_SESSION_ID]")){
				UUID uuid = SessionManager.getActiveSessionId();
				// The placeholder becomes the active session id, or disappears when no session is
				// active.
				trackerUrl = trackerUrl.replace("[TELLALIN_SESSION_ID]", uuid != null ? uuid.toString() : "" );
			}
		}catch (Exception e){
			// If substitution throws, the failed-tracker URL is returned in place of the tracker
			// URL.
			return buildFailedTrackerUrl(trackerUrl);
		}
		Logger.warn("Sending Tracker = "+trackerUrl);
		return trackerUrl;
	}

	@Override
	public HttpMethod getMethod() {
		return HttpMethod.GET;
	}

	@Override
	public String parseResponse(String response) { return response; }

	@Override
	public String sendRequest(Void... params) {
		String classTag = SendTrackerTask.class.getSimpleName();
		Logger.warn("executing "+ classTag +"...");

		String url = null;
		try {
			url = getUrl();
			Logger.debug("Calling SendTrackerTask with url "+ url);
			Logger.warn("Calling SendTrackerTask with url "+ url);
			HttpResponse httpResponse = HttpUtils.sendGetRequest(url,context);
			Logger.warn(classTag + ", response: " + httpResponse.toString());
			// Only a successful response returns a body; every other path ends at the null return
			// below.
			if(httpResponse.success) {
				Logger.info("successfully sent tracker!");
				return parseResponse(httpResponse.body);
			}
			else {
				Logger.info("failed to send tracker!");
				sendFailedTracker(url);
			}
		}
		catch (Exception e) {
			sendFailedTracker(url);
			Logger.error("failed to execute "+ classTag +"!", e);
		}
		
		return null;
	}

	/**
	 * Does nothing, so the result passed by onPostExecute is discarded.
	 */
	public void handleResult(String result){ }

	//----------------------------------------------------------------SEND FAILED TRACKER-----------------------------------------------------------------------

	public final void sendFailedTracker(String url){
		try {
			String failedUrl = buildFailedTrackerUrl(url);
			Logger.warn("Calling SendFailedTrackerTask with url "+ failedUrl);
			HttpResponse httpResponse = HttpUtils.sendGetRequest(failedUrl,context);
			Logger.warn("SendFailedTracker response: " + httpResponse.toString());
		} catch (HttpException hte) {
			Logger.error("SendFailedTracker failed with ", hte);
		}
	}

	/**
	 * Needs a failed-tracker config with a valid URL and params, plus a valid failed URL;
	 * otherwise returns an empty string. The base prefix is swapped as in the other tasks, then
	 * params built from the failed URL and app id are appended.
	 */
	public final String buildFailedTrackerUrl(String url){
		if (failedTracker != null && SdkUtils.isValidString(url) && SdkUtils.isValidString(failedTracker.getUrl()) && SdkUtils.isValidString(failedTracker.getParams())) {
			String failedTrackerUrl = failedTracker.getUrl();
			if (UrlConfig.baseUrl.contains(UrlConfig.domainMarker))
				failedTrackerUrl = failedTrackerUrl.replace("https://ads.example/api/", UrlConfig.baseUrl);
			failedTrackerUrl += TimeUtils.buildFailedTrackerParams(context,failedTracker.getParams(),url,appId);
			Logger.debug("Calling SendTrackerTask Failed with url "+ failedTrackerUrl);
			return failedTrackerUrl;
		}
		return "";
	}
	//----------------------------------------------------------------SEND FAILED TRACKER-----------------------------------------------------------------------

	@Override
	public void onPostExecute(String result) {
		handleResult(result);
	}
}
