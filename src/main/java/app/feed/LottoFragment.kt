/*
 * Shows lottery draw results and lets the user check a six-digit number against them. Draw data
 * lives in shared static state on MainActivity.accessors: currentCache holds the draw on screen,
 * historyItems the list of past draws and selectedDrawIndex the spinner position. onCreateView
 * either redraws from that cache or starts LoadDataTask, whose onPostExecute parses the fetched
 * JSON with parseResults and fills the spinner and views. Picking another spinner entry runs
 * UpdateSelectionTask, which fetches that draw by id and redraws, and the companion's spinnerReady
 * flag lets onItemSelected ignore selection callbacks caused by code. showResult reads the input,
 * calls the match helpers and shows the combined message in a dialog.
 */
package app.feed

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.galbevel.studio.olotto.MainActivity
import com.galbevel.studio.olotto.MyApplication
import com.galbevel.studio.olotto.customview.ExpandableHeightGridView
import com.google.android.gms.ads.AdRequest
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics

import app.adapter.SpinnerAdapter
import app.adapter.StringAdapter
import app.api.LotteryApiClient
import app.lotto.util.AppRater

import com.galbevel.studio.olotto.firebase.FirebaseAnalyticsTrack
import app.ads.AdBannerBuilder
import com.galbevel.studio.olotto.R
import model.ItemStore

import java.util.Collections

import org.json.JSONArray
import org.json.JSONException

class LottoFragment : Fragment(), AdapterView.OnItemSelectedListener {

    /**
     * View fields are looked up in onCreateView and stay null until then; every access uses ?., so
     * a call before that does nothing instead of throwing.
     */
    private var firstPrizeText: TextView? = null                    // ข้อความเลขรางวัลที่ 1
    private var secondPrizeText: TextView? = null
    private var thirdPrizeText: TextView? = null
    private var fourthPrizeText: TextView? = null
    private var fifthPrizeText: TextView? = null
    /**
     * Every redraw sets this view to currentCache.lastTwoDigits.
     */
    private var dateText: TextView? = null

    /**
     * Every redraw puts currentCache.lastThreeDigits here, while threeDigitBackText gets
     * currentCache.firstThreeDigits.
     */
    private var threeDigitText: TextView? = null
    private var threeDigitBackText: TextView? = null
    /**
     * Spinner labels, one per historyItems entry and in the same order, so a spinner position is
     * also an index into historyItems. UpdateSelectionTask relies on this when it fetches
     * historyItems[selectedDrawIndex]. It is created empty in onCreateView and only ever appended
     * to.
     */
    private var numberList: ArrayList<String>? = null
    /**
     * Opens an external page chosen from MyApplication settings; see its click listener in
     * onCreateView.
     */
    private var shareButton: FloatingActionButton? = null
    /**
     * These three grids show currentCache.thirdPrizes, fourthPrizes and fifthPrizes. Each gets a
     * StringAdapter over the sorted tokens of that field.
     */
    private var firstGrid: ExpandableHeightGridView? = null
    private var secondGrid: ExpandableHeightGridView? = null
    private var thirdGrid: ExpandableHeightGridView? = null
    /**
     * Holds the number that showResult checks. It is read as text on each check, never cached.
     */
    private var numberInput: EditText? = null
    private var searchButton: Button? = null

    // TextViews
    private var firstLabel: TextView? = null
    /**
     * These label views only receive the shared typeface in onCreateView; their text is not set
     * anywhere here.
     */
    private var secondLabel: TextView? = null
    private var thirdLabel: TextView? = null
    private var fourthLabel: TextView? = null
    private var fifthLabel: TextView? = null
    private var sixthLabel: TextView? = null
    private var seventhLabel: TextView? = null
    private var eighthLabel: TextView? = null
    private var ninthLabel: TextView? = null
    private var tenthLabel: TextView? = null
    private var eleventhLabel: TextView? = null
    private var twelfthLabel: TextView? = null
    private var thirteenthLabel: TextView? = null
    private var fourteenthLabel: TextView? = null
    private var fifteenthLabel: TextView? = null
    private var sixteenthLabel: TextView? = null

    // Result popup
    private var resultText = ""

