/*
 * Runs the launch screen of the app. onCreate fixes the orientation, starts the ad and analytics
 * SDKs, requests a review flow, fetches the messaging token and remote config into shared
 * MyApplication fields, and sets the title font. onStart does its work only in the instance that
 * is already in its target orientation. There it either shows a no-connection dialog, or reads the
 * saved tab and launch count, may start an interstitial load, and runs DataLoadTask. That task
 * fetches draws or news in the background and parses them into MainActivity.accessors, and its
 * result picks EmergencyActivity, MainActivity or ErrorActivity, with AdWaitTask polling for an
 * interstitial when none is ready yet.
 */
package com.galbevel.studio.olotto

import com.jirbo.adcolony.AdColonyBundleBuilder
import app.api.LottoApi
import app.api.LotteryApiClient
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.adcolony.sdk.AdColony
import com.applovin.sdk.AppLovinPrivacySettings
import com.galbevel.studio.olotto.error.ErrorActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ironsource.mediationsdk.IronSource
import com.jirbo.adcolony.AdColonyAdapter

import java.util.ArrayList
import java.util.HashMap

import model.ItemStore
import network.NetworkStatus

import org.json.JSONArray
import org.json.JSONException

import push.TokenSender

@Suppress("DEPRECATION", "unused")
class SlashActivity : Activity() {
    /**
     * Shared across instances: interstitialAd is written by every load callback and read by
     * DataLoadTask and AdWaitTask. The handlers are static, so the listeners registered in
     * onCreate pass in the activity they need.
     */
    companion object {
        /**
         * Limit on AdWaitTask reschedules, compared with <= against retryCount in
         * AdWaitTask.onPostExecute.
         */
        private val maxRetries: Int = 7
        /**
         * Null means no ad is ready. Any load failure sets it back to null, even if an earlier
         * load had filled it.
         */
        var interstitialAd: InterstitialAd? = null
        // Function to handle review task completion
        private fun onReviewComplete(request: Task<*>) {
            // The ReviewInfo is stored only on success; on failure the accessor keeps its earlier
            // value.
            if (request.isSuccessful) {
                MainActivity.accessors.reviewInfo = (request.result as ReviewInfo)
            }
        }
        
        
        // Function to handle token fetching completion
        private fun onTokenFetched(activity: SlashActivity, task: Task<*>) {
            // On failure the token is only logged and no upload starts.
            if (!task.isSuccessful) {
                Log.w("TOKEN", "Fetching FCM registration token failed", task.exception)
                return
            }
            // The token is set on the task before execute(), because runTokenUpload reads that
            // field rather than its varargs; the upload runs off the main thread for the given
            // activity.
            val token = task.result!! as String
            with(activity.TokenUploadTask()) {
                this.token = token
                execute()
            }
        }

        // Function to handle remote config fetch completion
        private fun onRemoteConfigFetched(task: Task<*>) {
            // activate() runs only after a successful fetch, yet every key below is reread either
            // way, so after a failed fetch the fields keep the values already active or the
            // defaults.
            if (task.isSuccessful) {
                MyApplication.remoteConfig?.activate()
            }
            MyApplication.bannerAdUnitId = MyApplication.remoteConfig?.getString("ads_banner_key")
            MyApplication.bannerMalayAdUnitId = MyApplication.remoteConfig?.getString("ads_banner_malay_key")
            MyApplication.interstitialAdUnitId = MyApplication.remoteConfig?.getString("ads_inter_key")
            MyApplication.bannerContentAdUnitId = MyApplication.remoteConfig?.getString("ads_banner_content_key")
            MyApplication.interstitialContentAdUnitId = MyApplication.remoteConfig?.getString("ads_inter_content_key")
            MyApplication.apiPath1 = MyApplication.remoteConfig?.getString("api_path1")
            MyApplication.apiPath2 = MyApplication.remoteConfig?.getString("api_path2")
            // apiPathNews is assigned only here and not in onCreate's first read, so until this
            // callback runs it keeps whatever MyApplication itself holds.
            MyApplication.apiPathNews = MyApplication.remoteConfig?.getString("api_path_news")
            MyApplication.emergencyStatus = MyApplication.remoteConfig?.getString("emergency_status")
            MyApplication.emergencyUrl = MyApplication.remoteConfig?.getString("emergency_url")
            MyApplication.emergencyText = MyApplication.remoteConfig?.getString("emergency_text")
            MyApplication.lineUrl = MyApplication.remoteConfig?.getString("line_url")
            MyApplication.facebookUrl = MyApplication.remoteConfig?.getString("facebook_url")
            MyApplication.launchesUnitPrompt = MyApplication.remoteConfig?.getString("launches_unit_prompt")
            MyApplication.rateDialogStyle = MyApplication.remoteConfig?.getString("ratedialog_style")
            MyApplication.mainAdsDelay = MyApplication.remoteConfig?.getString("main_ads_delay")
        }

        // Function to handle exit dialog action
        private fun onExitClicked(dialog: Dialog, activity: SlashActivity, view: View) {
            dialog.dismiss()
            // Finishing the splash ends the launch; nothing has been loaded in this branch.
            activity.finish()
        }

        // Function to handle WiFi settings dialog action
        private fun onWifiSettingsClicked(activity: SlashActivity, dialog: Dialog, view: View) {
            // The activity is not finished, so when the user comes back onStart runs again,
            // repeats the connection check and shows a new dialog if still offline.
            activity.startActivity(Intent("android.settings.WIFI_SETTINGS"))
            dialog.dismiss()
        }

        // Function to handle subscribe task completion
        private fun onSubscribeComplete(task: Task<*>) {
            // The subscription outcome is only logged; nothing else depends on it.
            val msg = if (!task.isSuccessful) "Subscribe failed" else "Subscribed"
            Log.d("Token", msg)
        }
    }

