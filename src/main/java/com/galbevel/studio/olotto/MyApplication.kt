/*
 * Keeps state for the whole process in the companion object, shared by every screen: the typeface,
 * the analytics and remote config handles, display strings, ad unit ids and endpoint bases. The
 * values last only as long as the process, and nothing here stores them. Nullable fields without a
 * default stay null until they are assigned, so readers must allow for null.
 */
package com.galbevel.studio.olotto

import android.graphics.Typeface
import base.BaseApplication
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class MyApplication : BaseApplication() {

    companion object {
        /**
         * The activities shown assign this to their titles and text views; while it is null, those
         * views keep the default font.
         */
        var typeface: Typeface? = null
        var selectedLotto: String? = null
        var userLocale: String? = null
        var appTheme: String? = null
        /**
         * Screens call logEvent through ?., so while this is null, logging is skipped without
         * error.
         */
        var analytics: FirebaseAnalytics? = null
        var remoteConfig: FirebaseRemoteConfig? = null
        var lotteryName: String? = null
        var drawDate: String? = null
        var prizeAmount: String? = null
        var resultsUrl: String? = null
        var drawTime: String? = null
        var lastUpdated: String? = null
        var sourceTitle: String? = null
        var appVersion: String? = null
        var shareMessage: String? = null
        var contactPhone: String? = null
        var marketingText: String? = null
        var footerNote: String? = null
        var headerNote: String? = null
        /**
         * Ad unit ids. The banner and interstitial ids are replaced by the remote config values.
         */
        var bannerAdUnitId: String? = "ca-app-pub-0000000000000000/1111111111"
        /**
         * Declared as var so it can be replaced while the app runs, unlike the val ids below it.
         */
        var interstitialAdUnitId: String? = "ca-app-pub-0000000000000000/1111111111"
        val rewardedAdUnitId = "ca-app-pub-0000000000000000/1111111111"
        val appOpenAdUnitId = "ca-app-pub-0000000000000000/2222222222"
        val nativeAdUnitId = "ca-app-pub-0000000000000000/2222222222"
        /**
         * These bases are stored without a scheme prefix.
         */
        val apiBaseUrl = "primary-api.example/api/mysql3/android/thai/"
        val backupApiBaseUrl = "secondary-api.example/thai/mysql/android/"
        val webBaseUrl = "tertiary-api.example/api/"

        /**
         * Declared as var with a default, so a different link can replace it while the app runs.
         */
        var lineUrl: String? = "lin.ee/example"

        var facebookUrl: String? = "facebook.com/example/"

        val fallbackInterstitialAdUnitId = "ca-app-pub-0000000000000000/2222222222"
        val pushInterstitialAdUnitId: String? = "ca-app-pub-0000000000000000/1111111111"
        val pushFallbackAdUnitId = "ca-app-pub-0000000000000000/2222222222"

        /**
         * Remote config values, read at start (SlashActivity).
         */
        var bannerMalayAdUnitId: String? = null
        var bannerContentAdUnitId: String? = null
        var interstitialContentAdUnitId: String? = null
        var apiPath1: String? = null
        var apiPath2: String? = null
        var apiPathNews: String? = null
        var emergencyStatus: String? = null
        var emergencyUrl: String? = null
        /**
         * While this is null, EmergencyActivity shows an empty message.
         */
        var emergencyText: String? = null
        var launchesUnitPrompt: String? = null
        var rateDialogStyle: String? = null
        /**
         * Kept as a String, so numeric use requires parsing it first.
         */
        var mainAdsDelay: String? = null
    }

}