    /**
     * Builds the view and wires the input, share and spinner listeners, then fills the screen from
     * the cache or starts a load. All view fields are assigned here, so the tasks can only draw
     * into views after this has run.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        val rootView = inflater.inflate(R.layout.lotto_fragment, container, false)
        arguments

        // Ad setup is wrapped so that a failure while building or loading the banner is only
        // logged, and the rest of the screen is still set up.
        try {
            val bannerContainer = rootView.findViewById<RelativeLayout>(R.id.ad_container)
            val adView = AdBannerBuilder(requireContext(), 0).build()
            bannerContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        } catch (ex: Exception) {
            Log.e("Ads", "Ads error : " + ex.message)
        }

        // numberInput setup
        numberInput = rootView.findViewById(R.id.number_input)
        // Only the IME search action runs showResult and returns true to consume the event. Any
        // other action returns false, so the keyboard's default handling goes on.
        numberInput?.setOnEditorActionListener(OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                showResult()
                return@OnEditorActionListener true
            }
            false
        })

        // searchButton setup
        searchButton = rootView.findViewById(R.id.search_button)
        searchButton?.setTypeface(MyApplication.typeface)
        // The click is logged to analytics before the check, so the event is sent even when
        // showResult rejects the input.
        searchButton?.setOnClickListener {
            FirebaseAnalyticsTrack.trackEvent("click_search", "")
            showResult()
        }

        // TextView setup
        firstPrizeText = rootView.findViewById(R.id.first_prize_text)
        dateText = rootView.findViewById(R.id.date_text)
        threeDigitText = rootView.findViewById(R.id.three_digit_text)
        threeDigitBackText = rootView.findViewById(R.id.three_digit_back_text)
        secondPrizeText = rootView.findViewById(R.id.second_prize_text)
        thirdPrizeText = rootView.findViewById(R.id.third_prize_text)
        fourthPrizeText = rootView.findViewById(R.id.fourth_prize_text)
        fifthPrizeText = rootView.findViewById(R.id.fifth_prize_text)
        firstLabel = rootView.findViewById(R.id.first_label)
        secondLabel = rootView.findViewById(R.id.second_label)
        thirdLabel = rootView.findViewById(R.id.third_label)
        fourthLabel = rootView.findViewById(R.id.fourth_label)
        fifthLabel = rootView.findViewById(R.id.fifth_label)
        sixthLabel = rootView.findViewById(R.id.sixth_label)
        seventhLabel = rootView.findViewById(R.id.seventh_label)
        eighthLabel = rootView.findViewById(R.id.eighth_label)
        ninthLabel = rootView.findViewById(R.id.ninth_label)
        tenthLabel = rootView.findViewById(R.id.tenth_label)
        eleventhLabel = rootView.findViewById(R.id.eleventh_label)
        twelfthLabel = rootView.findViewById(R.id.twelfth_label)
        thirteenthLabel = rootView.findViewById(R.id.thirteenth_label)
        fourteenthLabel = rootView.findViewById(R.id.fourteenth_label)
        fifteenthLabel = rootView.findViewById(R.id.fifteenth_label)
        sixteenthLabel = rootView.findViewById(R.id.sixteenth_label)

        // Every prize view and label uses the shared MyApplication.typeface. A view missing from
        // the layout is skipped by the ?. call.
        firstPrizeText?.typeface = MyApplication.typeface
        dateText?.typeface = MyApplication.typeface
        threeDigitText?.typeface = MyApplication.typeface
        threeDigitBackText?.typeface = MyApplication.typeface
        secondPrizeText?.typeface = MyApplication.typeface
        thirdPrizeText?.typeface = MyApplication.typeface
        fourthPrizeText?.typeface = MyApplication.typeface
        fifthPrizeText?.typeface = MyApplication.typeface

        firstLabel?.typeface = MyApplication.typeface
        secondLabel?.typeface = MyApplication.typeface
        thirdLabel?.typeface = MyApplication.typeface
        fourthLabel?.typeface = MyApplication.typeface
        fifthLabel?.typeface = MyApplication.typeface
        sixthLabel?.typeface = MyApplication.typeface
        seventhLabel?.typeface = MyApplication.typeface
        eighthLabel?.typeface = MyApplication.typeface
        ninthLabel?.typeface = MyApplication.typeface
        tenthLabel?.typeface = MyApplication.typeface
        eleventhLabel?.typeface = MyApplication.typeface
        twelfthLabel?.typeface = MyApplication.typeface
        thirteenthLabel?.typeface = MyApplication.typeface
        fourteenthLabel?.typeface = MyApplication.typeface
        fifteenthLabel?.typeface = MyApplication.typeface
        sixteenthLabel?.typeface = MyApplication.typeface

        // GridView setup
        firstGrid = rootView.findViewById(R.id.first_grid)
        // Set on all three grids here, before the cache path or a task attaches any adapter.
        firstGrid?.isExpanded = true
        secondGrid = rootView.findViewById(R.id.second_grid)
        secondGrid?.isExpanded = true
        thirdGrid = rootView.findViewById(R.id.third_grid)
        thirdGrid?.isExpanded = true

        // floating button setup
        shareButton = rootView.findViewById(R.id.share_button)
        shareButton?.setOnClickListener {
            FirebaseAnalyticsTrack.trackEvent("click_line", "")
            val webpage = Uri.parse(
                if (MyApplication.footerNote != null && MyApplication.footerNote != "") {
                    "https://" + MyApplication.footerNote
                } else {
                    "https://" + MyApplication.lineUrl
                }
            )
            // ACTION_VIEW hands the URI to whichever installed app handles it.
            val intent = Intent(Intent.ACTION_VIEW, webpage)
            startActivity(intent)
        }

        // A fresh list for each view creation. It is the list handed to SpinnerAdapter in the
        // cache path and after a load.
        numberList = ArrayList()

        // drawSpinner is a companion field, so it is shared across fragment instances, and
        // UpdateSelectionTask reads it through getSpinner(). The listener is attached before any
        // adapter exists.
        drawSpinner = rootView.findViewById(R.id.draw_spinner)
        drawSpinner?.onItemSelectedListener = this

        // use cache if available to speed up access
        try {
            // no cached draw or no history yet: load it
            if (MainActivity.accessors.currentCache == null || MainActivity.accessors.historyItems!!.size == 0) {
                // The || short-circuits, so historyItems is only read when currentCache is
                // non-null. AsyncTask runs doInBackground off the main thread and onPostExecute
                // back on it.
                LoadDataTask().execute()
            } else {
                // cached draw and history exist
                val size = MainActivity.accessors.historyItems!!.size
                // Same label rule as parseResults: each history drawTitle from index 20 on.
                for (i in 0 until size) {
                    // Fill the spinner list from the history items
                    if (numberList != null) {
                        numberList?.add(MainActivity.accessors.historyItems!![i].drawTitle!!.substring(20))
                    }
                }
                // The adapter wraps numberList itself, so spinner positions line up with
                // historyItems indexes.
                val spinnerAdapter = SpinnerAdapter(requireActivity(), R.layout.spinner_item, numberList!!)
                drawSpinner?.adapter = spinnerAdapter
                drawSpinner?.onItemSelectedListener = this
                // set the spinner selection to the current cache selected
                drawSpinner?.setSelection(MainActivity.accessors.selectedDrawIndex)

                // Cached fields go to the views through ?. calls, and a null value shows as empty
                // text.
                firstPrizeText?.text = MainActivity.accessors.currentCache?.firstPrize
                dateText?.text = MainActivity.accessors.currentCache?.lastTwoDigits
                threeDigitText?.text = MainActivity.accessors.currentCache?.lastThreeDigits
                threeDigitBackText?.text = MainActivity.accessors.currentCache?.firstThreeDigits
                secondPrizeText?.text = MainActivity.accessors.currentCache?.nearFirstPrizes
                thirdPrizeText?.text = MainActivity.accessors.currentCache?.secondPrizes

                // firstSign and startIndex are shared by the three grid blocks and reset before
                // each one. Each block trims, splits and sorts one prize string into its grid.
                var firstSign = false
                var startIndex = 0
                // run scopes index and myString to this block, so the next two blocks can reuse
                // the names.
                run {
                    var index = 0
                    val myString = MainActivity.accessors.currentCache?.thirdPrizes
                    // myString!! throws for a null thirdPrizes, and the outer empty catch then
                    // leaves this grid and the later ones without adapters.
                    var len = myString!!.length - 1
                    // Trims characters with code 32 or less from both ends, as String.trim() does.
                    // index walks forward to the first visible character, then len walks back from
                    // the end. Example: "  11 22 " gives startIndex 2 and len 6, so subSequence
                    // yields "11 22".
                    while (index <= len) {
                        val value: Char = if (!firstSign) myString[index] else myString[len]
                        // Code 32 or below counts space, tab, newline and every other control
                        // character as whitespace.
                        val isWhitespace = value.code <= 32
                        if (!firstSign) {
                            if (!isWhitespace) {
                                firstSign = true
                                startIndex = index
                            } else index++
                        } else {
                            if (isWhitespace) {
                                len--
                            } else break
                        }
                    }
                    // replace halves runs of two spaces once, and a trailing space is added so
                    // that splitWords also emits the last token. Example: "11 22" becomes "11 22
                    // ", which splits into "11 " and "22 ", each keeping its space. An empty field
                    // gives one entry holding a single space.
                    val gridAdapter = StringAdapter(requireActivity(), sortList(splitWords(myString.subSequence(startIndex, len + 1).toString().replace("  ", " ") + " ")))
                    firstGrid?.adapter = gridAdapter
                }
                // Set the second grid
                firstSign = false
                // The same trim, split and sort is applied to fourthPrizes for secondGrid.
                startIndex = 0
                run {
                    var index = 0
                    val myString = MainActivity.accessors.currentCache?.fourthPrizes
                    var len = myString!!.length - 1
                    while (index <= len) {
                        val value: Char =
                            if (!firstSign) myString[index] else myString[len]
                        val isWhitespace = value.code <= 32

                        if (!firstSign) {
                            if (!isWhitespace) {
                                firstSign = true
                                startIndex = index
                            } else index++
                        }
                        else {
                            if (isWhitespace) {
                                len--
                            } else break
                        }
                    }
                    val gridAdapter = StringAdapter(requireActivity(), sortList(splitWords(myString.subSequence(startIndex, len + 1).toString().replace("  ", " ") + " ")))
                    secondGrid?.adapter = gridAdapter
                }
                // Set the third grid
                firstSign = false
                // The same trim, split and sort is applied to fifthPrizes for thirdGrid.
                startIndex = 0
                run {
                    var index = 0
                    val myString = MainActivity.accessors.currentCache?.fifthPrizes
                    var len = myString!!.length - 1
                    while (index <= len) {
                        val value: Char =
                            if (!firstSign) myString[index] else myString[len]
                        val isWhitespace = value.code <= 32

                        if (!firstSign) {
                            if (!isWhitespace) {
                                firstSign = true
                                startIndex = index
                            } else index++
                        }
                        else {
                            if (isWhitespace) {
                                len--
                            }
                            else break
                        }
                    }
                    val gridAdapter = StringAdapter(requireActivity(), sortList(splitWords(myString.subSequence(startIndex, len + 1).toString().replace("  ", " ") + " ")))
                    thirdGrid?.adapter = gridAdapter
                }
            }
        } catch (e: Exception) {
        }

        // Called on every view creation, whether the screen came from the cache or a load was just
        // started, so it does not wait for data.
        AppRater.shouldShowRate(requireContext())
        return rootView
    }

    /**
     * Reloads one draw after the user picks a spinner entry, and the call order matters. The
     * constructor captures previous from selectedDrawIndex. onPreExecute then overwrites
     * selectedDrawIndex with the spinner position, and doInBackground fetches that history entry
     * by id. The result string is "p" on success and "np" on failure.
     */
    private inner class UpdateSelectionTask : AsyncTask<String, Void, String>() {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute. It stays null if showing it threw.
         */
        private var progressDialog: ProgressDialog? = null
        // The draw shown before this pick, which the spinner goes back to if the pick can't load.
        private val previous = MainActivity.accessors.selectedDrawIndex

        override fun doInBackground(vararg urls: String): String {
            var save = "np"
            try {
                // Runs on the background thread and replaces the shared currentCache. historyItems
                // is indexed with selectedDrawIndex; a null history, an out-of-range index or a failed
                // fetch (null) lands in the catch and leaves currentCache as it was. onPostExecute
                // then puts the spinner back to the draw shown and redraws from whatever
                // currentCache holds.
                MainActivity.accessors.currentCache =
                    LotteryApiClient.fetchById("" + MainActivity.accessors.historyItems!![MainActivity.accessors.selectedDrawIndex].id)!!
                // Reached only when fetchById returned non-null, because the !! above throws
                // otherwise.
                save = "p"
            } catch (e: Exception) {
                save = "np"
            }
            // Adds a 500 ms delay after the fetch, whatever its outcome, before onPostExecute runs
            // on the main thread. An interrupt cuts the sleep short, and the flag already set is
            // returned.
            try {
                // Sleep for half a second.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }
            return save
        }

        /**
         * Runs on the main thread. On failure it restores the previous index and shows a toast;
         * either way it then redraws from currentCache.
         */
        override fun onPostExecute(result: String) {
            if (result == "np") {
                MainActivity.accessors.selectedDrawIndex = previous
                // Must come before setSelection. The callback that setSelection triggers then sees
                // spinnerReady false, only flips it back to true and starts no new fetch.
                setReady(false)
                getSpinner()?.setSelection(previous)
                Toast.makeText(activity, R.string.loadFailed, Toast.LENGTH_LONG).show()
            }
            // Wrapped so that a null currentCache field or a detached fragment stops the redraw
            // silently. The dialog is still dismissed afterwards.
            try {
                firstPrizeText?.text = MainActivity.accessors.currentCache?.firstPrize
                dateText?.text = MainActivity.accessors.currentCache?.lastTwoDigits
                threeDigitText?.text = MainActivity.accessors.currentCache?.lastThreeDigits
                threeDigitBackText?.text = MainActivity.accessors.currentCache?.firstThreeDigits
                secondPrizeText?.text = MainActivity.accessors.currentCache?.nearFirstPrizes
                thirdPrizeText?.text = MainActivity.accessors.currentCache?.secondPrizes
                // These locals are declared once and reset before each of the three grids, in
                // place of the run-scoped blocks used in onCreateView.
                var firstSign = false
                var startIndex = 0
                var index = 0
                val myString = MainActivity.accessors.currentCache?.thirdPrizes
                var len = myString!!.length - 1
                while (index <= len) {
                    val value: Char =
                        if (!firstSign) myString[index] else myString[len]
                    val isWhitespace = value.code <= 32

                    if (!firstSign) {
                        if (!isWhitespace) {
                            firstSign = true
                            startIndex = index
                        } else {
                            index++
                        }
                    } else {
                        if (isWhitespace) {
                            len--
                        } else {
                            break
                        }
                    }
                }
                // activity!! throws when the fragment is no longer attached by the time the task
                // finishes. The exception lands in the catch below and the grids keep their old
                // adapters.
                val firstAdapter = StringAdapter(activity!!, sortList(splitWords(myString.subSequence(startIndex, len + 1).toString().replace("  ", " ") + " ")))
                firstGrid?.adapter = firstAdapter

                // Set second
                firstSign = false
                startIndex = 0
                index = 0
                // The second and third blocks read currentCache through !! at every character
                // instead of a local. The trim result is the same as in the first block.
                len = MainActivity.accessors.currentCache!!
                    .fourthPrizes!!.length - 1
                while (index <= len) {
                    val value: Char =
                        if (!firstSign) MainActivity.accessors.currentCache!!
                            .fourthPrizes!![index] else MainActivity.accessors.currentCache!!
                            .fourthPrizes!![len]
                    val isWhitespace = value.code <= 32
                    if (!firstSign) {
                        if (!isWhitespace) {
                            firstSign = true
                            startIndex = index
                        } else {
                            index++
                        }
                    } else {
                        if (isWhitespace) {
                            len--
                        } else {
                            break
                        }
                    }
                }
                val secondAdapter = StringAdapter(activity!!, sortList(splitWords(MainActivity.accessors.currentCache!!
                    .fourthPrizes!!.subSequence(startIndex, len + 1).toString().replace("  ", " ") + " ")))
                secondGrid?.adapter = secondAdapter
                // Set third
                firstSign = false
                startIndex = 0
                index = 0
                len = MainActivity.accessors.currentCache!!
                    .fifthPrizes!!.length - 1
                while (index <= len) {
                    val value: Char =
                        if (!firstSign) MainActivity.accessors.currentCache!!
                            .fifthPrizes!![index] else MainActivity.accessors.currentCache!!
                            .fifthPrizes!![len]
                    val isWhitespace = value.code <= 32
                    if (!firstSign) {
                        if (!isWhitespace) {
                            firstSign = true
                            startIndex = index
                        } else {
                            index++
                        }
                    } else {
                        if (isWhitespace) {
                            len--
                        } else {
                            break
                        }
                    }
                }
                val thirdAdapter = StringAdapter(activity!!, sortList(splitWords(MainActivity.accessors.currentCache!!
                    .fifthPrizes!!.subSequence(startIndex, len + 1).toString().replace("  ", " ") + " ")))
                thirdGrid?.adapter = thirdAdapter

            } catch (ex: Exception) {
            }

            // Dismissal errors are caught so that onPostExecute ends quietly.
            // IllegalArgumentException is thrown, for example, when the dialog's window is no
            // longer attached.
            try {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }
            } catch (e: NullPointerException) {
                // nothing
            } catch (e: IllegalStateException) {
                // nothing
            } catch (e: IllegalArgumentException) {
                // nothing
            }
        }

        /**
         * Runs on the main thread before doInBackground. resources throws IllegalStateException
         * when the fragment is not attached; that is caught and no dialog is shown.
         */
        override fun onPreExecute() {
            try {
                progressDialog = ProgressDialog.show(
                    activity, "", resources.getString(
                        R.string.loading
                    ), true
                )
            } catch (e: NullPointerException) {
                // nothing
            } catch (e: IllegalStateException) {
                // nothing
            } catch (e: IllegalArgumentException) {
                // nothing
            }
            // Records the new pick before the fetch. previous was captured earlier at
            // construction, so it still holds the draw that was on screen. getSpinner()!! throws
            // if drawSpinner was never set.
            MainActivity.accessors.selectedDrawIndex = getSpinner()!!.selectedItemPosition
        }
    }

