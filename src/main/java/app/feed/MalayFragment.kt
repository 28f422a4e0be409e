/*
 * Shows the prize numbers of one lottery draw, with a spinner of draw dates for picking which draw
 * to show. All data lives in MainActivity.accessors: malayDraws is the date list, malayDrawIndex
 * is the chosen position, and malayResult holds the prize numbers on screen. When the view is
 * created with no result cached, FetchTask loads the full data and parseResults fills those
 * fields; otherwise the screen is rebuilt from them with no network call. Each later pick in the
 * spinner runs RefreshTask, which loads the picked draw by id, or puts the spinner back on
 * failure. The selectionReady flag makes sure that selections made by code start no reload.
 */
package app.feed

import android.app.ProgressDialog
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import app.adapter.SpinnerAdapter
import app.api.MalayMagnumLoader
import app.lotto.util.AppRater

import com.galbevel.studio.olotto.MainActivity
import com.galbevel.studio.olotto.MyApplication
import com.google.android.gms.ads.AdRequest

import com.galbevel.studio.olotto.R

import app.ads.AdBannerBuilder

import app.model.DrawResult

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own spinner listener, so onItemSelected receives both user picks and the selections
 * made by code at setup.
 */
class MalayFragment : Fragment(), OnItemSelectedListener {

