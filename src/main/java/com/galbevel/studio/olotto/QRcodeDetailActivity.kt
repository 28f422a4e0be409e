/*
 * Shows a scanned lottery code and checks it against the results of its draw. onCreate reads the
 * "result" extra and has LoadLottoTask.parseCode split it into a draw key, draw, group and number,
 * which are shown at once. The task then fetches the draw on a background thread behind a progress
 * dialog. On success, displayResult ranks the number with the match* helpers and writes a prize
 * text. parseCode must run before execute because doInBackground reads the draw key it sets, and
 * lotto is written by the task and read by every matcher.
 */
package com.galbevel.studio.olotto

import android.app.ProgressDialog
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.api.LotteryApiClient
import app.lotto.util.AppRater
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.firebase.analytics.FirebaseAnalytics
import app.ads.AdBannerBuilder
import model.ItemStore

class QRcodeDetailActivity : AppCompatActivity() {

    lateinit var result: String
    lateinit var text: TextView
    lateinit var text_draw: TextView
    lateinit var text_Tdraw: TextView
    lateinit var text_group: TextView
    lateinit var text_Tgroup: TextView
    lateinit var textDate: TextView
    lateinit var textTitle: TextView
    lateinit var textSub: TextView
    /**
     * Filled by the background task; the matchers read it on the main thread after onPostExecute,
     * and turn an unset value into -1.
     */
    lateinit var lotto: ItemStore


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode_detail)
        //banner Ad mobile
        try {
            // Any failure while building or loading the banner is swallowed so the rest of the
            // screen still loads.
            val mAdContainer = findViewById<RelativeLayout>(R.id.ad_container)
            val mBannerAd = AdBannerBuilder(this, 0, AdSize.SMART_BANNER).build()
            mAdContainer.addView(mBannerAd)
            val adRequest = AdRequest.Builder().build()
            mBannerAd.loadAd(adRequest)
        } catch (ignored: Exception) {
        }
        val topic = findViewById<TextView>(R.id.tv_showtextTopic)
        topic.typeface = MyApplication.typeface
        text = findViewById(R.id.tv_showtext)
        text_Tdraw = findViewById(R.id.tv_Tdraw)
        text_Tdraw.typeface = MyApplication.typeface
        text_draw = findViewById(R.id.tv_draw)
        text_draw.typeface = MyApplication.typeface
        text_Tgroup = findViewById(R.id.tv_Tgroup)
        text_Tgroup.typeface = MyApplication.typeface
        text_group = findViewById(R.id.tv_group)
        text_group.typeface = MyApplication.typeface
        textTitle = findViewById(R.id.tv_title)
        textTitle.typeface = MyApplication.typeface
        textDate = findViewById(R.id.tv_showtextDate)
        textDate.typeface = MyApplication.typeface
        textSub = findViewById(R.id.tv_showtextSub)
        textSub.typeface = MyApplication.typeface

        // Parsing and the fetch only start when extras exist; with no extras bundle!! throws, the
        // catch skips both, and the screen keeps its layout text.
        val intent = intent
        val bundle = intent.extras
        try {
            // A missing key gives "0", which splits into one part, so parseCode stops early and
            // the fetch reports "np".
            result = bundle!!.getString("result", "0")
            val loadTask = LoadLottoTask()
            loadTask.parseCode(result)
            loadTask.execute()
        } catch (ex: NullPointerException) {
        }
        AppRater.shouldShowRate(this)
    }

    private inner class LoadLottoTask : AsyncTask<String, Void, String>() {
        private var progressDialog: ProgressDialog? = null
        private lateinit var draw: String
        private var drawNumber: String? = null
        private var groupNumber: String? = null
        private var fullNumber: String? = null

        /**
         * Returns "p" when the draw was fetched and "np" on any exception, including a draw key
         * that parseCode never set.
         */
        override fun doInBackground(vararg urls: String): String {
            var status: String
            try {
                // A null result throws at !!, and the catch below turns that into "np".
                lotto = LotteryApiClient.fetchByDrawNumber(draw)!!
                status = if (lotto != null) "p" else "np"
            } catch (e: Exception) {
                status = "np"
            }
            try {
                // Holds the result for at least one second, so the progress dialog never just
                // flickers; an interrupt only clears the flag.
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }
            return status
        }

        /**
         * Runs on the main thread. The dialog is dismissed whatever the status, but the result is
         * shown only for "p".
         */
        override fun onPostExecute(result: String) {
            if (result == "p") {
                try {
                    // A null number (the code had fewer than four parts) or a null title throws
                    // here and is ignored, leaving the parsed fields as they are.
                    displayResult(fullNumber!!, lotto?.drawTitle!!)
                } catch (ignored: NullPointerException) {
                }
            }
            try {
                if (progressDialog != null && progressDialog!!.isShowing) {
                    progressDialog?.dismiss()
                }
            } catch (ignored: NullPointerException) {
            } catch (ignored: IllegalStateException) {
            } catch (ignored: IllegalArgumentException) {
            }
        }

        /**
         * Example: "x-12-3-123456" gives draw "x-12", drawNumber "12", groupNumber "3" and
         * fullNumber "123456". Trailing empty parts are dropped, so "x-12-3-123456-" splits the
         * same way.
         */
        fun parseCode(code: String) {
            try {
                // parts joined by "-": the first two form the draw key, then draw, group and number
                val parts = code.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // With fewer than four parts, the fields set before the missing index keep their
                // values and the rest stay null or unset. The IndexOutOfBoundsException is caught
                // below.
                draw = parts[0] + "-" + parts[1]
                drawNumber = parts[1]
                groupNumber = parts[2]
                fullNumber = parts[3]
                text.text = fullNumber
                text_draw.text = drawNumber
                text_group.text = groupNumber
            } catch (ignored: IndexOutOfBoundsException) {
            }
        }

        override fun onPreExecute() {
            try {
                // The dialog is indeterminate and has an empty title; the exceptions caught cover
                // a window that can no longer show it.
                progressDialog = ProgressDialog.show(
                    this@QRcodeDetailActivity,
                    "",
                    resources.getString(R.string.processing),
                    true
                )
            } catch (ignored: NullPointerException) {
            } catch (ignored: IllegalStateException) {
            } catch (ignored: IllegalArgumentException) {
            }
        }
    }

    /**
     * Ranks the checks: -1 from matchPrize first, then a number shorter than six characters, and
     * only then the prize text.
     */
    private fun displayResult(number: String, drawTitle: String) {
        val numberPrized: Int = matchPrize(number)
        val lastTwo: Int = matchLastTwoDigits(number)
        val lastThree: Int = matchLastThreeDigits(number)
        val firstThree: Int = matchFirstThreeDigits(number)
        var strPrize: String

        when {
            numberPrized == -1 -> {      //false in number
                Toast.makeText(
                    this,
                    "\u0e01\u0e23\u0e39\u0e13\u0e32\u0e01\u0e23\u0e2d\u0e07\u0e40\u0e25\u0e02 6 \u0e2b\u0e25\u0e31\u0e01\u0e43\u0e2b\u0e49\u0e16\u0e39\u0e01\u0e15\u0e49\u0e2d\u0e07",
                    Toast.LENGTH_LONG
                ).show()
                Log.e("Text", "00")
            }
            number.length < 6 -> {      //false in number
                Toast.makeText(
                    this,
                    "\u0e01\u0e23\u0e39\u0e13\u0e32\u0e01\u0e23\u0e2d\u0e07\u0e40\u0e25\u0e02 6 \u0e2b\u0e25\u0e31\u0e01\u0e43\u0e2b\u0e49\u0e16\u0e39\u0e01\u0e15\u0e49\u0e2d\u0e07",
                    Toast.LENGTH_LONG
                ).show()
                Log.e("Text", "00")
            }
            else -> {
                text.text = number
                // Shows only the part of the title from index 20 onward as the date.
                val drawyr = drawTitle.substring(20)
                textDate.text = drawyr
                // Codes 5 to 8, 1 and 4 each pick their own text; 0 and any other code fall to the
                // else text.
                strPrize = when (numberPrized) {
                    5 ->  "\"\u0e23\u0e32\u0e07\u0e27\u0e31\u0e25\u0e17\u0e35\u0e48 2\n\u0e40\u0e0b\u0e35\u0e22\u0e19\u0e2b\u0e27\u0e22\u0e0a\u0e31\u0e14\u0e46\""
                    6 ->  "\"\u0e23\u0e32\u0e07\u0e27\u0e31\u0e25\u0e17\u0e35\u0e48 3\n\u0e40\u0e0b\u0e35\u0e22\u0e19\u0e2b\u0e27\u0e22\u0e0a\u0e31\u0e14\u0e46\""
                    7 ->  "\"\u0e23\u0e32\u0e07\u0e27\u0e31\u0e25\u0e17\u0e35\u0e48 4\n\u0e40\u0e0b\u0e35\u0e22\u0e19\u0e2b\u0e27\u0e22\u0e0a\u0e31\u0e14\u0e46\""
                    8 ->  "\"\u0e23\u0e32\u0e07\u0e27\u0e31\u0e25\u0e17\u0e35\u0e48 5\n\u0e40\u0e0b\u0e35\u0e22\u0e19\u0e2b\u0e27\u0e22\u0e0a\u0e31\u0e14\u0e46\""
                    1 ->  "\"\u0e2b\u0e4a\u0e30\u0e23\u0e32\u0e07\u0e27\u0e31\u0e25\u0e17\u0e35\u0e48 1\n\u0e42\u0e16\u0e48\u0e46\u0e17\u0e33\u0e1a\u0e38\u0e0d\u0e14\u0e49\u0e27\u0e22\u0e2d\u0e30\u0e44\u0e23\""
                    4 ->  "\"\u0e43\u0e01\u0e25\u0e49\u0e40\u0e04\u0e35\u0e22\u0e07\u0e23\u0e32\u0e07\u0e27\u0e31\u0e25\u0e17\u0e35\u0e48 1\n\u0e40\u0e0b\u0e35\u0e22\u0e19\u0e2b\u0e27\u0e22\u0e0a\u0e31\u0e14\u0e46 \""
                    else ->  "\"\u0e16\u0e39\u0e01\u0e41\u0e14\u0e23\u0e4a\u0e01\u0e01\u0e01\u0e01\n\u0e40\u0e07\u0e35\u0e22\u0e1a\u0e44\u0e27\u0e49\u0e40\u0e16\u0e2d\u0e30\u0e2d\u0e32\u0e22\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e19\""
                }
                //2 tang
                if (numberPrized == 0) {
                    // With no prize-list match, the first digit match found replaces the else
                    // text, and each later one is appended. Example: numberPrized 0, lastTwo 1,
                    // lastThree 1 gives the last-two text followed by the appended last-three
                    // text.
                    if (lastTwo == 1) {
                        strPrize =
                            "\"\u0e40\u0e25\u0e02\u0e17\u0e49\u0e32\u0e22 2 \u0e15\u0e31\u0e27\n\u0e44\u0e21\u0e48\u0e16\u0e39\u0e01\u0e41\u0e14\u0e23\u0e4a\u0e01\u0e01\u0e47\u0e1a\u0e38\u0e0d\u0e25\u0e30\""
                    }
                } else {
                    // With a prize-list match, each digit match is appended after the prize text,
                    // so numberPrized 5 and lastTwo 1 gives the code-5 text plus the last-two
                    // suffix.
                    if (lastTwo == 1) strPrize = "$strPrize \u0e41\u0e25\u0e30 \"\u0e40\u0e25\u0e02\u0e17\u0e49\u0e32\u0e22 2 \u0e15\u0e31\u0e27\""
                }
                //3 tang
                if (numberPrized == 0 && lastTwo == 0) {
                    // Replaces the text only when neither a prize list nor the last two digits
                    // matched.
                    if (lastThree == 1) {
                        strPrize =
                            "\"\u0e40\u0e25\u0e02\u0e17\u0e49\u0e32\u0e22 3 \u0e15\u0e31\u0e27\u0e40\u0e25\u0e35\u0e49\u0e22\u0e07\u0e2d\u0e30\u0e44\u0e23\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e19\u0e46\u0e14\u0e35\""
                    }
                } else {
                    if (lastThree == 1) strPrize = "$strPrize \u0e41\u0e25\u0e30 \"\u0e40\u0e25\u0e02\u0e17\u0e49\u0e32\u0e22 3 \u0e15\u0e31\u0e27\""
                }
                //3 na
                if (numberPrized == 0 && lastTwo == 0 && lastThree == 0) {
                    // matchFirstThreeDigits reports a match as 9, not 1.
                    if (firstThree == 9) {
                        strPrize =
                            "\"\u0e40\u0e25\u0e02\u0e2b\u0e19\u0e49\u0e32 3 \u0e15\u0e31\u0e27\u0e40\u0e25\u0e35\u0e49\u0e22\u0e07\u0e2d\u0e30\u0e44\u0e23\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e19\u0e46\u0e14\u0e35\""
                    }
                } else {
                    if (firstThree == 9) strPrize = "$strPrize \u0e41\u0e25\u0e30 \"\u0e40\u0e25\u0e02\u0e2b\u0e19\u0e49\u0e32 3 \u0e15\u0e31\u0e27\""
                }
                textSub.text = strPrize
            }
        }
    }

    /**
     * Compares the final two characters with the single stored value. It gives 1 on a match, 0 on
     * none, and -1 when lotto is unset or the number is shorter than two characters.
     */
    private fun matchLastTwoDigits(number: String): Int {
        return try {
            if (lotto.lastTwoDigits == number.substring(number.length - 2)
            ) 1 else 0
        } catch (ignored: Exception) {
            -1 //false ขณะ check
        }
    }

    /**
     * Looks for the number's first three characters in the stored collection. A null collection or
     * a number shorter than three characters throws, giving -1.
     */
    private fun matchFirstThreeDigits(number: String): Int {
        return try {
            if (lotto.firstThreeDigits!!.contains(number.substring(0, 3))
            ) 9 else 0
        } catch (ignored: Exception) {
            -1 //false ขณะ check
        }
    }

    private fun matchLastThreeDigits(number: String): Int {
        return try {   //3 last digits
            // Takes the number's final three characters; a number shorter than that throws and
            // gives -1.
            if (lotto.lastThreeDigits!!.contains(number.substring(number.length - 3))
            ) 1 else 0
        } catch (ignored: Exception) {
            -1 //false ขณะ check
        }
    }

    /**
     * Returns 1 for the first prize, 4 for near-first, and 5 to 8 for the second to fifth lists,
     * in that order of precedence when several match, and 0 for none.
     */
    private fun matchPrize(number: String): Int {
        return try {
            // every prize list is checked before the result is picked
            val isFirst = lotto.firstPrize == number
            // Because all lists are read first, a null in any of them gives -1 even when an
            // earlier list matched.
            val isNearFirst = lotto.nearFirstPrizes!!.contains(number)
            val isSecond = lotto.secondPrizes!!.contains(number)
            val isThird = lotto.thirdPrizes!!.contains(number)
            val isFourth = lotto.fourthPrizes!!.contains(number)
            val isFifth = lotto.fifthPrizes!!.contains(number)
            when {
                isFirst -> 1
                isNearFirst -> 4
                isSecond -> 5
                isThird -> 6
                isFourth -> 7
                isFifth -> 8
                else -> 0
            }
        } catch (ignored: Exception) {
            -1 //false ขณะ check
        }
    }
    override fun onResume() {
        super.onResume()
        // Logs a screen-view event on each resume, not just on creation. Nothing is logged when
        // MyApplication.analytics is null.
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "QRcodeDetailScreen")
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "QRcodeDetailActivity")
        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
    }
}
