/*
 * Runs the ticket scanner end to end under Robolectric. Before each test the app is launched and
 * the scan menu item opened. A test then hands the camera a generated picture of a code built from
 * the newest row of the server's thai data. Codes take the form draw-group-number, and the tests
 * read the detail screen's text views for the result.
 */
package com.galbevel.studio.olotto

import android.widget.TextView
import com.google.zxing.BarcodeFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ticket scan: CodeScan reads the ticket's code, QRcodeDetailActivity tells its prize. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    /**
     * Marked as opened before launch, so the start does not wait for an interstitial.
     */
    private val host = AppHost().apply { openedBefore() }
    /**
     * The data file keeps rows oldest first, so the last row is the newest draw.
     */
    private val latest = TestData.rows("thai").last()
    private val draw = latest.getString("draw")

    @Before
    fun openTheScanner() {
        host.launch()
        host.menu("action_scan")
    }

    @After
    fun close() = host.close()

    private fun text(id: String) = host.view<TextView>(id).text.toString()

    /**
     * Returns the prize text, then goes back to the scanner screen so the next frame in the same
     * test is scanned again.
     */
    private fun scan(code: String): String {
        host.cameraFrame(ticketImage(code))
        val prize = text("tv_showtextSub")
        host.back()
        return prize
    }

    @Test
    fun aWinningTicketShowsItsDrawGroupNumberDateAndPrize() {
        host.cameraFrame(ticketImage("$draw-12-" + latest.getString("first")))

        assertTrue(host.current is QRcodeDetailActivity)
        assertEquals(latest.getString("first"), text("tv_showtext"))
        // The draw id holds a dash, and only its part after the first dash is shown.
        assertEquals(draw.substringAfter('-'), text("tv_draw"))
        assertEquals("12", text("tv_group"))
        // The screen shows the stored date from its 21st character on.
        assertEquals(latest.getString("date").substring(20), text("tv_showtextDate"))
        assertTrue(text("tv_showtextSub").contains("ห๊ะรางวัลที่ 1"))
    }

    @Test
    fun eachTicketGetsItsPrizeCode() {
        // Prize fields can hold several numbers separated by spaces, and one of them is enough to
        // win.
        val first = { key: String -> latest.getString(key).split(" ")[0] }

        assertTrue(scan("$draw-1-999999").contains("ถูกแดร๊ก"))
        assertTrue(scan("$draw-1-" + first("sameFirst")).contains("ใกล้เคียงรางวัลที่ 1"))
        assertTrue(scan("$draw-1-" + first("second")).contains("รางวัลที่ 2"))
        assertTrue(scan("$draw-1-" + first("fifth")).contains("รางวัลที่ 5"))
        // Nines fill the other digits, so a two-digit value of 37 gives 999937.
        assertTrue(scan("$draw-1-9999" + latest.getString("twoDigit")).contains("เลขท้าย 2 ตัว"))
        assertTrue(scan("$draw-1-999" + first("threeDigit")).contains("เลขท้าย 3 ตัว"))
        assertTrue(scan("$draw-1-" + first("threeDigitBack") + "999").contains("เลขหน้า 3 ตัว"))
    }

    @Test
    fun aCodeOfTheWrongShapeShowsNoTicket() {
        // A bare draw id has no group or number, yet the detail screen still opens, with empty
        // texts.
        host.cameraFrame(ticketImage(draw))

        assertTrue(host.current is QRcodeDetailActivity)
        assertEquals("", text("tv_showtext"))
        assertEquals("", text("tv_showtextSub"))
    }

    @Test
    fun onlyDataMatrixCodesAreRead() {
        // A valid ticket string drawn as a QR code leaves the app on the scanner.
        host.cameraFrame(ticketImage("$draw-12-" + latest.getString("first"), BarcodeFormat.QR_CODE))

        assertTrue(host.current is CodeScan)
    }
}
