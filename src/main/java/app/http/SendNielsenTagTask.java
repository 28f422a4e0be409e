/*
 * Sends a tracking tag as a GET request to the URL carried by the given params object, with a
 * fixed set of query fields. getParams builds the query string from the params object, the device
 * type, the stored device id, the OS version, the tracking-allowed setting and the current
 * timestamp. getUrl returns the params URL only when it is a valid http URL. Failures in either
 * method are logged and yield an empty string. The response is only logged.
 */
package app.http;

import android.content.Context;
import android.content.res.Configuration;

import java.sql.Timestamp;

import ads.NielsenParams;
import app.net.Clock;
import app.net.HttpUtils;
import app.net.SdkUtils;
import core.AdSdk;
import data.Settings;
import logging.Logger;

public final class SendNielsenTagTask extends BaseTask<Void,Void,String> {

	public NielsenParams nielsenParams;

	public SendNielsenTagTask(Context context, NielsenParams nielsenParams) {
		super(context);
		this.nielsenParams = nielsenParams;
	}

	public static String getDeviceType(Context context) {
		// Under a GDPR restriction the type is empty, so the c8 field becomes just "devgrp,".
		if(AdSdk.getInstance().getPrivacy().isGDPRRestricted()) {return "";}
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// LARGE and XLARGE screens count as "TAB" and smaller sizes as "PHN", because the size
		// bits are compared in their ordered sequence.
		return ((screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) ? "TAB" : "PHN");
	}

	@Override
	public String getParams() {

		try {
			StringBuilder builder = new StringBuilder();

			// The query begins with "?" and joins key=value pairs with "&". A null nielsenParams
			// throws at the first getter, and the catch below then returns an empty string.
			builder.append("?");
			builder.append("ci"); 		builder.append("=");
			builder.append(nielsenParams.getContentId());		builder.append("&");
			builder.append("am"); 		builder.append("=");
			builder.append("3");		builder.append("&");
			builder.append("at"); 		builder.append("=");
			builder.append("view");		builder.append("&");
			builder.append("rt"); 		builder.append("=");
			builder.append("banner");	builder.append("&");
			builder.append("st"); 		builder.append("=");
			builder.append("image");	    builder.append("&");
			builder.append("ca"); 		builder.append("=");
			builder.append(nielsenParams.getCampaignId());	builder.append("&");
			builder.append("cr"); 		builder.append("=");
			builder.append(nielsenParams.getCreativeId());	builder.append("&");
			builder.append("pc"); 		builder.append("=");
			builder.append(nielsenParams.getPlacementCode());	builder.append("&");
			builder.append("ce"); 		builder.append("=");
			builder.append("sdkvendor");	builder.append("&");
			builder.append("c7"); 		builder.append("=");
			builder.append("osgrp,ANDROID");	    builder.append("&");
			builder.append("c8"); 		builder.append("=");
			builder.append("devgrp," + getDeviceType(context));	builder.append("&");
			builder.append("c9");       builder.append("=");
			builder.append("devid," + Settings.getInstance(context).getDeviceId());	builder.append("&");
			builder.append("c10"); 		builder.append("=");
			builder.append("plt,MBL");
			builder.append("&");
			builder.append("c12"); 		builder.append("=");
			builder.append("apv,8.0.0");
			builder.append("&");
			builder.append("c13"); 		builder.append("=");
			builder.append("asid," + nielsenParams.getAssetId());
			builder.append("&");
			builder.append("c14"); 		builder.append("=");
			builder.append("osver," + Clock.getOsVersion());
			builder.append("&");
			builder.append("uoo"); 		builder.append("=");
			// Appends the boolean from Settings as "true" or "false".
			builder.append(isTrackingAllowed());
			builder.append("&");
			builder.append("r");		builder.append("=");
			builder.append(getTimestamp());

			return builder.toString();
		}
		catch (Exception e) {
			Logger.info("failed to create parameters for sending nielsen tag");
		}

		return "";
	}

	@Override
	public String getUrl() {

		try {
			// A URL is returned only when it is non-empty and passes the http check; otherwise the
			// empty string falls through.
			if(SdkUtils.isValidString(nielsenParams.getUrl()) && HttpUtils.isHttpUrl(nielsenParams.getUrl())) {
				return nielsenParams.getUrl();
			}
		}
		catch (Exception e) {
			Logger.info("failed to create url for sending nielsen tag");
		}

		return "";
	}

	@Override
	public HttpMethod getMethod() {
		return HttpMethod.GET;
	}

	@Override
	public String parseResponse(String response) { return response; }

	public void handleResult(String result) {
		Logger.info(SdkUtils.isValidString(result) ? "successfully sent nielsen tag!" : "failed to send nielsen tag!");
	}

	public final String getTimestamp() {
		// Removes the space between the date and time parts of Timestamp.toString, so the value
		// can sit in the query without encoding.
		return new Timestamp(System.currentTimeMillis()).toString().replace(" ", "");
	}

	public final boolean isTrackingAllowed() {
		return Settings.getInstance(context).isTrackingAllowed();
	}

	@Override
	public void onPostExecute(String result) {
		handleResult(result);
	}
}
