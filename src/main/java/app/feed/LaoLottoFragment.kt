/*
 * Shows Lao lottery results in a list that grows as the user scrolls, with a banner ad above it.
 * onCreateView wraps the shared MainActivity.fragmentItems list in a DetailAdapter and installs a
 * scroll listener. When the last row comes into view, the listener starts a PageLoader, which
 * fetches results on a background thread and appends them to that same list. The loading flag
 * blocks a second request while one is pending, and a failed fetch shows the empty view instead.
 */
package app.feed

import android.app.ProgressDialog
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.adapter.DetailAdapter
import app.ads.AdBannerBuilder
import com.galbevel.studio.olotto.firebase.FirebaseAnalyticsTrack
import app.api.LaoLotteryLoader
import app.lotto.util.AppRater
import com.galbevel.studio.olotto.R
import com.galbevel.studio.olotto.MainActivity
import com.galbevel.studio.olotto.MyApplication
import com.google.android.gms.ads.AdRequest
import com.google.firebase.analytics.FirebaseAnalytics

class LaoLottoFragment : Fragment() {

    var rootView: View? = null
        private set
    private var adapter: DetailAdapter? = null
    private var listView: ListView? = null
    /**
     * True from the moment a load is scheduled until showResult clears it; while it is true,
     * scroll events start no new load.
     */
    private var loading: Boolean = false
    /**
     * Holds the current item count of fragmentItems rather than a page index, and is the value
     * loadLaoResults receives.
     */
    var page = 0
    private val handler = Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_lao_lotto, container, false)
        // Ad setup errors are swallowed so the list below is still built.
        try {
            // Create the adView.
            val adView = AdBannerBuilder(context!!, 2).build()
            val layout = rootView?.findViewById<View>(R.id.ad_container) as RelativeLayout
            layout.addView(adView)

            // Start loading the ad in the background.
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        } catch (e: Exception) {
        }

        listView = rootView?.findViewById<View>(R.id.lao_lotto_list) as ListView

        try {

            // The list is kept on MainActivity, so items loaded earlier are reused when this view
            // is rebuilt; page then starts after them, e.g. 10 kept items give page 10.
            if (MainActivity.fragmentItems == null) {
                MainActivity.fragmentItems = ArrayList()
            } else {
                page = MainActivity.fragmentItems?.size!!
            }
            adapter = DetailAdapter(activity!!, R.layout.item_lao_lotto,
                    MainActivity.fragmentItems!!)

            listView?.adapter = adapter
            listView?.setOnScrollListener(object : AbsListView.OnScrollListener {

                // Load the next page once the end of the list is visible
                override fun onScroll(view: AbsListView, first: Int, count: Int, total: Int) {
                    // Matches when the last row is visible: first 10 plus count 5 equals total 15.
                    // An empty list also matches, since 0 + 0 == 0, which starts the first load.
                    if (first + count == total && !loading) {
                        loading = true
                        handler.postDelayed({ PageLoader().execute("") }, 0)
                    }
                }

                override fun onScrollStateChanged(absListView: AbsListView, i: Int) {}
            })
        } catch (e: Exception) {
        }

        AppRater.shouldShowRate(context!!)

        return rootView
    }


    /**
     * append chooses how new rows reach the screen: false, the default used by the scroll
     * listener, notifies the existing adapter, while true builds a new adapter.
     */
    inner class PageLoader @JvmOverloads constructor(
            private var append: Boolean = false) : AsyncTask<Any, Any, Any>() {

        private var results: ArrayList<t3.DetailItem>? = null
        private var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg strings: Any?): String {
            var reason = "np"
            try {
                // Any loader exception leaves results null, which showResult treats as a failure.
                results = LaoLotteryLoader.loadLaoResults(page)
                reason = "p"
            } catch (e: Exception) {

            }

            try {
                // Each load keeps the background thread busy for at least 500 ms more; an
                // interrupt only clears the interrupted flag.
                Thread.sleep(500)
            } catch (ie: InterruptedException) {
                Thread.interrupted()
            }

            return reason
        }

        override fun onPostExecute(result: Any) {
            showResult(result as String)
        }

        override fun onPreExecute() {
            try {
                // Fails when the fragment is detached, since resources then throws
                // IllegalStateException; the load still runs without a dialog.
                progressDialog = ProgressDialog.show(activity, "", resources.getString(R.string.loading), true)
            } catch (n: NullPointerException) {
            } catch (s: IllegalStateException) {
            } catch (i: IllegalArgumentException) {
            }
        }

        fun showResult(result: String) {
            if (results != null) {
                MainActivity.fragmentItems?.addAll(results!!)
                if (!append) {
                    adapter!!.notifyDataSetChanged()
                } else {
                    adapter = DetailAdapter(activity!!, R.layout.item_lao_lotto,
                            MainActivity.fragmentItems!!)
                    listView?.adapter = adapter
                }
                page = MainActivity.fragmentItems!!.size
                // loading is cleared only once the shared list holds at least pageSize (5) items;
                // with 3 items after a load it stays true, and scrolling starts no more loads.
                if (MainActivity.fragmentItems?.size!! >= pageSize) {
                    loading = false
                }

            } else {
                // On failure loading stays true, so later scrolling does not retry.
                FirebaseAnalyticsTrack.trackEvent("err_load_lao", "")
                val empty = rootView?.findViewById<View>(android.R.id.empty) as TextView
                empty.visibility = View.VISIBLE
                empty.typeface = MyApplication.typeface
                listView?.emptyView = empty
            }

            try {
                if (progressDialog != null) {
                    if ((progressDialog as ProgressDialog).isShowing) {
                        progressDialog?.dismiss()
                    }
                }
            } catch (n: NullPointerException) {
            } catch (e: IllegalStateException) {
            } catch (e: IllegalArgumentException) {
            }

        }
    }

    override fun onResume() {
        super.onResume()

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "LaoLottoScreen")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    companion object {

        /**
         * Item count the list must reach before scrolling can start further loads.
         */
        private val PAGE_SIZE = 5

        val pageSize: Int
            get() = PAGE_SIZE
    }

}
