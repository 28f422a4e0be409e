/*
 * Shows a scrolling list of news summaries fetched page by page with LottoApi.loadSummaries, with
 * a banner ad above it, and opens NewsActivity when a row is tapped. Loaded items live in a
 * companion-object list, so a recreated view shows them again without a new request. onCreateView
 * either starts a LoadTask or binds an ArticleAdapter to the existing items. A scroll listener
 * starts further loads when the last row comes into view. Each LoadTask fetches on a background
 * thread and then, on the main thread, appends to the shared list, moves the offset and refreshes
 * the adapter.
 */
package app.feed

import app.adapter.ArticleAdapter
import app.ads.AdBannerBuilder
import com.galbevel.studio.olotto.firebase.FirebaseAnalyticsTrack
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
import app.api.LottoApi
import com.galbevel.studio.olotto.MainActivity
import com.galbevel.studio.olotto.MyApplication
import com.galbevel.studio.olotto.NewsActivity
import com.galbevel.studio.olotto.R
import com.google.android.gms.ads.AdRequest
import com.google.firebase.analytics.FirebaseAnalytics
import model.NewsItem
import app.lotto.util.AppRater

class ResultListFragment : Fragment(), AdapterView.OnItemClickListener {

    private var listView: ListView? = null
    private var emptyView: TextView? = null

    /**
     * This is an item offset, not a page index: after each non-empty load it is set to the number
     * of cached items, so after a first load of 8 items the next call is loadSummaries(8).
     */
    var page: Int = 0
    /**
     * Set when a scroll-triggered load starts; onPostExecute clears it.
     */
    private var loading: Boolean = false

    private var adapter: ArticleAdapter? = null

    var rootView: View? = null
        private set

