/*
 * Sends per-network event counts to the endpoint from the "network_event_tracker" tracker config
 * and reports the outcome to an optional callback. getParams turns the stored list into a JSON
 * array with toJsonArray and passes it to TimeUtils to build the request parameters. getUrl and
 * getMethod fall back to an empty string or GET when the tracker or its fields are missing.
 * handleResult maps a valid response body to onSuccess(null) and anything else to onFailure.
 */
package app.http;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.net.SdkUtils;
import app.net.TimeUtils;
import app.net.UrlConfig;
import core.ConfigManager;
import data.TrackerConfig;
import logging.Logger;
import session.EventCount;

public final class SendNetworkTrackerTask extends BaseTask<Void,Void,String> {

	public TrackerConfig tracker;

	public interface NetworkResultCallback extends ResultCallback{}

	public List networkEvents;
	public NetworkResultCallback delegate;

	public SendNetworkTrackerTask(Context context, List networkEvents, NetworkResultCallback delegate) {
		super(context);
		this.tracker = ConfigManager.getInstance().getTracker("network_event_tracker");
		this.networkEvents = networkEvents;
		this.delegate = delegate;
	}

	/**
	 * Each list element is cast to EventCount and becomes an object with network_id, event and
	 * count. For example, two events yield a two-element array in list order.
	 */
	public static JSONArray toJsonArray(List networkEvents) {
		JSONArray jsonArray=new JSONArray();
		for(EventCount networkEvent : (List<EventCount>) networkEvents){
			JSONObject jsonObject=new JSONObject();
			try {
				jsonObject.put("network_id",networkEvent.getId());
				jsonObject.put("event",networkEvent.getType());
				jsonObject.put("count",networkEvent.getCount());
			} catch (Throwable e) {
				Logger.error("Creating Tracking json failed", e);
				continue;
			}
			jsonArray.put(jsonObject);
		}
		return jsonArray;
	}

	@Override
	public String getParams() {
		if (tracker!=null && SdkUtils.isValidString(tracker.getParams()))
			return TimeUtils.buildNetworkParams(context, tracker.getParams(), toJsonArray(networkEvents));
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
			Logger.warn("resultDelegate for SendNetworkTrackerTask not present, cannot notify result!");
			return;
		}

		if(SdkUtils.isValidString(result)) {
			delegate.onSuccess(null);
		}
		else {
			delegate.onFailure("failed to send network tracker data!");
		}
	}

	@Override
	public void onPostExecute(String result) {
		handleResult(result);
	}
}
