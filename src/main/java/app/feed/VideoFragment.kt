/*
 * Shows a paged list of videos with a banner ad, loading pages through LottoApi.loadVideos on a
 * background AsyncTask and keeping them in MainActivity.accessors.cachedItems so a recreated view
 * reuses them. onCreateView starts a first load only when that list is null; an existing empty
 * list is shown as it is. The scroll listener starts a VideoLoadTask when the last row becomes
 * visible, guarded by the loading flag, and onPostExecute appends each page and advances page to
 * the new item count. Tapping a row hands the video's url to openVideo.
 */
package app.feed

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galbevel.studio.olotto.MainActivity
import com.galbevel.studio.olotto.MyApplication
import com.google.android.gms.ads.AdRequest
import com.google.firebase.analytics.FirebaseAnalytics
import app.ads.AdBannerBuilder
import app.adapter.FlagAdapter
import com.galbevel.studio.olotto.firebase.FirebaseAnalyticsTrack
import app.api.LottoApi
import app.lotto.util.AppRater
import app.model.VideoItem
import com.galbevel.studio.olotto.R

class VideoFragment : Fragment(), AdapterView.OnItemClickListener {
    var rootView: View? = null
        private set
    private var listView: ListView? = null
    /**
     * Number of videos loaded so far, used as the offset passed to LottoApi.loadVideos; after one
     * full page it is 8.
     */
    var page = 0
    /**
     * Set by the scroll listener; cleared after a failed request or a page of at least pageSize
     * items, so an empty or short page stops further scroll loads.
     */
    private var loading = false
    private var adapter: FlagAdapter? = null
    /**
     * Bound to the looper of the thread that constructs the fragment, so posted loads run there,
     * as AsyncTask.execute requires the UI thread.
     */
    private val handler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_list, container, false)

        // The banner is optional; any failure while adding it is ignored.
        try {
            val adLayout = rootView?.findViewById<View>(R.id.ad_layout)
            val adView = AdBannerBuilder(context!!, 1).build()

            (adLayout as RelativeLayout).addView(adView)

            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        } catch (ignored: Exception) {

        }

        listView = rootView?.findViewById<ListView>(R.id.list_view)
        val accessors = MainActivity.accessors

        // Only a null list triggers a first load; otherwise the cached videos are shown at once
        // and page resumes at their count, so 16 cached videos make the next request start at 16.
        if (accessors.cachedItems == null) {
            accessors.cachedItems = ArrayList()
            VideoLoadTask(false).execute()
        } else {
            page = accessors.cachedItems!!.size
            adapter = FlagAdapter(activity!!, R.layout.video_item, accessors.cachedItems!!)
            listView?.adapter = adapter
        }

        listView?.onItemClickListener = this
        // Loads the next page once the end of the list becomes visible.
        listView?.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(
                    view: AbsListView,
                    firstVisibleItem: Int,
                    visibleItemCount: Int,
                    totalItemCount: Int
            ) {
                // Triggers when first visible row plus visible count reaches the total, as 4 + 4
                // == 8 with eight videos; empty lists and pending loads are skipped.
                if (firstVisibleItem + visibleItemCount == totalItemCount
                        && totalItemCount != 0
                        && !loading
                ) {
                    loading = true
                    // loading is set before posting so scroll callbacks before the task starts do
                    // nothing; false keeps the cached list and appends after page.
                    handler.postDelayed({ VideoLoadTask(false).execute("") }, 0)
                }
            }
        })

        AppRater.shouldShowRate(context!!)

        return rootView
    }

    /**
     * Position i indexes cachedItems, the list the adapter shows, and a position outside it is
     * ignored; the item's url is handed to openVideo as it is.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, i: Int, id: Long) {
        try {
            openVideo(
                context!!,
                (MainActivity.accessors.cachedItems!![i]).url!!
            )
        } catch (ignored: IndexOutOfBoundsException) {

        }

    }

    override fun onResume() {
        super.onResume()

        // Logs a screen view for the video screen on every resume; nothing is logged when
        // MyApplication.analytics is null.
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "VideoScreen")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")

        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    /**
     * Loads the next page of videos after the current offset on a worker thread and merges it into
     * cachedItems on the main thread, with a progress dialog shown in between.
     */
    inner class VideoLoadTask : AsyncTask<String, Void, String> {
        /**
         * results stays null when the request fails, so onPostExecute takes the failure branch.
         */
        private var results: ArrayList<VideoItem>? = null
        /**
         * Stays null when the dialog could not be shown in onPreExecute, and then nothing is
         * dismissed later.
         */
        private var progressDialog: ProgressDialog? = null

        /**
         * Create new video load task
         *
         * @param replaceAll flag to replace current all items.
         */
        constructor(replaceAll: Boolean) {
            // A new empty list replaces the cached one and page returns to 0, so onPostExecute
            // builds a new FlagAdapter over it rather than notifying the adapter of the old list.
            if (replaceAll) {
                MainActivity.accessors.cachedItems = ArrayList()
                page = 0
            }
        }

        override fun onPreExecute() {
            try {
                // While the fragment is detached, activity is null or resources throws; those
                // failures are swallowed and the load runs without a dialog.
                progressDialog = ProgressDialog.show(
                        activity,
                        "",
                        resources.getString(R.string.loading),
                        true
                )
            } catch (ignored: NullPointerException) {

            } catch (ignored: IllegalStateException) {

            } catch (ignored: IllegalArgumentException) {

            }

        }

        override fun doInBackground(vararg params: String): String {
            var result = "np"

            try {
                // page is read on the worker thread; an exception leaves results null and the
                // result string at np, while success sets it to p.
                results = LottoApi.loadVideos(page)
                result = "p"
            } catch (ignored: Exception) {

            }

            try {
                // Runs after every attempt, so the dialog stays up for at least about half a
                // second; an interrupt only cuts the pause short.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }

            return result
        }

        override fun onPostExecute(result: String) {
            val accessors = MainActivity.accessors

            // Ensures cachedItems is non-null so the branches below can dereference it.
            if (accessors.cachedItems == null) {
                accessors.cachedItems = ArrayList()
            }

            // An empty page shows the error view only when no videos have been loaded at all, and
            // leaves loading set.
            if (results != null) {
                if (results!!.size == 0) {
                    if (accessors.cachedItems!!.isEmpty()) {
                        adapter?.clear()

                        FirebaseAnalyticsTrack.trackEvent("err_load_news", "")

                        val errView = rootView?.findViewById(android.R.id.empty) as TextView?

                        errView?.visibility = View.VISIBLE
                        errView?.typeface = MyApplication.typeface
                        listView?.emptyView = errView
                    }
                } else {
                    accessors.cachedItems?.addAll(results!!)

                    // page 0 marks the first load or a replaceAll reload, when no adapter wraps
                    // cachedItems yet; later pages are already in that list and only need
                    // notifyDataSetChanged.
                    if (page == 0) {
                        adapter = FlagAdapter(
                                activity!!,
                                R.layout.video_item,
                                accessors.cachedItems!!
                        )
                        listView!!.adapter = adapter
                    } else {
                        adapter?.notifyDataSetChanged()
                    }

                    // With 8 cached and 8 new, page becomes 16 and loading clears since 8 >=
                    // pageSize; 3 new videos leave loading set and end scroll loading.
                    page = accessors.cachedItems!!.size
                    if (results!!.size >= pageSize) loading = false
                }
            } else {
                // A failed page is asked for again at the next scroll to the end.
                loading = false
                if (accessors.cachedItems!!.isEmpty()) {
                    adapter?.clear()

                    FirebaseAnalyticsTrack.trackEvent("err_load_news", "")

                    val errView = rootView?.findViewById(android.R.id.empty) as TextView?

                    errView?.visibility = View.VISIBLE
                    errView?.typeface = MyApplication.typeface
                    listView?.emptyView = errView
                }
            }

            // The dialog exists only if onPreExecute showed it; dismissing it after the activity
            // is gone can throw, and those exceptions are ignored.
            try {
                if (progressDialog != null) {
                    if (progressDialog!!.isShowing) {
                        progressDialog?.dismiss()
                    }
                }
            } catch (ignored: NullPointerException) {

            } catch (ignored: IllegalStateException) {

            } catch (ignored: IllegalArgumentException) {

            }

        }
    }

    companion object {
        // A full page holds this many items; a shorter page means there is no more to load.
        val pageSize = 8

        // Opens the video in the YouTube app, or in the browser when the app is missing.
        fun openVideo(context: Context, id: String) {
            // The id parameter is a full video URL whose v query value picks the video, so a URL
            // ending in ?v=abc opens vnd.youtube:abc; the !! throws when the URL has no v
            // parameter.
            val videoId = Uri.parse(id).getQueryParameter("v")!!
            val intentApp = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$videoId"))
            val intentBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(id))
            try {
                context.startActivity(intentApp)
            } catch (ex: ActivityNotFoundException) {
                context.startActivity(intentBrowser)
            }

        }
    }
}
