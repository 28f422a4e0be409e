/*
 * Shows an error screen whose retry button reloads data into MainActivity.accessors and then opens
 * MainActivity, waiting briefly for an interstitial ad first. onCreate starts an ad load whose
 * callback writes the shared SlashActivity.interstitialAd, and the companion getter reads that
 * field again on each check. A tap runs LoadResultsTask, which fetches on a background thread. On
 * success it either opens MainActivity at once or hands off to RetryLoadTask, which checks for the
 * ad every 500 ms.
 */
package com.galbevel.studio.olotto.error

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galbevel.studio.olotto.MainActivity
import com.galbevel.studio.olotto.MyApplication
import com.galbevel.studio.olotto.R
import com.galbevel.studio.olotto.SlashActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import model.ItemStore
import app.api.LotteryApiClient
import app.api.LottoApi
import org.json.JSONArray
import org.json.JSONException

class ErrorActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Null until onCreate binds it. Both tasks write status text here from their main-thread
     * callbacks, and only this class can assign it.
     */
    var messageView: TextView? = null
        private set

    /**
     * Each retry tap starts one of these. Its result is "p" on success and "np" on any failure,
     * and onPostExecute picks the next step from it.
     */
    private inner class LoadResultsTask : AsyncTask<String, Void, String>() {
        override fun onPreExecute() {
            messageView?.text = "\u0e01\u0e33\u0e25\u0e31\u0e07\u0e42\u0e2b\u0e25\u0e14\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25 ... "
        }

        override fun doInBackground(vararg urls: String?): String {
            // Starts as failure, so any exception below leaves "np". That includes the
            // NullPointerException from the !! on a null merged-draws result.
            var msg = "np"
            try {
                val accessor = MainActivity.accessors
                // Tab 1 stores news into accessor.items. Every other tab value goes through
                // loadResults, which writes shared accessor state on this background thread.
                when (accessor.selectedTab) {
                    1 -> accessor.items = LottoApi.loadNews(0)
                    else -> loadResults(LotteryApiClient.fetchMergedDraws()!!)
                }
                msg = "p"
            } catch (e: Exception) {
                /* no-op */
            }
            try {
                // Runs on success and failure alike, so each attempt takes at least 500 ms. An
                // interrupt is cleared and the attempt still returns.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }
            return msg
        }

        override fun onPostExecute(result: String?) {
            // On success with an ad already loaded, MainActivity opens and this screen finishes.
            // With no ad yet, RetryLoadTask waits for one.
            if (result == "p") {
                try {
                    if (interstitialAd != null) {
                        val intent = Intent(this@ErrorActivity, MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    } else {
                        RetryLoadTask().execute("")
                    }
                } catch (_: NullPointerException) {
                    if (interstitialAd != null) {
                        if (interstitialAd != null) {
                            val intent = Intent(this@ErrorActivity, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        } else {
                            RetryLoadTask().execute("")
                        }
                    } else {
                        val intent = Intent(this@ErrorActivity, MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                } catch (_: Exception) {
                    messageView?.text = "\u0e1e\u0e1a\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14\u0e43\u0e19\u0e01\u0e32\u0e23\u0e42\u0e2b\u0e25\u0e14\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25"
                }
            } else {
                messageView?.text = "\u0e1e\u0e1a\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14\u0e43\u0e19\u0e01\u0e32\u0e23\u0e42\u0e2b\u0e25\u0e14\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25"
            }
        }
    }

    // Waits for the interstitial ad, retrying up to maxRetries times before opening MainActivity.
    private inner class RetryLoadTask : AsyncTask<String, Void, String>() {
        override fun onPreExecute() {}

        override fun doInBackground(vararg urls: String?): String {
            try {
                Thread.sleep(500)
            } catch (_: InterruptedException) {
                Thread.interrupted()
            }
            return "np"
        }

        override fun onPostExecute(result: String?) {
            try {
                // retryCount is compared before it is incremented. With maxRetries 7, a new task
                // is queued at counts 0 through 7, eight times. The ninth check opens MainActivity
                // even without an ad, about 4.5 s after the first retry task began.
                if (interstitialAd == null && retryCount <= maxRetries) {
                    retryCount++
                    RetryLoadTask().execute()
                } else {
                    val intent = Intent(this@ErrorActivity, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            } catch (_: NullPointerException) {
                val intent = Intent(this@ErrorActivity, MainActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Never reset, so a later successful load after the limit was reached opens MainActivity after
     * a single 500 ms wait.
     */
    private var retryCount = 0

    /**
     * Expects result[0] to be an array of draw objects with ten string fields, and result[1] to be
     * an array of history entries with date and id. A JSONException in the first part is logged,
     * and parsing still goes on to the history. Other exception types propagate to doInBackground
     * and mark the load failed.
     */
    private fun loadResults(result: JSONArray) {
        try {
            val resultsArray = result.getJSONArray(0)
            val numOfItems = resultsArray.length()
            for (i in 0 until numOfItems) {
                val objJson = resultsArray.getJSONObject(i)
                val listItem = HashMap<String, String>()
                listItem["date"] = objJson.getString("date")
                listItem["first"] = objJson.getString("first")
                listItem["threeDigit"] = objJson.getString("threeDigit")
                listItem["threeDigitBack"] = objJson.getString("threeDigitBack")
                listItem["twoDigit"] = objJson.getString("twoDigit")
                listItem["sameFirst"] = objJson.getString("sameFirst")
                listItem["second"] = objJson.getString("second")
                listItem["third"] = objJson.getString("third")
                listItem["forth"] = objJson.getString("forth")
                listItem["fifth"] = objJson.getString("fifth")
                // Each entry replaces the previous one, so currentCache ends up built from the
                // last entry. An empty array leaves it unchanged.
                MainActivity.accessors.currentCache = ItemStore(listItem)
            }
        } catch (e: JSONException) {
            Log.e("log_tag", "Error parsing data $e")
        }

        val itemsArr = ArrayList<ItemStore>()
        try {
            val itemsArray = result.getJSONArray(1)
            val numOfItems = itemsArray.length()
            for (i in 0 until numOfItems) {
                val objJson = itemsArray.getJSONObject(i)
                val historyItem = ItemStore()
                historyItem.date = objJson.getString("date")
                historyItem.id = objJson.getString("id")
                itemsArr.add(historyItem)
            }
            // Runs only when every history entry parses. Otherwise the earlier historyItems stays
            // in place.
            MainActivity.accessors.historyItems = itemsArr
        } catch (e: JSONException) {
            Log.e("log_tag", "Error parsing data $e")
        }
    }

    /**
     * Only starts an asynchronous load; the callbacks store the result later. The "push" extra
     * selects the push ad unit when it equals 6. Each !! throws on a null id, which moves the load
     * to the matching fallback id.
     */
    private fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder().build()
        try {
            val extras: Bundle? = intent.extras
            // With no extras, push is null, which is not 6. Example: push 6 with a null
            // pushInterstitialAdUnitId loads pushFallbackAdUnitId through ErrorAdCallbackTwo.
            val push = extras?.getInt("push", 0)
            if (push == 6)  {
                try {
                    val adId = MyApplication.pushInterstitialAdUnitId!!
                    InterstitialAd.load(
                        this,
                        adId,
                        adRequest,
                        ErrorAdCallbackOne()
                    )
                } catch (e: Exception) {
                    InterstitialAd.load(
                        this,
                        MyApplication.pushFallbackAdUnitId,
                        adRequest,
                        ErrorAdCallbackTwo()
                    )
                }
            }  else  {
                try {
                    val adId = MyApplication.interstitialAdUnitId!!
                    InterstitialAd.load(
                        this,
                        adId,
                        adRequest,
                        ErrorAdCallbackThree()
                    )
                } catch (e: Exception) {
                    InterstitialAd.load(
                        this,
                        MyApplication.fallbackInterstitialAdUnitId,
                        adRequest,
                        ErrorAdCallbackFour()
                    )
                }
            }
        } catch (e: Exception) {
            // Reached only when the block above throws past its inner catches, for example when a
            // fallback load itself throws.
            try {
                val adId = MyApplication.interstitialAdUnitId!!
                InterstitialAd.load(
                    this,
                    adId,
                    adRequest,
                    ErrorAdCallbackFive()
                )
            } catch (e: Exception) {
                InterstitialAd.load(
                    this,
                    MyApplication.fallbackInterstitialAdUnitId,
                    adRequest,
                    ErrorAdCallbackSix()
                )
            }
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.tryAgainButton) {
            LoadResultsTask().execute()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)

        // Started at creation rather than on tap, so the ad loads while the screen is shown,
        // before RetryLoadTask checks for it.
        loadInterstitialAd()

        val refreshBtn = findViewById<LinearLayout>(R.id.tryAgainButton)
        refreshBtn.setOnClickListener(this)

        val errorHeader = findViewById<TextView>(R.id.errorHeader)
        errorHeader.typeface = MyApplication.typeface

        messageView = findViewById(R.id.errorMessageView)
        messageView?.typeface = MyApplication.typeface
    }

    override fun onResume() {
        super.onResume()

        val params = Bundle()
        params.putString("screen_name", "ErrorScreen")
        params.putString("screen_class", "ErrorActivity")
        // analytics is nullable, so the screen_view event is skipped when it is not set.
        MyApplication.analytics?.logEvent("screen_view", params)
    }

    companion object {
        /**
         * The interstitial that the load callbacks keep in SlashActivity, shared by every screen.
         */
        private val interstitialAd: InterstitialAd? get() = SlashActivity.interstitialAd
        private const val maxRetries = 7
    }
}
