/*
 * Logs an analytics event named by the category argument with an empty parameter bundle. A
 * NullPointerException from the logging call is caught and the event is dropped silently.
 */
package com.galbevel.studio.olotto.firebase;

import android.os.Bundle;

import com.galbevel.studio.olotto.MyApplication;

public class FirebaseAnalyticsTrack {

	public static void trackEvent(String category, String action, String label) {
		try {
			Bundle params = new Bundle();
			MyApplication.Companion.getAnalytics().logEvent(category, params);
		} catch (NullPointerException e) {

		}
		
	}

	public static void trackEvent(String category, String action) {
		try {
			Bundle params = new Bundle();
			MyApplication.Companion.getAnalytics().logEvent(category, params);
		} catch (NullPointerException e) {
			
		}
	}

}
