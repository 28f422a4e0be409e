/*
 * Shows a single news article fetched by id. onCreate fixes the orientation, portrait on phones
 * and landscape on tablets. Only when the device is already in that orientation does it set up the
 * toolbar, show a progress dialog and start LoadNewsTask; the pass that requests a rotation loads
 * nothing. The task fetches the item off the main thread, and onPostExecute then calls bindViews
 * and fills in the title, date, HTML body and image. The dialog closes when the WebView finishes
 * loading or when the load fails. A banner ad and a screen-view event are added as well.
 */
package com.galbevel.studio.olotto

import android.app.ProgressDialog
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import app.api.LottoApi
import app.lotto.util.AppRater
import app.ads.AdBannerBuilder
import model.NewsItem

class NewsActivity : AppCompatActivity() {

    /**
     * True only when the current orientation already matches the locked one; it controls both the
     * toolbar setup and the loading.
     */
    private var toolbarEnabled: Boolean = false
    private var newsId:String? = null
    private var newsItem:NewsItem? = null
    private var titleView:TextView? = null
    private var dateView:TextView? = null
    private var webView:WebView? = null
    private var progressDialog: ProgressDialog? = null
    private var imageView: ImageView? = null
    lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val orientation = resources.configuration.orientation
        val isPhone = resources.getBoolean(R.bool.isPhone)
        // Example: a phone held in landscape requests portrait, toolbarEnabled stays false, and
        // nothing is loaded in this pass.
        if (isPhone) {
            if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                toolbarEnabled = true
            }
        } else {
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                toolbarEnabled = true
            }
        }

        setContentView(R.layout.news)

        // Initial Ads
        try {
            // Ad failures are only logged, so the article still shows when no ad can be created.
            val layout_ads_news = findViewById<RelativeLayout>(R.id.adsContainer)
            val mAdView = AdBannerBuilder(
                this@NewsActivity,
                1,
                AdSize.SMART_BANNER
            ).build()
            layout_ads_news.addView(mAdView)
            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
        } catch (e: java.lang.Exception) {
            Log.e("Ads", "Ads error : " + e.message)
        }

        // check get bundle
        val bundle = intent.extras
        try {
            // A missing key gives "0". A null bundle gives a null newsId, which makes the newsId!!
            // in doInBackground throw; that catch handles it and the result becomes "np".
            newsId = bundle?.getString("news_id","0")
        }catch (e:NullPointerException){
            newsId = "0"
        }

        // toolbar title
        val inflater = LayoutInflater.from(this)
        val viewActionBar = inflater.inflate(R.layout.actionBarTitle, null)
        val tv_title = viewActionBar.findViewById<TextView>(R.id.actionBarTitle)
        val title = resources.getString(R.string.newsScreenTitle)
        tv_title.text = title
        tv_title.typeface = MyApplication.typeface

        if ( toolbarEnabled ) {
            toolbar = findViewById(R.id.toolbar)
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            toolbar.title = ""
            toolbar.subtitle = ""
        }

        if ( toolbarEnabled ) {
            val txt = findViewById<TextView>(R.id.toolbarTitle)
            txt.typeface = MyApplication.typeface
            try {
                // Dialog errors are swallowed. The dialog is dismissed from onPageFinished in
                // bindViews, or when the load fails.
                progressDialog =
                    ProgressDialog.show(this, "", resources.getString(R.string.loading), true)
            } catch (e: NullPointerException) {
            } catch (e: IllegalStateException) {
            } catch (e: IllegalArgumentException) {
            }
            // The task starts only here, so loading happens only in the locked orientation, after
            // the dialog exists.
            LoadNewsTask().execute()
        }

        AppRater.shouldShowRate(this@NewsActivity)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returns true without inflating anything, so the options menu has no items.
        return true
    }

    /**
     * Called from onPostExecute, so the views are looked up only after loading. Each lookup throws
     * ClassCastException if an id maps to another view type.
     */
    private fun bindViews() {
        // The views are looked up on every result, so failure paths can also reach them safely
        // through ?.
        titleView = findViewById<TextView>(R.id.newsTitle)
        dateView = findViewById<TextView>(R.id.newsDate)
        titleView?.typeface = MyApplication.typeface
        dateView?.typeface = MyApplication.typeface
        webView = findViewById<WebView>(R.id.newsContent)
        webView?.isVerticalScrollBarEnabled = false
        // This client's onPageFinished is what closes the progress dialog after a successful load.
        webView?.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                try {
                    if (progressDialog != null && progressDialog!!.isShowing) {
                        progressDialog?.dismiss()
                    }
                } catch (e: NullPointerException) {
                } catch (e: IllegalStateException) {
                } catch (e: IllegalArgumentException) {
                }
            }
        }
        imageView = findViewById<ImageView>(R.id.newsImage)
    }

    /**
     * An inner class, so it reads newsId and writes newsItem on the owning activity. It returns
     * "p" when an item loaded and "np" otherwise.
     */
    private inner class LoadNewsTask : AsyncTask<String, Void, String>() {

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg urls: String): String {
            var result = "np"
            try {
                // Runs on a background thread; onPostExecute reads newsItem afterwards on the main
                // thread.
                newsItem = LottoApi.loadNewsById(newsId!!)
                if (newsItem != null) {
                    result = "p"
                }
            } catch (e: Exception) {
                Log.e("log_tag", "Error loading news $e")
            }
            try {
                // Adds a fixed one-second delay to every load, including failed ones, before
                // onPostExecute runs.
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }
            return result
        }

        override fun onPostExecute(result: String) {
            // Called for both outcomes, before either branch touches the views.
            bindViews()
            if (result == "p") {
                titleView?.text = newsItem?.title
                // Renders the HTML body with a null base URL; onPageFinished then closes the
                // dialog.
                webView?.loadDataWithBaseURL(null, newsItem?.content!!, "text/html", "utf-8", null)
                try {
                    if (dateView != null) {
                        // Keeps the first 11 characters of the date, so a 19-character value is
                        // shown as its first 11 characters after the label.
                        dateView?.text = resources.getString(R.string.dateLabel) + " " + newsItem?.date?.substring(0, 11)
                    }
                    try {
                        // The image URL is currentNewsId followed by imagePath. The placeholder
                        // shows while loading and errorImage shows on failure, and an
                        // IllegalArgumentException from Picasso is ignored.
                        Picasso.get().load(NewsActivity.currentNewsId + newsItem?.imagePath)
                            .placeholder(resources.getDrawable(R.drawable.placeholder))
                            .error(R.drawable.errorImage)
                            .into(imageView)
                    } catch (e: IllegalArgumentException) {
                    }
                } catch (e: NullPointerException) {
                }
            } else {
                // On failure no page loads, so onPageFinished never fires and the dialog has to be
                // dismissed here.
                progressDialog?.dismiss()
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "NewsDetailScreen")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "NewsActivity")
        MyApplication.analytics?.logEvent("screen_view", bundle)
    }

    companion object {
        private var lastNewsId: String = ""
        /**
         * A read-only view of the private lastNewsId, which starts out empty.
         */
        val currentNewsId: String get() = lastNewsId
    }

}
