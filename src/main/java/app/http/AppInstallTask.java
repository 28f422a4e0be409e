/*
 * Reports an app install to the endpoint taken from the "app_install_tracker" tracker config. The
 * constructor looks the tracker up once, and getUrl, getParams and getMethod read it, falling back
 * to an empty string or GET when it or its fields are missing. onPostExecute passes the response
 * to handleResult, which sets the install-notified flag in Settings only when the body is a valid
 * string.
 */
package app.http;

import android.content.Context;

import app.net.SdkUtils;
import app.net.TimeUtils;
import app.net.UrlConfig;
import core.ConfigManager;
import data.Settings;
import data.TrackerConfig;
import logging.Logger;

public final class AppInstallTask extends BaseTask<Void,Void,String> {

	public final TrackerConfig tracker;

	public AppInstallTask (Context context) {
		super(context);
		tracker = ConfigManager.getInstance().getTracker("app_install_tracker");
	}

	@Override
	public String getParams() {
		if (tracker!=null && SdkUtils.isValidString(tracker.getParams()))
			return TimeUtils.buildAppInstallParams(context, tracker.getParams());
		else
			return "";
	}

	@Override
	public String getUrl() {
		if (tracker!=null && SdkUtils.isValidString(tracker.getUrl()))
		{
			String url = tracker.getUrl();
			// The fixed default prefix in the tracker URL is swapped for UrlConfig.baseUrl only
			// when that base contains the domain marker; otherwise the tracker URL is returned
			// unchanged.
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

		if(SdkUtils.isValidString(result)) {
			Logger.info("successfully notified app install!");
			Settings.getInstance(context).setAppInstallNotified(true);
		}
		else {
			Logger.info("failed to notify app install!");
		}
		
	}

	@Override
	public void onPostExecute(String result) {
		handleResult(result);
	}
}
