/*
 * Robolectric tests that drive the app through AppHost against the local API server and check the
 * main screen, the Thai results tab and the rate prompt. Each test builds a fresh host, seeds
 * preferences or remote config, launches, acts through view ids, and compares what is shown with
 * rows from TestData. Most tests call openedBefore before launch, and the draw lists are compared
 * with the rows reversed because the spinner lists the newest draw first. The rate test swaps
 * MainActivity's static review fields for a counting manager after launch.
 */
package com.galbevel.studio.olotto

import android.app.Activity
import android.content.Intent
import android.widget.Spinner
import android.widget.TextView
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.testing.FakeReviewManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The main screen, the Thai results tab (LottoFragment) and the rate prompt. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val host = AppHost()
    /**
     * Rows come oldest first, so last() is the draw the screen opens on.
     */
    private val latest = TestData.rows("thai").last()

    @After
    fun close() = host.close()

    @Test
    fun mainOpensTheSavedTabShowsTheInterstitialAndSavesTheChoice() {
        host.openedBefore()
        // Written before launch so the saved tab decides which tab opens; commit() makes the write
        // land before launch starts.
        host.app.getSharedPreferences(MainActivity.appName, 0).edit().putInt("lastSelect", 1).commit()
        host.launch()

        val tabs = host.current.findViewById<TabLayout>(R.id.tabs)
        assertEquals(1, tabs.selectedTabPosition)
        // The screen dump lists dialogs after a "-- dialog" marker, so the ad text must appear in
        // that part, over the tabs.
        assertTrue(host.screen().substringAfter("-- dialog").contains("Ad ca-app-pub"))

        // Back is pressed first with the interstitial on top; the later tab change must then be
        // stored as lastSelect.
        host.back()
        host.tab(6)
        assertEquals(6, host.app.getSharedPreferences(MainActivity.appName, 0).getInt("lastSelect", 0))
    }

    @Test
    fun theScanMenuOpensTheScanner() {
        host.openedBefore()
        host.launch()
        host.menu("action_scan")
        assertTrue(host.current is CodeScan)
    }

    @Test
    fun pickingAnOlderDrawShowsThatDraw() {
        host.openedBefore()
        host.launch()
        host.pick("draw_spinner", 2)

        // The spinner is newest first, so position 2 is the third newest row: with 10 rows that is
        // index 7.
        val older = TestData.rows("thai").reversed()[2]
        assertEquals(older.getString("first"), host.view<TextView>("first_prize_text").text.toString())
        assertEquals(older.getString("twoDigit"), host.view<TextView>("date_text").text.toString())
    }

    @Test
    fun aDrawThatFailsToLoadPutsTheSpinnerBackToTheDrawShown() {
        host.openedBefore()
        host.launch()
        // The server goes down only after launch, so the first draw has already loaded and only
        // the pick fails.
        host.serverDown()
        host.pick("draw_spinner", 2)

        assertEquals(0, host.view<Spinner>("draw_spinner").selectedItemPosition)
        assertEquals(latest.getString("first"), host.view<TextView>("first_prize_text").text.toString())
        assertTrue(host.screen().contains("-- toast: " + host.app.getString(R.string.loadFailed)))

        // The spinner is back at 0 here, so picking 2 again is a real change and must load the
        // draw this time.
        host.serverUp()
        host.pick("draw_spinner", 2)
        assertEquals(TestData.rows("thai").reversed()[2].getString("first"), host.view<TextView>("first_prize_text").text.toString())
    }

    /**
     * Types a six-digit number, searches, reads the result and taps dismiss_button, so each call
     * starts on the same screen.
     */
    private fun check(number: String): String {
        host.type("number_input", number)
        host.tap("search_button")
        val text = host.view<TextView>("result_text").text.toString()
        host.tap("dismiss_button")
        return text
    }

    @Test
    fun checkingANumberTellsItsPrize() {
        host.openedBefore()
        host.launch()
        // Some prize fields hold several numbers separated by spaces; this takes the first, as in
        // "123456 234567" giving "123456".
        val first = { key: String -> latest.getString(key).split(" ")[0] }

        assertTrue(check(latest.getString("first")).contains("ห๊ะรางวัลที่ 1"))
        assertTrue(check(first("sameFirst")).contains("ใกล้เคียงรางวัลที่ 1"))
        assertTrue(check(first("second")).contains("รางวัลที่ 2"))
        assertTrue(check(first("third")).contains("รางวัลที่ 3"))
        assertTrue(check(first("forth")).contains("รางวัลที่ 4"))
        assertTrue(check(first("fifth")).contains("รางวัลที่ 5"))
        // Six digits are padded so only the tail or head matches: "9999" plus a two-digit number
        // ends with that prize.
        assertTrue(check("9999" + latest.getString("twoDigit")).contains("เลขท้าย 2 ตัว"))
        assertTrue(check("999" + first("threeDigit")).contains("เลขท้าย 3 ตัว"))
        assertTrue(check(first("threeDigitBack") + "999").contains("เลขหน้า 3 ตัว"))
        // Relies on the test data having no prize that 999999 matches.
        assertTrue(check("999999").contains("ถูกแดร๊ก"))
    }

    @Test
    fun aNumberOfTheWrongLengthGivesTheToast() {
        host.openedBefore()
        host.launch()
        host.type("number_input", "12345")
        // Uses the keyboard search key instead of the button; five digits must give the toast and
        // leave no result_text on screen.
        host.search("number_input")

        assertTrue(host.screen().contains("-- toast: กรูณากรอกเลข 6 หลักให้ถูกต้อง"))
        assertTrue(!host.screen().contains("[result_text]"))
    }

    @Test
    fun theLineButtonOpensTheLineUrl() {
        host.openedBefore()
        host.remoteConfig("line_url", "lin.ee/olotto")
        host.launch()
        host.tap("share_button")

        assertEquals(Intent.ACTION_VIEW, host.external.single().action)
        assertEquals("https://lin.ee/olotto", host.external.single().dataString)
    }

    /** A review manager that records the review flows the app launches. */
    private class Reviews(private val fake: FakeReviewManager) : ReviewManager {
        var launched = 0
        override fun requestReviewFlow(): Task<ReviewInfo> = fake.requestReviewFlow()
        override fun launchReviewFlow(activity: Activity, info: ReviewInfo): Task<Void> {
            launched++
            return Tasks.forResult(null)
        }
    }

    @Test
    fun theRatePromptComesEveryLaunchesUnitPromptLaunchesWhenItsStyleIsOn() {
        host.remoteConfig("launches_unit_prompt", "3")
        host.launch()
        val reviews = Reviews(FakeReviewManager(host.app))
        // Set after launch so these fields are in place before any check; result is read directly,
        // which needs the fake's task already finished.
        MainActivity.reviewManager = reviews
        MainActivity.reviewInfo = reviews.requestReviewFlow().result

        // With launches_unit_prompt at 3, the first check gives no review and the second gives
        // one, when launch_count must read 3.
        check("999999")
        assertEquals(0, reviews.launched)
        check("999999")
        assertEquals(1, reviews.launched)
        assertEquals(3, host.app.getSharedPreferences("appraterthai_octoboy", 0).getLong("launch_count", 0))

        // With the style at "0", three more checks must launch no further review.
        MyApplication.rateDialogStyle = "0"
        repeat(3) { check("999999") }
        assertEquals(1, reviews.launched)
    }
}