    /**
     * The Handler belongs to the thread that creates the fragment, so posted loads start from that
     * thread.
     */
    private val handler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.fragment_news_list, container, false)
        // Any failure while setting up the ad, such as the cast failing, is ignored, and the list
        // is still set up.
        try {
            val adLayout = rootView?.findViewById<View>(R.id.ad_container)
            val adView = AdBannerBuilder(requireContext(), 1).build()

            (adLayout as RelativeLayout).addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        } catch (e: Exception) {
        }

        listView = rootView?.findViewById<ListView>(R.id.list_view)
        emptyView = rootView?.findViewById<TextView>(R.id.header_text)
        emptyView?.typeface = MyApplication.typeface
        // A missing or empty cache starts a fresh load. Otherwise the items already loaded are
        // shown again.
        if (cachedItems == null) {
            cachedItems = ArrayList()
            LoadTask().execute(*arrayOfNulls(0))

        } else if (cachedItems!!.isEmpty()) {
            cachedItems = ArrayList()
            LoadTask().execute(*arrayOfNulls(0))
        } else {

            // Moving the offset to the cache size makes the next scroll load continue after the
            // items already shown.
            page = cachedItems!!.size

            adapter = ArticleAdapter(requireActivity(), R.layout.news_list_item, cachedItems!!)
            listView?.adapter = adapter
        }

        listView?.setOnItemClickListener(this)

        listView?.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                // The list is at its end when the last visible row is the last item; the check for
                // zero items stops this firing on an empty list.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    // loading stops stacked tasks. It is cleared only after a load returning at
                    // least pageSize items, so a shorter page ends further scroll loads.
                    if (!loading) {
                        loading = true
                        // The load starts from the posted message rather than inside the scroll
                        // callback; the empty-string argument is not read.
                        handler.postDelayed({ LoadTask().execute("") }, 0)
                    }
                }
            }
        })

        AppRater.shouldShowRate(requireContext())
        return rootView
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {


        try {
            val intent = Intent(activity, NewsActivity::class.java)
            // The row position indexes the shared list directly. A position past its end throws,
            // and that is caught so the tap does nothing.
            intent.putExtra("news_id", cachedItems!![position].id.toString() + "")
            startActivity(intent)
        } catch (e: IndexOutOfBoundsException) {
        }


    }


    override fun onResume() {
        super.onResume()

        // A screen-view analytics event with fixed screen name and class is logged on every
        // resume.
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "ZongScreen")
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)


    }


    /**
     * onPreExecute shows a progress dialog, doInBackground makes the request, and onPostExecute
     * merges the results and updates the views on the main thread.
     */
    inner class LoadTask : AsyncTask<String, Void, String> {

        constructor()

        /**
         * A refresh clears the cache and resets the offset to 0, so the next result rebuilds the
         * adapter.
         */
        constructor(refresh: Boolean) {
            if (refresh) {
                cachedItems = ArrayList()
                page = 0
            }
        }

        private var progressDialog: ProgressDialog? = null
        private var results: ArrayList<NewsItem>? = null

        /**
         * If the request throws, results stays null, and onPostExecute treats that as a failure.
         */
        override fun doInBackground(vararg params: String): String {
            var valid = "np"
            try {
                results = LottoApi.loadSummaries(page)
                valid = "p"
            } catch (e: Exception) {
            }


            try {
                // Each load is held back for an extra half second before its result is delivered.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }


            return valid
        }

        override fun onPostExecute(result: String) {


            if (results != null) {
                // An empty page shows the empty view only when nothing is loaded yet.
                if (results!!.size == 0) {
                    if (cachedItems!!.isEmpty()) {
                        adapter?.clear()
                        FirebaseAnalyticsTrack.trackEvent(
                            "err_load_zong",
                            ""
                        )

                        val emptyTextView: TextView? = rootView?.findViewById<TextView>(
                            android.R.id.empty
                        )
                        emptyTextView?.visibility = View.VISIBLE
                        emptyTextView?.typeface = MyApplication.typeface
                        listView?.emptyView = emptyTextView
                    }
                } else {
                    // New items are appended, so every page adds to the same list the adapter
                    // holds.
                    if (cachedItems != null) {
                        cachedItems!!.addAll(results!!)
                    } else {
                        cachedItems = ArrayList()
                        cachedItems!!.addAll(results!!)
                    }

                    // At offset 0 no adapter wraps the list yet, so one is created. Later loads
                    // only notify the existing adapter, which shares the same list.
                    if (page == 0) {
                        try {
                            adapter = ArticleAdapter(activity!!, R.layout.news_list_item, cachedItems!!)
                            listView?.adapter = adapter
                            page = cachedItems!!.size
                            // For example, with pageSize 8, a page of 8 lets the next scroll load
                            // again, while a page of 5 does not.
                            if (results!!.size >= pageSize)
                                loading = false
                        } catch (e: Exception) {
                            FirebaseAnalyticsTrack.trackEvent(
                                "err_load_zong",
                                ""
                            )

                            val emptyTextView: TextView? =
                                rootView?.findViewById<TextView>(android.R.id.empty)
                            emptyTextView?.visibility = View.VISIBLE
                            emptyTextView?.typeface = MyApplication.typeface
                            listView?.emptyView = emptyTextView
                        }
                    } else {
                        adapter?.notifyDataSetChanged()
                        page = cachedItems!!.size
                        if (results!!.size >= pageSize)
                            loading = false
                    }

                }
            } else if (cachedItems!!.isEmpty()) {
                // A failed request shows the empty view only when nothing is loaded; loaded items
                // stay.
                adapter?.clear()
                FirebaseAnalyticsTrack.trackEvent(
                    "err_load_zong",
                    ""
                )

                val emptyTextView: TextView? =
                    rootView?.findViewById<TextView>(android.R.id.empty)
                emptyTextView?.visibility = View.VISIBLE
                emptyTextView?.typeface = MyApplication.typeface
                listView?.emptyView = emptyTextView
            }

            // The dialog is closed whatever the outcome.
            if (progressDialog!!.isShowing) {

                progressDialog?.dismiss()
            }

        }

        override fun onPreExecute() {

            // The dialog is created here on the main thread, before the background work starts.
            progressDialog = ProgressDialog(MainActivity.accessors.appContext)
            progressDialog!!.setMessage("โหลดข้อมูลเพิ่ม ... ")
            progressDialog?.show()
        }
    }

    companion object {
        /**
         * The smallest result size that counts as a full page and allows scrolling to load again.
         */
        val pageSize = 8
        /**
         * Kept in the companion object, so it outlives the fragment's views and is shared by every
         * instance.
         */
        var cachedItems: ArrayList<NewsItem> = ArrayList()
    }

}