    // Loads the latest draw and the draw history
    inner class LoadDataTask : AsyncTask<String, Void, String>() {
        /**
         * Loads the latest draw and the history in one call. The JSON is kept in results so that
         * onPostExecute can parse it on the main thread and rebuild the spinner and all views.
         */
        private var progressDialog: ProgressDialog? = null
        /**
         * Stays null when the fetch throws. onPostExecute's results!! then throws into its catch,
         * so nothing is redrawn, but the dialog is still dismissed.
         */
        private var results: JSONArray? = null

        override fun doInBackground(vararg urls: String): String {
            var save = "np"
            try {
                // parseResults reads index 0 of this array as the latest draw and index 1 as the
                // history.
                results = LotteryApiClient.fetchMergedDraws()
                // currentCache!! throws when no draw is cached yet, and the catch then sets "np".
                save = if (MainActivity.accessors.currentCache!!.firstPrize != "") {
                    "p"
                } else {
                    "np"
                }
            } catch (e: Exception) {
                save = "np"
            }
            try {
                // Sleep for 500 milliseconds.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }
            return save
        }

        /**
         * parseResults first sets currentCache and historyItems and appends labels to numberList.
         * Only after that is the spinner adapter built from numberList.
         */
        override fun onPostExecute(result: String) {
            try {
                parseResults(results!!)
                // Cleared before the new adapter and setSelection(0). The selection callback they
                // cause then only re-arms spinnerReady and does not start UpdateSelectionTask for
                // position 0.
                setReady(false)
                val spinnerAdapter = SpinnerAdapter(activity!!, R.layout.spinner_item, numberList!!)
                drawSpinner?.adapter = spinnerAdapter
                drawSpinner?.setSelection(0)
                // From here the drawing repeats UpdateSelectionTask.onPostExecute: text fields
                // first, then the three trimmed, split and sorted grids.
                firstPrizeText?.text = MainActivity.accessors.currentCache?.firstPrize
                dateText?.text = MainActivity.accessors.currentCache?.lastTwoDigits
                threeDigitText?.text = MainActivity.accessors.currentCache?.lastThreeDigits
                threeDigitBackText?.text = MainActivity.accessors.currentCache?.firstThreeDigits
                secondPrizeText?.text = MainActivity.accessors.currentCache?.nearFirstPrizes
                thirdPrizeText?.text = MainActivity.accessors.currentCache?.secondPrizes
                var firstSign = false
                var startIndex = 0
                var index = 0
                val myString = MainActivity.accessors.currentCache?.thirdPrizes
                var len = myString!!.length - 1
                while (index <= len) {
                    val value: Char = if (!firstSign) myString[index] else myString[len]
                    val isWhitespace = value.code <= 32
                    if (!firstSign) {
                        if (!isWhitespace) {
                            firstSign = true
                            startIndex = index
                        } else {
                            index++
                        }
                    } else {
                        if (isWhitespace) {
                            len--
                        } else {
                            break
                        }
                    }
                }
                val firstAdapter = StringAdapter(activity!!, sortList(splitWords(myString.subSequence(startIndex, len + 1).toString().replace("  ", " ") + " ")))
                firstGrid?.adapter = firstAdapter

                // Set second
                firstSign = false
                startIndex = 0
                index = 0
                len = MainActivity.accessors.currentCache!!
                    .fourthPrizes!!.length - 1
                while (index <= len) {
                    val value: Char =
                        if (!firstSign) MainActivity.accessors.currentCache!!.fourthPrizes!![index] else MainActivity.accessors.currentCache!!.fourthPrizes!![len]
                    val isWhitespace = value.code <= 32
                    if (!firstSign) {
                        if (!isWhitespace) {
                            firstSign = true
                            startIndex = index
                        } else {
                            index++
                        }
                    } else {
                        if (isWhitespace) {
                            len--
                        } else {
                            break
                        }
                    }
                }
                val secondAdapter = StringAdapter(activity!!, sortList(splitWords(MainActivity.accessors.currentCache!!
                    .fourthPrizes!!.subSequence(startIndex, len + 1).toString().replace("  ", " ") + " ")))
                secondGrid?.adapter = secondAdapter
                // Set third
                firstSign = false
                startIndex = 0
                index = 0
                len = MainActivity.accessors.currentCache!!
                    .fifthPrizes!!.length - 1
                while (index <= len) {
                    val value: Char = if (!firstSign) MainActivity.accessors.currentCache!!.fifthPrizes!![index] else MainActivity.accessors.currentCache!!.fifthPrizes!![len]
                    val isWhitespace = value.code <= 32
                    if (!firstSign) {
                        if (!isWhitespace) {
                            firstSign = true
                            startIndex = index
                        } else {
                            index++
                        }
                    } else {
                        if (isWhitespace) {
                            len--
                        } else {
                            break
                        }
                    }
                }
                val thirdAdapter = StringAdapter(activity!!, sortList(splitWords(MainActivity.accessors.currentCache!!
                    .fifthPrizes!!.subSequence(startIndex, len + 1).toString().replace("  ", " ") + " ")))
                thirdGrid?.adapter = thirdAdapter

            } catch (ex: Exception) {
                // nothing
            }

            try {
                // isShowing is checked before dismiss, and dismissal errors are still caught.
                if (progressDialog != null && progressDialog!!.isShowing()) {
                    progressDialog!!.dismiss()
                }
            } catch (e: NullPointerException) {
                // nothing
            } catch (e: IllegalStateException) {
                // nothing
            } catch (e: IllegalArgumentException) {
                // nothing
            }
        }

        /**
         * The same dialog setup as UpdateSelectionTask.onPreExecute, without touching
         * selectedDrawIndex.
         */
        override fun onPreExecute() {
            try {
                progressDialog = ProgressDialog.show(
                    activity, "", resources.getString(
                        R.string.loading
                    ), true
                )
            } catch (e: NullPointerException) {
                // nothing
            } catch (e: IllegalStateException) {
                // nothing
            } catch (e: IllegalArgumentException) {
                // nothing
            }
        }
    }

    /**
     * Does the same load and redraw as LoadDataTask. The differences are that doInBackground waits
     * 3500 ms after the fetch and that the progress dialog also carries a fixed title string.
     */
    inner class LoadDataDelayedTask : AsyncTask<String, Void, String>() {
        private var progressDialog: ProgressDialog? = null
        private var results: JSONArray? = null

        override fun doInBackground(vararg urls: String): String {
            var save = "np"
            try {
                results = LotteryApiClient.fetchMergedDraws()
                save = if (MainActivity.accessors.currentCache!!.firstPrize != "") {
                    "p"
                } else {
                    "np"
                }
            } catch (e: Exception) {
                save = "np"
            }
            // The delay keeps the dialog up for 3.5 s beyond the fetch time, because the dialog is
            // dismissed only in onPostExecute.
            try {
                // Sleep for 3.5 seconds.
                Thread.sleep(3500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }
            return save
        }

        /**
         * The same steps as LoadDataTask.onPostExecute. Any change to the redraw must be made in
         * all four copies: onCreateView, UpdateSelectionTask and both load tasks.
         */
        override fun onPostExecute(result: String) {
            try {
                parseResults(results!!)
                setReady(false)
                val spinnerAdapter = SpinnerAdapter(activity!!, R.layout.spinner_item, numberList!!)
                drawSpinner?.adapter = spinnerAdapter
                drawSpinner?.setSelection(0)
                firstPrizeText?.text = MainActivity.accessors.currentCache?.firstPrize
                dateText?.text = MainActivity.accessors.currentCache?.lastTwoDigits
                threeDigitText?.text = MainActivity.accessors.currentCache?.lastThreeDigits
                threeDigitBackText?.text = MainActivity.accessors.currentCache?.firstThreeDigits
                secondPrizeText?.text = MainActivity.accessors.currentCache?.nearFirstPrizes
                thirdPrizeText?.text = MainActivity.accessors.currentCache?.secondPrizes
                var firstSign = false
                var startIndex = 0
                var index = 0
                val myString = MainActivity.accessors.currentCache?.thirdPrizes
                var len = myString!!.length - 1
                while (index <= len) {
                    val value: Char = if (!firstSign) myString[index] else myString[len]
                    val isWhitespace = value.code <= 32
                    if (!firstSign) {
                        if (!isWhitespace) {
                            firstSign = true
                            startIndex = index
                        } else {
                            index++
                        }
                    } else {
                        if (isWhitespace) {
                            len--
                        } else {
                            break
                        }
                    }
                }
                val firstAdapter = StringAdapter(activity!!, sortList(splitWords(myString.subSequence(startIndex, len + 1).toString().replace("  ", " ") + " ")))
                firstGrid?.adapter = firstAdapter

                // Set second
                firstSign = false
                startIndex = 0
                index = 0
                len = MainActivity.accessors.currentCache!!
                    .fourthPrizes!!.length - 1
                while (index <= len) {
                    val value: Char =
                        if (!firstSign) MainActivity.accessors.currentCache!!.fourthPrizes!![index] else MainActivity.accessors.currentCache!!.fourthPrizes!![len]
                    val isWhitespace = value.code <= 32
                    if (!firstSign) {
                        if (!isWhitespace) {
                            firstSign = true
                            startIndex = index
                        } else {
                            index++
                        }
                    } else {
                        if (isWhitespace) {
                            len--
                        } else {
                            break
                        }
                    }
                }
                val secondAdapter = StringAdapter(activity!!, sortList(splitWords(MainActivity.accessors.currentCache!!
                    .fourthPrizes!!.subSequence(startIndex, len + 1).toString().replace("  ", " ") + " ")))
                secondGrid?.adapter = secondAdapter
                // Set third
                firstSign = false
                startIndex = 0
                index = 0
                len = MainActivity.accessors.currentCache!!
                    .fifthPrizes!!.length - 1
                while (index <= len) {
                    val value: Char =
                        if (!firstSign) MainActivity.accessors.currentCache!!.fifthPrizes!![index] else MainActivity.accessors.currentCache!!.fifthPrizes!![len]
                    val isWhitespace = value.code <= 32
                    if (!firstSign) {
                        if (!isWhitespace) {
                            firstSign = true
                            startIndex = index
                        } else {
                            index++
                        }
                    } else {
                        if (isWhitespace) {
                            len--
                        } else {
                            break
                        }
                    }
                }
                val thirdAdapter =
                    StringAdapter(
                        activity!!,
                        sortList(
                            splitWords(
								MainActivity.accessors.currentCache!!
									.fifthPrizes!!.subSequence(startIndex, len + 1).toString().replace("  ", " ") + " ")))
                thirdGrid?.adapter = thirdAdapter

            } catch (ex: Exception) {
                // nothing
            }

            // Dismiss the progressdialog.
            try {
                if (progressDialog != null && progressDialog!!.isShowing) {
                    progressDialog?.dismiss()
                }
            } catch (e: NullPointerException) {
                // nothing
            } catch (e: IllegalStateException) {
                // nothing
            } catch (e: IllegalArgumentException) {
                // nothing
            }
        }

        override fun onPreExecute() {
            try {
                // Passes a fixed title string in addition to the loading message used by the other
                // tasks.
                progressDialog = ProgressDialog.show(
                    activity,
                    "โหลดข้อมูลใหม่ รอแปบนึงนะจ๊ะ",
                    resources.getString(
                        R.string.loading
                    ),
                    true
                )
            } catch (e: NullPointerException) {
                // nothing
            } catch (e: IllegalStateException) {
                // nothing
            } catch (e: IllegalArgumentException) {
                // nothing
            }
        }
    }

    // Read the latest draw and the draw history from the results
    private fun parseResults(array: JSONArray) {
        // Attempt to get the data from the search results
        try {
            // Index 0 holds draw objects. Each iteration builds an ItemStore from ten string
            // fields and overwrites currentCache, so when several objects are present the last one
            // wins. getString throws JSONException for a missing key, which ends this loop but not
            // the history part below.
            val jsonObjects = array.getJSONArray(0)
            for (i in 0 until jsonObjects.length()) {
                // Create a new object based on the item at index i
                val json = jsonObjects.getJSONObject(i)
                // ItemStore is built from this map, keyed by the JSON names as they stand,
                // including "forth".
                val temp = HashMap<String, String?>()

                // Construct the temp.
                temp["date"] = json.getString("date")
                temp["first"] = json.getString("first")
                temp["threeDigit"] = json.getString("threeDigit")
                temp["threeDigitBack"] = json.getString("threeDigitBack")
                temp["twoDigit"] = json.getString("twoDigit")
                temp["sameFirst"] = json.getString("sameFirst")
                temp["second"] = json.getString("second")
                temp["third"] = json.getString("third")
                temp["forth"] = json.getString("forth")
                temp["fifth"] = json.getString("fifth")

                // Construct the ItemStore.
                MainActivity.accessors.currentCache = ItemStore(temp)
            }
        } catch (e: JSONException) {
            // On a parse error, currentCache keeps whatever value it already had, including a draw
            // set by an earlier iteration of this loop.
            Log.e("log_tag", "Error parsing data $e")
        }

        // Attempt to get the full list of results
        val items: ArrayList<ItemStore> = ArrayList()
        // Index 1 holds the history. Each entry keeps only date and id, and id is what
        // UpdateSelectionTask passes to fetchById.
        try {
            val jsonObjects = array.getJSONArray(1)
            for (i in 0 until jsonObjects.length()) {
                // Create a new object based on the item at index i
                val json = jsonObjects.getJSONObject(i)
                val item = ItemStore()

                // Construct the ItemStore.
                item.date = json.getString("date")
                item.id = json.getString("id")
                items.add(item)
            }
            // historyItems is replaced only after the whole list has parsed. A JSONException
            // midway leaves the old list and adds no labels.
            MainActivity.accessors.historyItems = items
            val listSize = MainActivity.accessors.historyItems!!.size
            // Labels are appended to numberList in history order, which keeps spinner positions
            // aligned with historyItems indexes. When numberList is null, no labels are added.
            for (i in 0 until listSize) {
                // Fill the spinner list from the history items
                if (numberList != null) {
                    // Spinner labels are drawTitle from index 20 on. A title shorter than 20 characters
                    // throws StringIndexOutOfBoundsException. That is not a JSONException, so it
                    // leaves this method and is caught by the caller's catch.
                    numberList?.add(MainActivity.accessors.historyItems!![i].drawTitle!!.substring(20))
                }
            }
        } catch (e: JSONException) {
            Log.e("log_tag", "Error parsing data $e")
        }
    }

    // Split the words into the results list
    fun splitWords(txt: String): ArrayList<String> {
        // Cuts txt at each single space, keeps the space on the token and drops any text after the
        // last space; this is why callers append a space. Example: "12 34 " gives "12 " and "34 ",
        // while "12  34 " gives "12 ", " " and "34 ".
        val list = ArrayList<String>()
        var index = 0
        var prevIndex = 0
        // The loop ends when indexOf returns -1. index always moves past the space it found, so
        // the loop cannot stall on the same position.
        while (index != -1) {
            // Check if there is text to read
            index = txt.indexOf(" ", index)
            if (index != -1) {
                // index now points just past the space, so the substring includes the space and
                // the next search starts after it.
                index += " ".length
                // There are text
                list.add(txt.substring(prevIndex, index))
                prevIndex = index
            }
        }
        return list
    }

    // Sort the results list into ascending order
    private fun sortList(list: ArrayList<String>): ArrayList<String> {
        // Sort the ArrayList into ascending order
        Collections.sort(list)
        // Collections.sort sorts in place in String order, so the same list object is returned.
        // For tokens of equal length, such as six-digit numbers with their trailing space, this
        // matches numeric order.
        return list
    }

    // Dialog for results
    // Show the input number result
    private fun showResult() { // Check the input number
        // All four match helpers run before any validation, and each returns -1 on any exception.
        // A null numberInput makes toString() give "null", which fails the length check.
        val prize = matchPrize(numberInput?.text.toString())
        val twoDigit = matchLastTwoDigits(numberInput?.text.toString())
        val threeDigitBack = matchBackThreeDigits(numberInput?.text.toString())
        val threeDigitFront = matchFrontThreeDigits(numberInput?.text.toString())
        // Input is rejected when matchPrize failed, which covers a missing currentCache, or when
        // the input is shorter than six characters. Longer input passes this check.
        if (prize == -1) {
            // The number could not be checked
            Toast.makeText(
                activity,
                "กรูณากรอกเลข 6 หลักให้ถูกต้อง",
                Toast.LENGTH_LONG
            ).show()
            return
        } else if (numberInput?.text.toString().length < 6) {
            // Show notify
            Toast.makeText(
                activity,
                "กรูณากรอกเลข 6 หลักให้ถูกต้อง",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // A new Dialog is built on each check. resultText is fully reassigned by the when below,
        // so nothing carries over from the previous check.
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.result_dialog)
        val card = dialog.findViewById<TextView>(R.id.result_card)
        card.typeface = MyApplication.typeface
        val showResTxt = dialog.findViewById<TextView>(R.id.result_text)
        showResTxt.typeface = MyApplication.typeface

        // Check which prize was got
        when (prize) {
            // The prize codes come from matchPrize, which never returns 2 or 3.
            1 -> {
                resultText = "\"ห๊ะรางวัลที่ 1\nโถ่ๆทำบุญด้วยอะไร\""
            }
            4 -> {
                resultText = "\"ใกล้เคียงรางวัลที่ 1\nเซียนหวยชัดๆ \""
            }
            5 -> {
                resultText = "\"รางวัลที่ 2\nเซียนหวยชัดๆ\""
            }
            6 -> {
                resultText = "\"รางวัลที่ 3\nเซียนหวยชัดๆ\""
            }
            7 -> {
                resultText = "\"รางวัลที่ 4\nเซียนหวยชัดๆ\""
            }
            8 -> {
                resultText = "\"รางวัลที่ 5\nเซียนหวยชัดๆ\""
            }
            else -> {
                // Reached for code 0, meaning no prize. The later digit checks replace this text,
                // rather than append to it, when they match and nothing before them matched.
                resultText = "\"ถูกแดร๊กกกก\nเงียบไว้เถอะอายเพื่อน\""
            }
        }

        // Check the last 2 digits
        if (prize == 0) {
            // No prize so far: show only the last 2 digits result
            if (twoDigit == 1) {
                resultText = "\"เลขท้าย 2 ตัว\nไม่ถูกแดร๊กก็บุญละ\""
            }
        } else {
            // The user got a prize already: append the last 2 digits result
            if (twoDigit == 1) {
                // Example: prize 5 with twoDigit 1 gives the second-prize text followed by the
                // two-digit suffix.
                resultText = "$resultText และ \"เลขท้าย 2 ตัว\""
            }
        }

        // Check the last 3 digits
        if (prize == 0 && twoDigit == 0) {
            // Nothing matched so far: show only the last 3 digits result
            if (threeDigitBack == 1) {
                // This replaces the text instead of appending to it only when neither a prize nor
                // the last two digits matched.
                resultText = "\"เลขท้าย 3 ตัวเลี้ยงอะไรเพื่อนๆดี\""
            }
        } else {
            // Something matched already: append the last 3 digits result
            if (threeDigitBack == 1) {
                // Appends to whatever text is current; with prize 0 and twoDigit 1 it extends the
                // two-digit message.
                resultText = "$resultText และ \"เลขท้าย 3 ตัว\""
            }
        }

        // Check the front 3 digits
        if (prize == 0 && twoDigit == 0 && threeDigitBack == 0) {
            // Nothing matched so far: show only the front 3 digits result
            if (threeDigitFront == 9) {
                // matchFrontThreeDigits signals a match with 9, not 1, so the test here is == 9.
                resultText = "\"เลขหน้า 3 ตัวเลี้ยงอะไรเพื่อนๆดี\""
            }
        } else {
            // Something matched already: append the front 3 digits result
            if (threeDigitFront == 9) {
                // Example: prize 0, twoDigit 0, threeDigitBack 1 and threeDigitFront 9 give the
                // back three-digit message followed by the front three-digit suffix.
                resultText = "$resultText และ \"เลขหน้า 3 ตัว\""
            }
        }


        // Update the text with display the result message
        showResTxt.text = resultText

        // Dialog dismiss button
        val dismiss = dialog.findViewById<Button>(R.id.dismiss_button)
        dismiss.typeface = MyApplication.typeface
        // The rate check runs before the dialog closes, on every tap of the dismiss button.
        dismiss.setOnClickListener {
            AppRater.shouldShowRate(requireActivity())
            dialog.dismiss()
        }
        dialog.show()
    }

    // Check the inserted number and the list of number
    // If same then return the number matching
    // Return -1 when error occurred
    // Return 0 when no matching
    // Return 1 when first prize
    // Return 4 when 6 digits of first prize nearby match
    // Return 5 when 6 digits of second prize match
    // Return 6 when 6 digits of third prize match
    // Return 7 when 6 digits of forth prize match
    // Return 8 when 6 digits of fifth prize match
    private fun matchPrize(txt: String): Int {
        // Any exception returns -1, including one from a !! on a null currentCache or a null
        // field. The equality test on firstPrize does not throw on null; the contains checks do.
        return try {
            // Check first prize
            val isFirst = MainActivity.accessors.currentCache?.firstPrize == txt

            // Check first prize nearby
            val isNearbyFirst = MainActivity.accessors.currentCache?.nearFirstPrizes!!.contains(txt)

            // Check second prize
            val isSecond = MainActivity.accessors.currentCache?.secondPrizes!!.contains(txt)

            // Check third prize
            val isThird = MainActivity.accessors.currentCache?.thirdPrizes!!.contains(txt)

            // Check forth prize
            val isFourth = MainActivity.accessors.currentCache?.fourthPrizes!!.contains(txt)

            // Check fifth prize
            val isFifth = MainActivity.accessors.currentCache?.fifthPrizes!!.contains(txt)

            // when takes the first true branch, so a number found in several lists reports the one
            // highest in this order. contains is a substring test: a six-digit input matches
            // wherever it appears in the field text, for example "123456" inside "111111 123456
            // 222222".
            when {
                isFirst -> 1
                isNearbyFirst -> 4
                isSecond -> 5
                isThird -> 6
                isFourth -> 7
                isFifth -> 8
                // No matching
                else -> 0
            }
        } catch (e: Exception) {
            // Error
            -1
        }
    }

    // Check the last 3 digits of the inserted number
    // Return -1 when error occurred
    // Return 0 when no matching
    // Return 1 when the last 3 digits match
    private fun matchBackThreeDigits(txt: String): Int {
        // The match is a substring test on the whole field, so it holds whenever the three
        // characters appear anywhere in lastThreeDigits.
        return try {
            // Takes the last three characters. Example: "123456" checks whether lastThreeDigits
            // contains "456". Input shorter than three throws and returns -1.
            if (MainActivity.accessors.currentCache?.lastThreeDigits!!.contains(txt.substring(txt.length - 3))) {
                // 3 digits matching
                1
            } else 0
        } catch (e: Exception) {
            // Error
            -1
        }
    }

    // Check the front 3 digits of the inserted number
    // Return -1 when error occurred
    // Return 0 when no matching
    // Return 9 when the front 3 digits match
    private fun matchFrontThreeDigits(txt: String): Int {
        // Like the back check, the match holds whenever the first three characters appear anywhere
        // in firstThreeDigits. A match returns 9 so that showResult can test for it.
        return try {
            // Takes the first three characters. Example: "123456" checks whether firstThreeDigits
            // contains "123". Input shorter than three throws and returns -1.
            if (MainActivity.accessors.currentCache?.firstThreeDigits!!.contains(txt.substring(0, 3))) {
                // 3 digits matching
                9
            } else 0
        } catch (e: Exception) {
            // Error
            -1
        }
    }

    // Check the inserted number and the list of number
    // if same las two digits then return the number matching
    // Return -1 when error occurred
    // Return 0 when no matching
    // Return 1 when the last 2 digits match
    private fun matchLastTwoDigits(txt: String): Int {
        // Check the last two digits
        return try {
            // Exact equality, so lastTwoDigits must hold just the two digits. Example: "123456" matches
            // only when lastTwoDigits is "56". Input shorter than two throws and returns -1.
            if (MainActivity.accessors.currentCache?.lastTwoDigits == txt.substring(txt.length - 2)) {
                // 2 digits matching
                1
            } else 0
        } catch (e: Exception) {
            // Error
            -1
        }
    }

    /**
     * Called both for user picks and for selections made in code, and spinnerReady tells them
     * apart. position is not passed on, because UpdateSelectionTask reads the spinner's selected
     * position itself in onPreExecute.
     */
    override fun onItemSelected(
        parent: AdapterView<*>, view: View?,
        position: Int, id: Long
    ) {
        // Check the first time when app is start up and the spinner is begin to be call
        if (spinnerReady) {
            // Load the draw selected in the spinner
            UpdateSelectionTask().execute()
        } else {
            // When the fragment is starting up ignore the first call into the onItemSelected event
            // That is caused from the onCreateView
            setReady(true)
        }
    }

    /**
     * Nothing to do here; the listener interface requires this method.
     */
    override fun onNothingSelected(parent: AdapterView<*>) {}

    /**
     * Logs a screen view on every resume, including a return from the page opened by the share
     * button. Nothing is logged when MyApplication.analytics is null.
     */
    override fun onResume() {
        super.onResume()

        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "LottoScreen")
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
        if (MyApplication.analytics != null) {
            MyApplication.analytics!!.logEvent(
                FirebaseAnalytics.Event.SCREEN_VIEW,
                params
            )
        }
    }

    /**
     * drawSpinner and spinnerReady are static, so they outlive a single view and are shared by
     * every instance of this fragment. onCreateView reassigns drawSpinner each time, and a task
     * started for an older view reaches the newest spinner through getSpinner().
     */
    companion object {
        // the spinner for the number list of draw to select
        private var drawSpinner: Spinner? = null
        /**
         * False means the next onItemSelected is treated as coming from code: it is ignored and
         * the flag turns true. The tasks set it false before they change the selection or the
         * adapter in code.
         */
        private var spinnerReady: Boolean = false

        /**
         * UpdateSelectionTask reads the current pick through this and restores the previous pick
         * through it when a fetch fails.
         */
        fun getSpinner(): Spinner? {
            return drawSpinner
        }

        /**
         * The only writer of spinnerReady. The tasks call it with false and onItemSelected calls
         * it with true.
         */
        fun setReady(value: Boolean) {
            spinnerReady = value
        }
    }
}
