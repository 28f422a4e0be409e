/*
 * Runs a lucky draw that flips a random three-digit number on screen every 100 ms between presses
 * of a start and a stop button, with a banner ad. Start posts a NumberTicker to the handler, which
 * rewrites numberView and reposts itself; stop removes that same runnable from the same handler.
 * The running flag makes repeated start or stop presses do nothing, and onDestroyView cancels any
 * draw still going.
 */
package app.feed

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.ads.AdBannerBuilder
import com.galbevel.studio.olotto.firebase.FirebaseAnalyticsTrack
import app.lotto.util.AppRater
import com.galbevel.studio.olotto.R
import com.galbevel.studio.olotto.MyApplication
import com.google.android.gms.ads.AdRequest
import com.google.firebase.analytics.FirebaseAnalytics

class LuckyDrawFragment : Fragment(), View.OnClickListener {

    /**
     * Replaced on each start. removeCallbacks only cancels runnables posted to this instance, so
     * stop and onDestroyView must see the handler the current ticker was posted to.
     */
    var handler = Handler()
        private set
    private var running: Boolean = false

    private var numberView: TextView? = null
    private var labelView: TextView? = null
    private var startButton: Button? = null
    private var stopButton: Button? = null
    /**
     * Kept so the exact runnable that was posted can be removed later.
     */
    private var ticker: NumberTicker? = null

    // Three-digit number, zero-padded
    val randomNumber: String
        get() {
            // Math.random() is in [0, 1), so n.toInt() ranges from 0 to 999. Padding gives three
            // digits: 7 becomes "007" and 42 becomes "042".
            val n = Math.random() * 1000
            // toInt truncates: 123.97 becomes 123, so the last branch returns 123 unpadded.
            return if (n.toInt() <= 9) {
                "00" + n.toInt()
            } else if (n.toInt() <= 99) {
                "0" + n.toInt()
            } else "" + n.toInt()

        }

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.start_button) {
            if (!running) {
                FirebaseAnalyticsTrack.trackEvent("luckydraw_click_start", "")

                // A new handler is made only while not running, so no live ticker is left on the
                // old one.
                handler = Handler()
                ticker = NumberTicker()
                handler.post(ticker!!)
                running = true
            }
        } else if (id == R.id.stop_button) {
            if (running) {
                FirebaseAnalyticsTrack.trackEvent("luckydraw_click_stop", "")

                // Removes the pending tick; the number last shown stays on screen.
                handler.removeCallbacks(ticker!!)
                running = false
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.fragment_lucky_draw, container, false)

        // Ad errors are swallowed so the number view and buttons are still set up.
        try {
            // Create the adView.
            val adView = AdBannerBuilder(requireContext(), 0).build()
            val layout = v.findViewById<RelativeLayout>(R.id.ad_container)
            layout.addView(adView)
            // Start loading the ad in the background.
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)

        } catch (e: Exception) {
        }

        numberView = v.findViewById<TextView>(R.id.number_text)
        numberView?.setTypeface(MyApplication.typeface)

        labelView = v.findViewById<TextView>(R.id.label_text)
        labelView?.setTypeface(MyApplication.typeface)

        startButton = v.findViewById(R.id.start_button) as Button
        startButton?.setOnClickListener(this)
        startButton?.setTypeface(MyApplication.typeface)

        stopButton = v.findViewById(R.id.stop_button) as Button
        stopButton?.setTypeface(MyApplication.typeface)
        stopButton?.setOnClickListener(this)

        AppRater.shouldShowRate(requireContext())

        return v
    }

    /**
     * Logs a screen view each time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "LuckyDrawScreen")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // A draw left running stops with its view; start begins a new one.
        ticker?.let { handler.removeCallbacks(it) }
        running = false
    }

    /**
     * Runs on the main thread, where its handler was created in onClick, so it can set
     * numberView's text directly.
     */
    inner class NumberTicker : Runnable {

        override fun run() {
            val n = randomNumber
            numberView?.text = n
            // Reschedules itself every 100 ms until the stop button or onDestroyView removes it.
            handler.postDelayed(this, 100)
        }

    }

}
