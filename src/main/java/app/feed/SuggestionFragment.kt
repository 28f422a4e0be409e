/*
 * Lists suggested apps and opens the chosen app's store page. onCreateView starts a
 * SuggestionLoader, which shows a progress dialog and fetches AppInfo entries on a background
 * thread into suggestions. It then binds them to the list through an ImageListAdapter and
 * dismisses the dialog. Tapping a row looks up the same position in suggestions and opens a market
 * link for its package; when no app can handle that link, a short toast is shown.
 */
package app.feed

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.adapter.ImageListAdapter
import com.galbevel.studio.olotto.firebase.FirebaseAnalyticsTrack
import app.api.AppListLoader
import app.model.AppInfo
import com.galbevel.studio.olotto.R
import com.galbevel.studio.olotto.MainActivity
import com.galbevel.studio.olotto.MyApplication
import com.google.firebase.analytics.FirebaseAnalytics

class SuggestionFragment : Fragment(), AdapterView.OnItemClickListener {


    private var listView: ListView? = null
    /**
     * Filled by the loader's background thread and read on the main thread; rows map to it by
     * position because the adapter is built from this list.
     */
    private var suggestions: ArrayList<AppInfo>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.fragment_suggestion, container, false)
        listView = v.findViewById<ListView>(R.id.suggestion_list)
        listView?.setOnItemClickListener(this)

        // A new load starts each time the view is created.
        SuggestionLoader().execute()

        return v
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int,
                             id: Long) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=" + suggestions!![position].packageName)
            startActivity(intent)

            FirebaseAnalyticsTrack.trackEvent("click_suggestion", "")

        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity,
                    "ไม่พบ Google Play ในเครื่องของคุณ", Toast.LENGTH_SHORT).show()
        }

    }


    inner class SuggestionLoader : AsyncTask<Any, Any, Any>() {

        private var progressDialog: ProgressDialog? = null


        override fun doInBackground(vararg strings: Any?): String {
            var reason = "np"
            try {
                // If loadApps throws, suggestions keeps its previous value, which is null on the
                // first load.
                suggestions = AppListLoader.loadApps()
                reason = "p"
            } catch (e: Exception) {

            }

            try {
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
            progressDialog = ProgressDialog(MainActivity.appContext)
            progressDialog?.setMessage(resources.getString(R.string.loading))
            progressDialog?.show()
        }

        fun showResult(result: String) {
            try {
                // Null suggestions or a detached activity throw NullPointerException here, which
                // is swallowed; the list stays as it was and the dialog is still dismissed.
                val adapter = ImageListAdapter(activity!!, R.layout.item_suggestion,
                        suggestions!!)
                listView?.adapter = adapter
            } catch (n: NullPointerException) {
            }

            // onPreExecute runs before onPostExecute, so progressDialog is set by now.
            if (progressDialog!!.isShowing) {
                progressDialog?.dismiss()
            }

        }
    }


    /**
     * Logs a screen view on every resume.
     */
    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "AppScreen")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }
}