    private var firstPrize: TextView? = null
    private var secondPrize: TextView? = null
    private var thirdPrize: TextView? = null
    private var specialPrize: TextView? = null
    private var consolationPrize: TextView? = null
    private var firstPrizeLabel: TextView? = null
    private var secondPrizeLabel: TextView? = null
    private var thirdPrizeLabel: TextView? = null
    private var specialPrizeLabel: TextView? = null
    private var consolationPrizeLabel: TextView? = null
    /**
     * The adapter is built over this list, so later refills clear and add to this same list and
     * then call notifyDataSetChanged, rather than handing over a new list.
     */
    private var spinnerItems = ArrayList<String>()
    private var spinnerAdapter: SpinnerAdapter? = null
    /**
     * While false, the next onItemSelected only sets it to true. Code clears it before each
     * setSelection it makes, so that event starts no RefreshTask.
     */
    private var selectionReady = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_malay, container, false)
        try {
            val bannerSession = rootView.findViewById<RelativeLayout>(R.id.banner_container)
            // Ad setup sits in its own try, so a failure here only leaves the banner empty and the
            // rest of the view is still built.
            val adBanner = AdBannerBuilder(context!!, 2).build()
            bannerSession.addView(adBanner)
            val adParams = AdRequest.Builder().build()
            adBanner.loadAd(adParams)
        } catch (ignored: Exception) {
        }

        firstPrize = rootView.findViewById<TextView>(R.id.first_prize)
        secondPrize = rootView.findViewById<TextView>(R.id.second_prize)
        thirdPrize = rootView.findViewById<TextView>(R.id.third_prize)
        specialPrize = rootView.findViewById<TextView>(R.id.special_prize)
        consolationPrize = rootView.findViewById<TextView>(R.id.consolation_prize)
        firstPrizeLabel = rootView.findViewById<TextView>(R.id.first_prize_label)
        secondPrizeLabel = rootView.findViewById<TextView>(R.id.second_prize_label)
        thirdPrizeLabel = rootView.findViewById<TextView>(R.id.third_prize_label)
        specialPrizeLabel = rootView.findViewById<TextView>(R.id.special_prize_label)
        consolationPrizeLabel = rootView.findViewById<TextView>(R.id.consolation_prize_label)

        // Every prize value and label shares the one typeface held by MyApplication.
        firstPrize?.typeface = MyApplication.typeface
        secondPrize?.typeface = MyApplication.typeface
        thirdPrize?.typeface = MyApplication.typeface
        specialPrize?.typeface = MyApplication.typeface
        consolationPrize?.typeface = MyApplication.typeface

        firstPrizeLabel?.typeface = MyApplication.typeface
        secondPrizeLabel?.typeface = MyApplication.typeface
        thirdPrizeLabel?.typeface = MyApplication.typeface
        specialPrizeLabel?.typeface = MyApplication.typeface
        consolationPrizeLabel?.typeface = MyApplication.typeface

        // This writes the companion-object field, so getSpinner in the tasks reads the spinner
        // from the most recently created view.
        spinner = rootView.findViewById<Spinner>(R.id.date_spinner)
        // A fresh list is made before the adapter exists, so the adapter built below binds to this
        // list.
        spinnerItems = ArrayList()

        // Any exception here, such as a null draw list, is swallowed and can leave the spinner
        // partly filled.
        try {
            spinnerAdapter = SpinnerAdapter(activity!!,
                    R.layout.spinner_textview, spinnerItems)
            spinner?.adapter = spinnerAdapter
            spinner?.onItemSelectedListener = this

            // A null malayResult means nothing is loaded yet, so the data is fetched. Otherwise
            // the spinner and prize values are rebuilt from the stored fields.
            if (MainActivity.accessors.malayResult == null) {
                val fetcher = FetchTask()
                fetcher.execute("")
            } else {
                // Spinner positions map one-to-one onto malayDraws, so malayDrawIndex indexes both.
                for (i in 0 until MainActivity.accessors.malayDraws!!.size) {
                    spinnerItems.add(MainActivity.accessors.malayDraws!![i].date!!)
                }

                spinnerAdapter?.notifyDataSetChanged()
                // Restores the last chosen draw. selectionReady is still false in a new fragment,
                // so the event this causes starts no reload.
                spinner?.setSelection(MainActivity.accessors.malayDrawIndex)

                firstPrize?.text = MainActivity.accessors.malayResult!!.firstPrize
                secondPrize?.text = MainActivity.accessors.malayResult!!.secondPrize
                thirdPrize?.text = MainActivity.accessors.malayResult!!.thirdPrize

                specialPrize?.text = MainActivity.accessors.malayResult!!.specialPrize
                consolationPrize?.text = MainActivity.accessors.malayResult!!.consolationPrize
            }
        } catch (ignored: Exception) {
        }

        AppRater.shouldShowRate(context!!)
        return rootView
    }

    /**
     * For example: setup fires a first event, which sets the flag; a user who then picks position
     * 3 starts a RefreshTask, which reads position 3 from the spinner.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // The first selection event comes from setting up the spinner; only later ones reload
        if (selectionReady) {
            val refresher = RefreshTask()
            refresher.execute()
        } else {
            selectionReady = true
        }
    }

    /**
     * Clearing the selection changes nothing on screen.
     */
    override fun onNothingSelected(parent: AdapterView<*>) {

    }

    override fun onResume() {
        super.onResume()

        // Logs a screen_view event for this screen
        val currentScreenName = "MalayScreen"
        val currentClassName = "MainActivity"

        // The bundle carries the screen name and class under the keys logged with the screen_view
        // event.
        val bundle = Bundle()
        bundle.putString("screen_name", currentScreenName)
        bundle.putString("screen_class", currentClassName)
        val analytics = MyApplication.analytics
        // When MyApplication holds no analytics instance, the event is skipped.
        if (analytics != null) {
            analytics.logEvent("screen_view", bundle)
        }
    }

    /**
     * Runs on each user pick. onPreExecute records the new position, doInBackground loads that
     * draw into malayResult, and onPostExecute either shows it or reverts to the previous
     * position.
     */
    private inner class RefreshTask : AsyncTask<String, Void, String>() {

        private var progressDialog: ProgressDialog? = null
        // The draw shown before this pick, which the spinner goes back to if the pick can't load.
        private val previous = MainActivity.accessors.malayDrawIndex

        override fun onPreExecute() {
            // The dialog is tied to the fragment's activity and is dismissed in onPostExecute.
            progressDialog = ProgressDialog(activity)
            progressDialog!!.setMessage(resources.getString(R.string.loading))
            progressDialog?.show()
            // Stored on the UI thread before the background load, which uses malayDrawIndex as its
            // index into malayDraws.
            MainActivity.accessors.malayDrawIndex = getSpinner()!!.selectedItemPosition
        }

        override fun doInBackground(vararg urls: String): String {
            // "p" means success and "np" failure, after which onPostExecute puts the spinner back
            // to the draw shown.
            var response = "np"
            try {
                // The id is turned into a string to use as the loader's key; with id 123 at the
                // chosen index, this calls loadMalayMagnum("123"). A null return fails the !!, the
                // catch absorbs it, and response stays "np".
                MainActivity.accessors.malayResult =
                        MalayMagnumLoader.loadMalayMagnum(MainActivity.accessors.malayDraws!![MainActivity.accessors.malayDrawIndex].id.toString() + "")!!
                response = "p"
            } catch (ignored: Exception) {
            }
            try {
                // Every run gets this fixed 500 ms pause before onPostExecute, whether the load
                // worked or not.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                // The interruption is absorbed, and the result computed so far is still returned.
                Thread.interrupted()
            }
            return response
        }

        override fun onPostExecute(result: String) {
            // For example, with previous at 0 and a failed pick of 4, malayDrawIndex returns to 0
            // and the spinner goes back to 0. The flag is cleared first, so that setSelection
            // starts no new RefreshTask. malayResult was not replaced, so the lines below show the
            // previous draw again.
            if (result == "np") {
                MainActivity.accessors.malayDrawIndex = previous
                selectionReady = false
                getSpinner()?.setSelection(previous)
                Toast.makeText(activity, R.string.loadFailed, Toast.LENGTH_LONG).show()
            }
            try {
                // A null malayResult throws here and is swallowed, leaving the previous numbers
                // on screen.
                firstPrize?.text = MainActivity.accessors.malayResult!!.firstPrize
                secondPrize?.text = MainActivity.accessors.malayResult!!.secondPrize
                thirdPrize?.text = MainActivity.accessors.malayResult!!.thirdPrize

                specialPrize?.text = MainActivity.accessors.malayResult!!.specialPrize
                consolationPrize?.text = MainActivity.accessors.malayResult!!.consolationPrize

            } catch (ignored: Exception) {
            }

            // progressDialog is always set in onPreExecute, which runs first, so the !! holds. The
            // dialog is dismissed only if it is still showing.
            if (progressDialog!!.isShowing) {
                progressDialog?.dismiss()
            }
        }
    }

    /**
     * Used only when no result is cached yet. It loads the merged data for both the draw list and
     * the latest result in one call.
     */
    inner class FetchTask : AsyncTask<String, Void, String>() {

        private var progressDialog: ProgressDialog? = null
        private var loadedData: JSONArray? = null

        override fun onPreExecute() {
            // Unlike RefreshTask, this dialog is built from the context stored in
            // MainActivity.accessors, not from the fragment's activity.
            progressDialog = ProgressDialog(MainActivity.accessors.appContext)
            progressDialog!!.setMessage(resources.getString(R.string.loading))
            progressDialog?.show()
        }

        override fun doInBackground(vararg urls: String): String {
            var response = "np"
            try {
                // On failure loadedData stays null and response stays "np".
                loadedData = MalayMagnumLoader.fetchMergedMalay()
                response = "p"
            } catch (ignored: Exception) {
            }

            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }
            return response
        }

        override fun onPostExecute(result: String) {
            // The result string is not checked here. After a failed load, the !! below throws, the
            // catch skips every step up to the dialog dismissal, and the spinner is left as it
            // was.
            try {
                // parseResults replaces malayDraws and malayResult before the spinner is
                // refilled from them.
                parseResults(loadedData!!)
                spinnerItems.clear()

                for (i in 0 until MainActivity.accessors.malayDraws!!.size) {
                    spinnerItems.add(MainActivity.accessors.malayDraws!![i].date!!)
                }

                // Clearing the flag means the setSelection(0) just below reloads nothing, and
                // malayDrawIndex is left as it was.
                selectionReady = false
                getSpinnerAdapter()?.notifyDataSetChanged()
                getSpinner()?.setSelection(0)

                firstPrize?.text = MainActivity.accessors.malayResult!!.firstPrize
                secondPrize?.text = MainActivity.accessors.malayResult!!.secondPrize
                thirdPrize?.text = MainActivity.accessors.malayResult!!.thirdPrize

                specialPrize?.text = MainActivity.accessors.malayResult!!.specialPrize
                consolationPrize?.text = MainActivity.accessors.malayResult!!.consolationPrize

            } catch (ignored: Exception) {
            }

            if (progressDialog!!.isShowing) {
                progressDialog?.dismiss()
            }
        }
    }

    /**
     * Element 0 of the array holds full result rows and element 1 holds id and date rows for the
     * draw list. Each part has its own try, so a bad element 0 still lets the draw list load.
     */
    private fun parseResults(jArray: JSONArray) {
        try {
            val dArray: JSONArray = jArray.getJSONArray(0)

            // Each row overwrites malayResult, so the last row in element 0 is the one shown.
            for (i in 0 until dArray.length()) {
                val jData: JSONObject = dArray.getJSONObject(i)
                // The keys are the JSON field names, and the map is passed to DrawResult as they
                // stand.
                val resultMap = HashMap<String, String?>()

                resultMap.put("Malaylotto_id", jData.getString("Malaylotto_id"))
                resultMap.put("Malaylotto_date", jData.getString("Malaylotto_date"))

                resultMap.put("Malaylotto_first", jData.getString("Malaylotto_first"))
                resultMap.put("Malaylotto_second", jData.getString("Malaylotto_second"))
                resultMap.put("Malaylotto_third", jData.getString("Malaylotto_third"))

                resultMap.put("Malaylotto_special", jData.getString("Malaylotto_special"))
                resultMap.put("Malaylotto_consolation", jData.getString("Malaylotto_consolation"))

                MainActivity.accessors.malayResult = DrawResult(resultMap)
            }
        } catch (e: JSONException) {
            Log.e("log_tag", "Error parsing data $e")
        }

        // Rows are gathered here and assigned only at the end. If row 2 of 3 lacks
        // "Malaylotto_id", the exception skips the assignment and malayDraws keeps its old list.
        val items = ArrayList<DrawResult>()

        try {
            val dArray: JSONArray = jArray.getJSONArray(1)

            for (i in 0 until dArray.length()) {
                val jData: JSONObject = dArray.getJSONObject(i)
                val result = DrawResult()

                result.date = jData.getString("Malaylotto_date")
                result.id = jData.getString("Malaylotto_id")
                items.add(result)
            }
            MainActivity.accessors.malayDraws = items
        } catch (e: JSONException) {
            Log.e("log_tag", "Error parsing data $e")
        }
    }

    /**
     * Lets FetchTask reach the adapter to tell it that spinnerItems has changed.
     */
    fun getSpinnerAdapter(): SpinnerAdapter? {
        return spinnerAdapter
    }

    companion object {

        /**
         * One field shared by every instance of this fragment; each onCreateView replaces it.
         */
        private var spinner: Spinner? = null

        fun getSpinner(): Spinner? {
            return spinner
        }
    }
}
