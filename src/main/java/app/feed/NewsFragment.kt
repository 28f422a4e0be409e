/*
 * Shows a paged list of news articles with a banner ad above it, loading each page through
 * LottoApi.loadNews on a background AsyncTask. The loaded articles live in
 * MainActivity.accessors.items, not in the fragment, so a recreated view reuses them, and
 * onCreateView only starts a first load when that list is null or empty. The scroll listener
 * starts a NewsLoadTask when the last row comes into view, and the loading flag blocks a second
 * task until a page of at least pageSize items arrives. Tapping a row opens NewsActivity with that
 * article's id.
 */
package app.feed

import android.app.ProgressDialog
import android.content.Intent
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
import com.galbevel.studio.olotto.NewsActivity
import com.google.android.gms.ads.AdRequest
import com.google.firebase.analytics.FirebaseAnalytics
import app.ads.AdBannerBuilder
import app.adapter.ArticleAdapter
import com.galbevel.studio.olotto.firebase.FirebaseAnalyticsTrack
import app.api.LottoApi
import app.lotto.util.AppRater
import model.NewsItem
import com.galbevel.studio.olotto.R

class NewsFragment : Fragment(), AdapterView.OnItemClickListener {
    /**
     * Set once in onCreateView and read by NewsLoadTask to find the empty-state TextView; other
     * classes can read it but not replace it.
     */
    var rootView: View? = null
        private set
    private var listView: ListView? = null
    /**
     * Holds the number of articles loaded so far, not a page index, and is the value the next load
     * passes to LottoApi.loadNews; after two full pages of 8 it is 16.
     */
    var page = 0
    /**
     * Set by the scroll listener before each load; onPostExecute clears it only when a page of at
     * least pageSize items came back, so after a short or empty page it stays true and no further
     * scroll loads start.
     */
    private var loading = false
    private var adapter: ArticleAdapter? = null
    /**
     * Bound to the looper of the thread that constructs the fragment, so posted loads run on that
     * thread; AsyncTask.execute must be called from the UI thread.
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

        // An empty shared list is treated like a missing one: it is replaced and a first load
        // runs, which later sees page 0 and builds the adapter. Otherwise the cached articles are
        // shown at once and page resumes at their count, so 24 cached items make the next request
        // start at 24.
        if (accessors.items == null || accessors.items!!.isEmpty()) {
            accessors.items = ArrayList()
            NewsLoadTask().execute()
        } else {
            page = accessors.items!!.size
            adapter = ArticleAdapter(activity!!, R.layout.news_item, accessors.items!!)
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
                // Fires when the last visible row is the last item: with 8 items, first visible 3
                // and 5 visible gives 3 + 5 == 8. The totalItemCount check skips the callback for
                // an empty list, and loading stops repeats while the user stays at the end.
                if (firstVisibleItem + visibleItemCount == totalItemCount
                        && totalItemCount != 0
                        && !loading
                ) {
                    loading = true
                    // Setting loading before posting means onScroll calls in the meantime see it
                    // and do nothing; the 0 ms post starts the task after this callback returns.
                    handler.postDelayed({ NewsLoadTask().execute("") }, 0)
                }
            }
        })

        AppRater.shouldShowRate(context!!)

        return rootView
    }

    /**
     * Row position i indexes the same shared list the adapter shows, so it selects the tapped
     * article; its id is passed to NewsActivity as a string extra named news_id. A position past
     * the end of the list is ignored instead of crashing.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, i: Int, id: Long) {
        try {
            val intent = Intent(activity, NewsActivity::class.java)

            intent.putExtra(
                    "news_id",
                    "" + MainActivity.accessors.items!![i].id
            )
            startActivity(intent)
        } catch (ignored: IndexOutOfBoundsException) {

        }

    }

    override fun onResume() {
        super.onResume()

        // Logs a screen view event each time the fragment resumes, naming this screen and its host
        // activity; nothing is logged when MyApplication.analytics is null.
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "NewsScreen")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")

        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    /**
     * Fetches one page of articles after the current offset on a worker thread and merges it into
     * the shared list on the main thread. onPostExecute decides the outcome from the results
     * field, which stays null when the request throws.
     */
    inner class NewsLoadTask : AsyncTask<String, Void, String> {
        private var results: ArrayList<NewsItem>? = null
        private var progressDialog: ProgressDialog? = null

        /**
         * Leaves the shared list and page untouched, so the task appends after the current offset.
         */
        constructor() : super()

        /**
         * Create new news load task
         *
         * @param replaceAll flag to replace current all items
         */
        constructor(replaceAll: Boolean) {
            // Starting over swaps in a new empty list and resets page to 0, so onPostExecute
            // builds a fresh adapter over that list instead of notifying the old one, which still
            // wraps the previous list.
            if (replaceAll) {
                MainActivity.accessors.items = ArrayList()
                page = 0
            }
        }

        override fun onPreExecute() {
            try {
                // While the fragment is detached, activity is null or resources throws
                // IllegalStateException; those failures are swallowed and the load runs without a
                // dialog, leaving progressDialog null.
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
                // page is read here on the worker thread; any exception from the request leaves
                // results null and the return value at np, while success sets it to p.
                results = LottoApi.loadNews(page)
                result = "p"
            } catch (ignored: Exception) {

            }

            try {
                // Runs after every attempt, success or failure, so the dialog stays up for at
                // least about half a second; an interrupt only cuts the pause short.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }

            return result
        }

        /**
         * Three outcomes: results null after a failed request, an empty page, or new articles. The
         * error view appears only when nothing at all has been loaded; with earlier articles on
         * screen, a failed or empty page changes nothing visible.
         */
        override fun onPostExecute(result: String) {
            if (results != null) {
                if (results!!.size == 0) {
                    if (MainActivity.accessors.items!!.isEmpty()) {
                        adapter?.clear()

                        FirebaseAnalyticsTrack.trackEvent("err_load_news", "")

                        val errView = rootView?.findViewById(android.R.id.empty) as TextView?

                        errView?.visibility = View.VISIBLE
                        errView?.typeface = MyApplication.typeface
                        listView!!.emptyView = errView
                    }
                } else {
                    val accessors = MainActivity.accessors

                    if (accessors.items != null) {
                        // New articles are appended to the shared list that the adapter wraps, so
                        // the adapter shows them once notified.
                        accessors.items!!.addAll(results!!)
                    } else {
                        accessors.items = ArrayList()
                        accessors.items?.addAll(results!!)
                    }

                    // page 0 means a first load or a replaceAll reload, when no adapter wraps the
                    // current list yet; later pages only refresh the existing adapter. A failure
                    // while creating it, such as activity being null after detaching, shows the
                    // error view and tracks err_load_news.
                    if (page == 0) {
                        try {
                            adapter = ArticleAdapter(
                                    activity!!,
                                    R.layout.news_item,
                                    accessors.items!!
                            )
                            listView?.adapter = adapter
                            page = MainActivity.accessors.items!!.size

                            if (results!!.size >= pageSize) loading = false
                        } catch (e: Exception) {
                            FirebaseAnalyticsTrack.trackEvent("err_load_news", "")

                            val errView =
                                    rootView?.findViewById(android.R.id.empty) as TextView?

                            errView?.visibility = View.VISIBLE
                            errView?.typeface = MyApplication.typeface

                            listView?.emptyView = errView
                        }

                    } else {
                        adapter?.notifyDataSetChanged()
                    }

                    // Moves the offset to the new list size: 8 loaded plus 8 new gives 16 for the
                    // next request, and since 8 >= pageSize scrolling may load again; a page of 5
                    // leaves loading true.
                    page = MainActivity.accessors.items!!.size
                    if (results!!.size >= pageSize) loading = false
                }
            } else {
                if (MainActivity.accessors.items!!.isEmpty()) {
                    adapter?.clear()
                    FirebaseAnalyticsTrack.trackEvent("err_load_news", "")

                    val errView = rootView?.findViewById(android.R.id.empty) as TextView?

                    errView?.visibility = View.VISIBLE
                    errView?.typeface = MyApplication.typeface
                    listView?.emptyView = errView
                }
            }

            // The dialog exists only if onPreExecute managed to show it; dismissing it after the
            // activity is gone can throw, and those exceptions are ignored.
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
    }
}
