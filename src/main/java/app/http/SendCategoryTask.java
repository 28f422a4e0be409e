/*
 * Sends the caller's category string to the endpoint from the "post_categories_count" tracker
 * config and reports the outcome to an optional callback. The tracker is looked up once in the
 * constructor, and getUrl, getParams and getMethod read it, falling back to an empty string or GET
 * when it or its fields are missing. handleResult calls onSuccess with null for any valid response
 * body and onFailure with a message otherwise.
 */
package app.http;

import android.content.Context;

import app.net.SdkUtils;
import app.net.TimeUtils;
import app.net.UrlConfig;
import core.ConfigManager;
import data.TrackerConfig;
import logging.Logger;

public final class SendCategoryTask extends BaseTask<Void,Void,String> {

	public TrackerConfig tracker;
	public String categoryData;
	public CategoryResultCallback delegate;

	public interface CategoryResultCallback extends ResultCallback{}

	public SendCategoryTask(Context context, String params, CategoryResultCallback delegate) {
		super(context);
		this.tracker = ConfigManager.getInstance().getTracker("post_categories_count");
		this.categoryData = params;
		this.delegate = delegate;
	}

	@Override
	public String getParams() {
		if (tracker!=null && SdkUtils.isValidString(tracker.getParams()))
			return TimeUtils.buildCategoryParams(context, tracker.getParams(), categoryData);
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

		if(delegate==null) {
			Logger.warn("resultDelegate for SendCategoryTask not present, cannot notify result!");
			return;
		}

		if(SdkUtils.isValidString(result)) {
			delegate.onSuccess(null);
		}
		else {
			delegate.onFailure("failed to send category data!");
		}
	}

	@Override
	public void onPostExecute(String result) {
		handleResult(result);
	}
}
