/*
 * Robolectric tests for the Lao, Malaysian, lucky draw and app suggestion tabs, run through
 * AppHost against the local API server. Every test starts from a host on which openedBefore was
 * already called, then launches and opens a tab by index. Lists are checked both through
 * MainActivity's static item fields and the shown views, with paging driven by scrolling to the
 * end. Failure cases stop the server after launch so that only the next request fails.
 */
package com.galbevel.studio.olotto

import android.view.View
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import app.feed.LuckyDrawFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Locale

/** The Lao results, Malaysian results, lucky draw and app suggestion tabs. */
@RunWith(RobolectricTestRunner::class)
class MoreTabsTest {
    private val host = AppHost().apply { openedBefore() }

    @After
    fun close() = host.close()

    private fun text(id: String) = host.view<TextView>(id).text.toString()

    @Test
    fun theLaoListLoadsMoreRowsAtItsEnd() {
        host.launch()
        host.tab(4)
        val lao = TestData.rows("lao")
        // The first page holds five rows, and each item's headerA must equal lao_four of the row
        // in the same place.
        assertEquals(lao.take(5).map { it.getString("lao_four") }, MainActivity.fragmentItems!!.map { it.headerA })
        assertEquals(lao[0].getString("lao_date"), text("tvHeaderTop"))

        host.scrollToEnd("lao_lotto_list")
        // Each scroll to the end adds one page: 5, then 10, then the rest, so the second scroll
        // must reach every row.
        assertEquals(10, MainActivity.fragmentItems!!.size)
        host.scrollToEnd("lao_lotto_list")
        assertEquals(lao.size, MainActivity.fragmentItems!!.size)
    }

    @Test
    fun theMalaysianTabShowsTheLatestDrawAndAPickedOne() {
        host.launch()
        host.tab(5)
        val draws = TestData.rows("malay")
        // malayDraws is newest first, the reverse of the rows.
        assertEquals(draws.reversed().map { it.getString("Malaylotto_date") }, MainActivity.malayDraws!!.map { it.date })
        assertEquals(draws.last().getString("Malaylotto_first"), text("first_prize"))
        assertEquals(draws.last().getString("Malaylotto_consolation"), text("consolation_prize"))

        // Position 2 is the third newest draw, matching reversed()[2] below.
        host.pick("date_spinner", 2)

        val picked = draws.reversed()[2]
        assertEquals(picked.getString("Malaylotto_first"), text("first_prize"))
        assertEquals(picked.getString("Malaylotto_special"), text("special_prize"))
        // The loader's md5 must give the same hex as the test's md5Hex for the same input.
        assertEquals(md5Hex("YOUR_SECRET_KEY"), app.api.MalayMagnumLoader.md5("YOUR_SECRET_KEY"))
    }

    @Test
    fun aMalaysianDrawThatFailsToLoadPutsTheSpinnerBackToTheDrawShown() {
        host.launch()
        host.tab(5)
        host.serverDown()
        host.pick("date_spinner", 2)

        // After the failed load the spinner must go back to 0, the draw still shown, with the
        // load-failed toast.
        assertEquals(0, host.view<Spinner>("date_spinner").selectedItemPosition)
        assertEquals(TestData.rows("malay").last().getString("Malaylotto_first"), text("first_prize"))
        assertTrue(host.screen().contains("-- toast: " + host.app.getString(R.string.loadFailed)))
    }

    @Test
    fun theLuckyDrawTicksUntilStoppedOrItsTabIsLeft() {
        host.launch()
        host.tab(6)
        host.tap("start_button")
        val seen = HashSet<String>()
        // Twenty reads about 100 ms apart; more than 5 distinct numbers shows the number keeps
        // changing while started.
        repeat(20) {
            host.settle(100, 200)
            seen.add(text("number_text"))
        }
        assertTrue(seen.size > 5)

        host.tap("stop_button")
        val stopped = text("number_text")
        host.settle(1000, 2000)
        assertEquals(stopped, text("number_text"))

        host.tap("start_button")
        // The view is kept before leaving the tab so it can still be read afterwards; its text
        // must stop changing once tab 0 is open.
        val number = host.view<TextView>("number_text")
        host.tab(0)
        val left = number.text.toString()
        host.settle(1000, 2000)
        assertEquals(left, number.text.toString())
    }

    @Test
    fun theLuckyNumberHasThreeDigitsFrom000To999() {
        val fragment = LuckyDrawFragment()
        // With a uniform pick from 1000 values, 20000 draws miss "999" with a chance near
        // 0.999^20000, about 2e-9; both zero-padded shapes, like "007" and "042", must appear.
        val numbers = (1..20000).map { fragment.randomNumber }
        assertTrue(numbers.all { it.matches(Regex("[0-9]{3}")) } && "999" in numbers)
        assertTrue(numbers.any { it.startsWith("00") } && numbers.any { it.startsWith("0") && !it.startsWith("00") })
    }

    @Test
    fun suggestionsListTheAppsShownInThailandAndATapOpensTheStore() {
        host.launch()
        host.tab(7)
        // Only apps whose app_show_android contains "TH" are listed, in row order.
        val shown = TestData.rows("apps").filter { it.getString("app_show_android").contains("TH") }
        val list = host.view<ListView>("suggestion_list")
        assertEquals(shown.size, list.adapter.count)
        assertEquals(shown[1].getString("app_name"), list.getChildAt(1).findViewById<TextView>(R.id.textSubject).text.toString())

        host.item("suggestion_list", 1)
        assertEquals("market://details?id=" + shown[1].getString("app_url"), host.external.single().dataString)
    }

    @Test
    @Config(qualifiers = "th-rTH")
    fun onAThaiDeviceSuggestionsUseTheThaiNames() {
        // The qualifier sets the resources, while setDefault changes the JVM-wide Locale the code
        // may read; finally puts Locale.US back for later tests.
        Locale.setDefault(Locale("th", "TH"))
        try {
            host.launch()
            host.tab(7)
            val first = TestData.rows("apps").first { it.getString("app_show_android").contains("TH") }
            assertEquals(first.getString("app_name_th"),
                host.view<ListView>("suggestion_list").getChildAt(0).findViewById<TextView>(R.id.textSubject).text.toString())
        } finally {
            Locale.setDefault(Locale.US)
        }
    }

    @Test
    fun withTheServerDownTheListsStayEmpty() {
        host.launch()
        // Stopped before any of these tabs opens, so each first load fails: the Lao empty view
        // shows, the Malaysian prize is blank and suggestions has no rows.
        host.serverDown()
        host.tab(4)
        assertEquals(View.VISIBLE, host.view<TextView>("empty").visibility)
        host.tab(5)
        assertEquals("", text("first_prize"))
        host.tab(7)
        assertEquals(0, host.view<ListView>("suggestion_list").adapter.count)
    }
}
