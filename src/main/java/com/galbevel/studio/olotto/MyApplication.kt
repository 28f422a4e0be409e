package com.galbevel.studio.olotto

import android.graphics.Typeface
import base.BaseApplication
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Process-wide mutable state shared by the activities. Each var stays null until assigned, so
 * readers use ?. or !!.
 */
class MyApplication : BaseApplication() {

    companion object {
        var typeface: Typeface? = null
        var selectedLotto: String? = null
        var userLocale: String? = null
        var appTheme: String? = null
        var analytics: FirebaseAnalytics? = null
        var remoteConfig: com.google.firebase.remoteconfig.a_2? = null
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
         * Fixed ad unit ids, never reassigned.
         */
        val bannerAdUnitId = "ca-app-pub-0000000000000000/1111111111"
        val interstitialAdUnitId = "ca-app-pub-0000000000000000/1111111111"
        val rewardedAdUnitId = "ca-app-pub-0000000000000000/1111111111"
        val appOpenAdUnitId = "ca-app-pub-0000000000000000/2222222222"
        val nativeAdUnitId = "ca-app-pub-0000000000000000/2222222222"
        /**
         * These hosts carry no scheme, so any user must add one before opening them.
         */
        val apiBaseUrl = "primary-api.example/api/mysql3/android/thai/"
        val backupApiBaseUrl = "secondary-api.example/thai/mysql/android/"
        val webBaseUrl = "tertiary-api.example/api/"

        val lineUrl = "lin.ee/example"

        private val facebookUrl = "facebook.com/example/"
    }

}
