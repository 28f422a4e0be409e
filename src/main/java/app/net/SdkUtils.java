package app.net;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.webkit.URLUtil;

import java.util.List;

import constants.VideoEvent;
import data.Settings;
import logging.Logger;
import model.AdCampaign;
import sdk.AdSdk;
import ads.vast.TrackingUrl;

public abstract class SdkUtils
{
	/**
	 * A null activity drops the runnable and only logs it.
	 */
	public static void runOnActivity(Runnable runnable,Activity activity)
	{
		if (activity!=null)
		{
			activity.runOnUiThread(runnable);
		}
		else
		{
			Logger.error("activity not found!");
		}
	}

	/**
	 * Validate the supplied configuration and store the user id in
	 * {@link Settings}
	 *
	 * @return is input valid and SDK is configured correctly
	 */
	public static boolean checkConfig()
	{
		// The app id is checked before the security key, and only the first failure is reported. A
		// missing user id does not fail the check; it is stored only when non-empty and a context
		// exists.
		if (!SdkUtils.isValidString(AdSdk.getInstance().getAppId()))
		{
			Logger.error("Provide a valid Application Id!");
			return false;
		}
		else if (!SdkUtils.isValidString(AdSdk.getInstance().getSecurityKey()))
		{
			Logger.error("Provide a valid Security Key!");
			return false;
		}
		else
		{
			if (StringUtils.isNotEmpty(AdSdk.getInstance().getUserId())
					&& AdSdk.getInstance().getContext() != null)
			{
				Settings.getInstance(AdSdk.getInstance().getContext()).setUserId(AdSdk.getInstance().getUserId());
			}
		}

		return true;
	}

	/**
	 * Checks networks availability
	 *
	 * @param context the application context
	 *
	 * @return device connected to the internet
	 */
	public static boolean checkInternet(Context context)
	{
		if (!Clock.isNetworkAvailable(context))
		{
			// A lost connection is recorded through ErrorTracker as well as the log.
			ErrorTracker.track(context,"Problem connecting to the internet. Please Check your Internet connection.");
			Logger.error("no internet connection: Problem connecting to the internet. Please Check your Internet connection.");
			return false;
		}

		return true;
	}

	/**
	 * A string utility
	 *
	 * @param str The string to be tested for validity
	 *
	 * @return the string is non empty and not null
	 */
	public static boolean isValidString(String str)
	{
		// Null, empty, and the literal "null" in any case or with surrounding spaces are invalid.
		// A whitespace-only string such as "  " is still valid.
		if (null==str)
		{
			return false;
		}
		else if (str.isEmpty())
		{
			return false;
		}
		else if ("null".equalsIgnoreCase(str.trim()))
		{
			return false;
		}
		return true;
	}

	/**
	 * Check if a tracker of given type exists in the VAST
	 *
	 * @param videoEvent the video event
	 * @param adCampaign the campaign having all the trackers
	 *
	 * @return the VAST has the tracker
	 */
	public static boolean hasTrackers(VideoEvent videoEvent,AdCampaign adCampaign)
	{
		// The campaign and its tracker map must be non-null. An absent or empty list counts as no
		// trackers.
		List<TrackingUrl> trackingUrls=adCampaign.getTrackers().get(videoEvent.getValue());
		return (trackingUrls!=null && !trackingUrls.isEmpty());
	}

	/**
	 * Sanity checks
	 *
	 * @param context the application context
	 *
	 * @return all required permissions are in place
	 */
	public static boolean checkPermissions(Context context)
	{
		Logger.info("checking permissions...");

		// INTERNET is checked first, and only the first missing permission is logged.
		if (!StringUtils.hasPermission(context,android.Manifest.permission.INTERNET,true))
		{
			Logger.warn("missing permission: android.permission.INTERNET");
			return false;
		}
		else if (!StringUtils.hasPermission(context,android.Manifest.permission.ACCESS_NETWORK_STATE,true))
		{
			Logger.warn("missing permission: android.permission.ACCESS_NETWORK_STATE");
			return false;
		}
		return true;
	}

	/**
	 * Validated as Web Url
	 *
	 * @param url url as string
	 */
	public static boolean isValidWebUrl(String url)
	{
		// Both URLUtil and Patterns.WEB_URL must accept the URL; the pattern is matched against
		// the lowercased form.
		if (URLUtil.isValidUrl(url))
		{
			if (Patterns.WEB_URL.matcher(url.toLowerCase()).matches())
			{
				return true;
			}
		}
		return false;
	}
}