    /**
     * Title and subtitle views, looked up in onCreate so the app typeface can be applied to them.
     */
    private var titleView: TextView? = null
    private var subtitleView: TextView? = null
    private var isOrientationLocked = false
    /**
     * Counts AdWaitTask reschedules. It is held per instance, so a recreated activity starts again
     * at 0.
     */
    private var retryCount = 0

    /**
     * Runs on DataLoadTask's background thread. Element 0 of results holds draw objects; each one
     * is copied into an ItemStore and written to currentCache, so with three draws the cache ends
     * on the third. A JSONException, for example a missing "fifth" key, stops that loop and keeps
     * whatever was already stored.
     */
    private fun parseResults(results: JSONArray) {
        try {
            val draws = results.getJSONArray(0)
            for (i in 0 until draws.length()) {
                val draw = draws.getJSONObject(i)
                val map: HashMap<String, String> = hashMapOf(
                    "date" to draw.getString("date"),
                    "first" to draw.getString("first"),
                    "threeDigit" to draw.getString("threeDigit"),
                    "threeDigitBack" to draw.getString("threeDigitBack"),
                    "twoDigit" to draw.getString("twoDigit"),
                    "sameFirst" to draw.getString("sameFirst"),
                    "second" to draw.getString("second"),
                    "third" to draw.getString("third"),
                    "forth" to draw.getString("forth"),
                    "fifth" to draw.getString("fifth")
                )
                MainActivity.accessors.currentCache = ItemStore(map)
            }
        } catch (_: JSONException) {
        }

        // Element 1 holds history entries with date and id. historyItems is replaced only after
        // the whole array parses, so one bad entry leaves the previous list in place.
        val historyList = ArrayList<ItemStore>()
        try {
            val historyArray = results.getJSONArray(1)
            for (i in 0 until historyArray.length()) {
                val item = historyArray.getJSONObject(i)
                historyList.add(ItemStore().apply {
                    date = item.getString("date")
                    id = item.getString("id")
                })
            }
            MainActivity.accessors.historyItems = historyList
        } catch (_: JSONException) {
        }
    }
    /**
     * Creates the review manager and requests review info right away. Both end up on
     * MainActivity.accessors, the info only when the request succeeds.
     */
    private fun requestReview() {
        MainActivity.accessors.apply {
            reviewManager = ReviewManagerFactory.create((this@SlashActivity))
            reviewManager!!.requestReviewFlow().addOnCompleteListener { request ->
                onReviewComplete(request)
            }
        }
    }
    /**
     * Picks the ad unit through exceptions. A null interstitialAdUnitId makes the !! throw, which
     * falls through to the fallback unit. If the fallback load throws as well, the outer catch
     * tries the primary and then the fallback once more, each branch with its own callback class
     * filling the shared interstitialAd.
     */
    private fun loadInterstitial() {
        val adRequest = AdRequest.Builder().build()
        try {
            intent.extras?.getInt("push", 0)

                try {
                    InterstitialAd.load(this,
                        MyApplication.interstitialAdUnitId!!, adRequest,
                        AdLoadCallbackFirst()
                    )
                } catch (_: Exception) {
                    InterstitialAd.load(this, MyApplication.fallbackInterstitialAdUnitId, adRequest,
                        AdLoadCallbackSecond()
                    )
                }
        }
        catch (_: Exception) {
            try {
                InterstitialAd.load(
                    this,
                    MyApplication.interstitialAdUnitId!!,
                    adRequest,
                    AdLoadCallbackThird()
                )
            } catch (_: Exception) {
                InterstitialAd.load(
                    this,
                    MyApplication.fallbackInterstitialAdUnitId,
                    adRequest,
                    AdLoadCallbackFourth()
                )
            }
        }
    }
    /**
     * Subscribes this install to the datachange messaging topic.
     */
    private fun subscribeToDataChange() {
        FirebaseMessaging.getInstance()
            .subscribeToTopic("datachange")
            .addOnCompleteListener { task ->
                onSubscribeComplete(task)
            }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // initial crashlytics
        FirebaseCrashlytics.getInstance()

        // The ads SDK is started here, before onStart may call loadInterstitial.
        MobileAds.initialize(this)

        // isOrientationLocked is true only when the activity already has its target orientation.
        // Changing requestedOrientation recreates the activity, so only the instance created in the
        // new orientation does onStart's work.
        if (this.resources.getBoolean(R.bool.portrait_only)) {
            if (this.resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
                this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                this.isOrientationLocked = false
            } else {
                this.isOrientationLocked = true
            }
        } else {
            if (this.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                this.isOrientationLocked = false
            } else {
                this.isOrientationLocked = true
            }
        }

        this.setContentView(R.layout.activity_slash)

        // Initial in-app review dialog
        this@SlashActivity.apply {
            requestReview()
        }

        // ad network consent and AdColony setup
        AppLovinPrivacySettings.setHasUserConsent(true)
        AppLovinPrivacySettings.setDoNotSell(true)

        AdColonyBundleBuilder.setShowPrePopup(true)
        AdColonyBundleBuilder.setShowPostPopup(true)

        val extras = AdColonyBundleBuilder.build()


        AdRequest.Builder().addNetworkExtrasBundle(
            AdColonyAdapter::class.java,
            extras
        ).build()
        AdColony.configure(
            this@SlashActivity,
            "YOUR_ADCOLONY_APP_ID",
            "YOUR_ADCOLONY_ZONE_ID_1",
            "YOUR_ADCOLONY_ZONE_ID_2"
        )

        // subscribe firebase session token
        this.apply {
            // Captured so the static onTokenFetched can build a TokenUploadTask bound to this
            // instance.
            val activity = this
            FirebaseMessaging.getInstance()
                .token
                .addOnCompleteListener { task ->
                    onTokenFetched(activity, task)
                }
        }

        // initial global accessor
        MyApplication.apply {
            // Obtain the FirebaseAnalytics instance.
            analytics = FirebaseAnalytics.getInstance(this@SlashActivity)

            // Remote firebase config
            remoteConfig = FirebaseRemoteConfig.getInstance()
            // The reads below run right after the defaults are requested and before any fetch, so
            // they take the locally active or default values. onRemoteConfigFetched later
            // overwrites the same fields.
            remoteConfig?.setDefaultsAsync(R.xml.remote_config_defaults)
            bannerAdUnitId = remoteConfig?.getString("ads_banner_key")
            bannerMalayAdUnitId = remoteConfig?.getString("ads_banner_malay_key")
            interstitialAdUnitId = remoteConfig?.getString("ads_inter_key")
            bannerContentAdUnitId = remoteConfig?.getString("ads_banner_content_key")
            interstitialContentAdUnitId = remoteConfig?.getString("ads_inter_content_key")
            apiPath1 = remoteConfig?.getString("api_path1")
            apiPath2 = remoteConfig?.getString("api_path2")
            emergencyStatus = remoteConfig?.getString("emergency_status")
            emergencyUrl = remoteConfig?.getString("emergency_url")
            emergencyText = remoteConfig?.getString("emergency_text")
            lineUrl = remoteConfig?.getString("line_url")
            facebookUrl = remoteConfig?.getString("facebook_url")
            launchesUnitPrompt = remoteConfig?.getString("launches_unit_prompt")
            rateDialogStyle = remoteConfig?.getString("ratedialog_style")
            mainAdsDelay = remoteConfig?.getString("main_ads_delay")

            // A zero minimum interval lets every launch fetch from the server instead of being
            // served a cached result.
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build()
            remoteConfig?.setConfigSettingsAsync(configSettings)
            // fetch() alone does not apply the new values; the callback activates them and rereads
            // the keys.
            remoteConfig?.fetch()!!.addOnCompleteListener { task ->
                onRemoteConfigFetched(task)
            }
        }


        this@SlashActivity.apply {
            subscribeToDataChange()
        }

        // Font & typeface
        MyApplication.apply {
            // Loaded once into MyApplication, so the title views and the no-connection dialog
            // share the same Typeface.
            typeface = Typeface.createFromAsset(assets, "font/Anakotmai-Medium.ttf")
        }


        this@SlashActivity.apply {
            // The !! below fails if the layout lacks either id.
            titleView = findViewById(R.id.txt_title)
            subtitleView = findViewById(R.id.txt_subtitle)

            // Changing font in the application
            titleView!!.typeface = MyApplication.typeface
            subtitleView!!.typeface = MyApplication.typeface
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this@SlashActivity.menuInflater.inflate(R.menu.menu_slash, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The settings item is consumed without any action; other items go to the framework.
        val handle = when (item.itemId) {
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }

        return handle
    }

    override fun onPause() {
        super.onPause()
        // IronSource is told about this activity's pause and resume, as its SDK expects.
        IronSource.onPause(this)
    }

    override fun onResume() {
        super.onResume()

        // Analytic the screen visit track

        val params = Bundle()
        // A screen_view event is logged on every resume, so coming back from Wi-Fi settings logs
        // another one.
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SlashScreen")
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SlashActivity")

        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)


        // start ironsource event
        IronSource.onResume(this)
    }

    override fun onStart() {
        super.onStart()

        this@SlashActivity.apply {
            // Skipped in the instance about to be recreated for orientation, so the network check
            // and data load happen once.
            if (isOrientationLocked) {
                // Checking internet connectivity
                val networkStatus = NetworkStatus(this@SlashActivity)

                // When offline, only the dialog is shown; DataLoadTask starts only in the online
                // branch.
                if (!networkStatus.isConnected()) {
                    val builder = Dialog(this@SlashActivity)
                    builder.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    builder.setContentView(R.layout.dialog_no_internet)

                    val txtNoInternet = builder.findViewById<TextView>(R.id.txt_no_internet)
                    txtNoInternet.setTypeface(MyApplication.typeface)

                    val txtContactMessage = builder.findViewById<TextView>(R.id.txt_contact_message)
                    txtContactMessage.setTypeface(MyApplication.typeface)

                    val button = builder.findViewById<Button>(R.id.btn_exit)
                    // Set the text font in the dialog box (notice, we are using the app typeface object).
                    button.setTypeface(MyApplication.typeface)
                    button.setOnClickListener { view ->
                        onExitClicked(builder, activity = this@SlashActivity, view)
                    }

                    val btnWifiSetting = builder.findViewById<Button>(R.id.btn_wifi_setting)
                    // Set the text font in the dialog box (notice, we are using the app typeface object).
                    btnWifiSetting.setTypeface(MyApplication.typeface)
                    btnWifiSetting.setOnClickListener { view ->
                        onWifiSettingsClicked(
                            activity = this@SlashActivity,
                            builder,
                            view
                        )
                    }

                    builder.show()

                } else {

                    MainActivity.accessors.apply {
                        // selectedTab comes from lastSelect, default 0, and later decides in
                        // DataLoadTask whether draws or news are fetched.
                        preferences = getSharedPreferences(appName, MODE_PRIVATE)
                        selectedTab = preferences!!.getInt("lastSelect", 0)
                    }

                    // Load interstitial ads after the first launch
                    val getHowManyLaunches = this@SlashActivity
                        .getSharedPreferences("appraterthai_octoboy", MODE_PRIVATE).getLong(
                            "launch_count",
                            0
                        )

                    // The launch counter is only read here. With 0, as on a first launch or when
                    // the key is missing, no interstitial is requested, so a null interstitialAd
                    // sends DataLoadTask into the full AdWaitTask retry cycle.
                    if (getHowManyLaunches >= 1) {
                        loadInterstitial()
                    }

                    // Get data from the server
                    DataLoadTask().execute()
                }
            }
        }
    }
    /**
     * All four callback classes behave the same: success stores the ad in the companion slot and
     * failure clears it. They differ only in which load branch uses them.
     */
    class AdLoadCallbackFirst: InterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: InterstitialAd) {
            interstitialAd = ad
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            interstitialAd = null
        }
    }
    class AdLoadCallbackSecond: InterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: InterstitialAd) {
            interstitialAd = ad
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            interstitialAd = null
        }
    }
    class AdLoadCallbackThird: InterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: InterstitialAd) {
            interstitialAd = ad
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            interstitialAd = null
        }
    }
    class AdLoadCallbackFourth: InterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: InterstitialAd) {
            interstitialAd = ad
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            interstitialAd = null
        }
    }


    /**
     * Loads data off the main thread, then chooses the next screen on the main thread when done.
     */
    private inner class DataLoadTask : AsyncTask<Any?, Any?, Any?>() {
        override fun onPreExecute() {
            super.onPreExecute()
        }

        /**
         * status starts as np and becomes p only if the fetch and the parse finish without an
         * exception; a null fetch result makes !! throw and also leaves np. Tab 1 loads news page
         * 0, while 0 and every other value fetch draws.
         */
        override fun doInBackground(vararg p0: Any?): Any {
            var status = "np"
            try {
                when (MainActivity.accessors.selectedTab) {
                    0 -> {
                        val results = LotteryApiClient.fetchMergedDraws()
                        parseResults(results!!)
                    }
                    1 -> {
                        MainActivity.accessors.items = LottoApi.loadNews(0)
                    }
                    else -> {
                        val results = LotteryApiClient.fetchMergedDraws()
                        parseResults(results!!)
                    }
                }

                status = "p"

            } catch (_: Exception) {
            }

            try {
                // A fixed 500 ms pause follows the load, whether it succeeded or not.
                Thread.sleep(500L)
            } catch (_: InterruptedException) {
                // Thread.interrupted() clears the thread's interrupt flag.
                Thread.interrupted()
            }

            return status
        }

        override fun onPostExecute(status: Any?) {
            super.onPostExecute(status)

            // Navigate to the main screen.
            if (MyApplication.emergencyStatus == "1") {
                val intent = Intent(this@SlashActivity, EmergencyActivity::class.java)
                startActivity(intent)
                finish()
            } else {
                // With data loaded, a ready interstitial opens MainActivity now; otherwise
                // AdWaitTask polls for one.
                if (status == "p") {
                    try {

                        // Check whether the interstitial ad has loaded
                        if (interstitialAd != null) {
                            val intent = Intent(this@SlashActivity, MainActivity::class.java)

                            startActivity(intent)
                            finish()
                        } else {
                            AdWaitTask().execute("")
                        }
                    } catch (_: NullPointerException) {
                        // In this branch both cases normally open MainActivity directly: the outer
                        // test is repeated inside, and a null ad goes to the outer else.
                        if (interstitialAd != null) {
                            if (interstitialAd != null) {
                                val intent = Intent(this@SlashActivity, MainActivity::class.java)

                                startActivity(intent)
                                finish()
                            } else {
                                AdWaitTask().execute("")
                            }
                        } else {
                            val intent = Intent(this@SlashActivity, MainActivity::class.java)

                            startActivity(intent)
                            finish()
                        }
                    } catch (_: Exception) {
                        // Any other exception while choosing the next screen leads to
                        // ErrorActivity.
                        val intent = Intent(this@SlashActivity, ErrorActivity::class.java)

                        startActivity(intent)
                        finish()
                    }
                } else {
                    // A failed load (np) goes to ErrorActivity.
                    val intent = Intent(this@SlashActivity, ErrorActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    /**
     * Each run sleeps 500 ms in the background, then checks the shared ad once on the main thread.
     */
    private inner class AdWaitTask : AsyncTask<Any?, Any?, Any?>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Any?): Any {
            try {
                Thread.sleep(500L)
            } catch (_: InterruptedException) {
                Thread.interrupted()
            }

            return "np"
        }

        override fun onPostExecute(status: Any?) {
            super.onPostExecute(status)

            try {
                if (interstitialAd != null) {
                    val intent = Intent(this@SlashActivity, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                } else {
                    // Trace: retryCount values 0 through 7 each schedule another run, leaving it
                    // at 8. The next run, finding no ad, opens MainActivity. That makes 9 waits of
                    // 500 ms, about 4.5 s after DataLoadTask's own pause.
                    if (retryCount <= maxRetries) {
                        retryCount++
                        AdWaitTask().execute()
                    } else {
                        val intent = Intent(this@SlashActivity, MainActivity::class.java)

                        startActivity(intent)
                        finish()
                    }
                }
            } catch (_: NullPointerException) {
                // A NullPointerException here still opens MainActivity, so the splash does not
                // stay on screen.
                val intent = Intent(this@SlashActivity, MainActivity::class.java)

                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Sends the token given by onTokenFetched to the server through TokenSender, off the main
     * thread.
     */
    private inner class TokenUploadTask : AsyncTask<String, Void, String>() {
        var token: String = ""

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg string: String): String {
            return runTokenUpload(*string)
        }

        override fun onPostExecute(result: String) {
            onPostResult(result)
        }

        protected fun runTokenUpload(vararg string: String): String {
            try {
                // A failure from TokenSender is logged and not retried. The task returns an empty
                // string in every case, and its result handler does nothing.
                TokenSender(this@SlashActivity.baseContext, this.token).send()
            } catch (_: Exception) {
                Log.e("LoadError", "Slash")
            }

            try {
                Thread.sleep(500L)
            } catch (_: InterruptedException) {
                Thread.interrupted()
            }

            return ""
        }

        protected fun onPostResult(result: String) {
        }
    }
}
