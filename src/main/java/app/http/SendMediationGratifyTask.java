/*
 * Sends mediation data to the endpoint from the "gratification_tracker" tracker config. The
 * constructor looks the tracker up once, and getUrl, getParams and getMethod read it, falling back
 * to an empty string or GET when it or its fields are missing. There is no callback: onPostExecute
 * hands the response to handleResult, which only logs whether the body was a valid string.
 */
package app.http;

import android.content.Context;

import app.net.SdkUtils;
import app.net.TimeUtils;
import app.net.UrlConfig;
import core.ConfigManager;
import data.MediationData;
import data.TrackerConfig;
import logging.Logger;

public final class SendMediationGratifyTask extends BaseTask<Void,Void,String> {

	public TrackerConfig tracker;
	public final MediationData mediationData;

	public SendMediationGratifyTask(Context context, MediationData params) {
		super(context);
		tracker = ConfigManager.getInstance().getTracker("gratification_tracker");
		mediationData = params;
	}

	@Override
	public String getParams() {
		if (tracker!=null && SdkUtils.isValidString(tracker.getParams()))
			return TimeUtils.buildGratifyParams(context, tracker.getParams(), mediationData);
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

		Logger.info(SdkUtils.isValidString(result) ? "successfully sent mediation gratify": "failed to sent mediation gratify");
		
	}

	@Override
	public void onPostExecute(String result) {
		handleResult(result);
	}
}
