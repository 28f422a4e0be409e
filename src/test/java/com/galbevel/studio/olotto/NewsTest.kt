/*
 * Robolectric tests for the news, summaries and video tabs and for NewsActivity, run through
 * AppHost with openedBefore set before every launch. Lists load eight items a page and gain a page
 * at each scroll to the end, read through static fields that outlive tab changes. Server-down
 * cases check that a failed page keeps the loaded items and that a later scroll retries. Taps are
 * checked either by the opened activity's views or by the single intent AppHost records for
 * another app.
 */
package com.galbevel.studio.olotto

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.feed.ResultListFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The news, summaries and video tabs and the news article screen. */
@RunWith(RobolectricTestRunner::class)
class NewsTest {
    private val host = AppHost().apply { openedBefore() }

    @After
    fun close() = host.close()

    private fun text(id: String) = host.view<TextView>(id).text.toString()

    @Test
    fun theNewsListLoadsAPageAtATimeUntilAShortPage() {
        host.launch()
        host.tab(1)
        val news = TestData.rows("news")
        // One page is 8 items; the test expects the shown subject to be the title with the phrase
        // "เลขเด็ดงวดนี้" removed and trimmed.
        assertEquals(8, MainActivity.items!!.size)
        assertEquals(news[0].getString("title").replace("เลขเด็ดงวดนี้", "").trim(),
            (host.view<ListView>("list_view").getChildAt(0).findViewById<TextView>(R.id.textSubject)).text.toString())

        host.scrollToEnd("list_view")
        // Paging goes 8, 16, then every id in row order; a further scroll must add nothing, so the
        // data holds 17 to 24 rows.
        assertEquals(16, MainActivity.items!!.size)
        host.scrollToEnd("list_view")
        assertEquals(news.map { it.getString("id") }, MainActivity.items!!.map { it.id })
        host.scrollToEnd("list_view")
        assertEquals(news.size, MainActivity.items!!.size)
    }

    @Test
    fun aNewsTapOpensTheArticle() {
        host.launch()
        host.tab(1)
        host.item("list_view", 2)

        val article = TestData.rows("news")[2]
        assertTrue(host.current is NewsActivity)
        assertEquals(article.getString("title"), text("newsTitle"))
        // Only the first 11 characters of the date are shown, after the prefix; the content goes
        // into the WebView through loadDataWithBaseURL, read back through its shadow.
        assertEquals("วันที่ " + article.getString("date").substring(0, 11), text("newsDate"))
        assertEquals(article.getString("content"), shadowOf(host.view<android.webkit.WebView>("newsContent")).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun aSummaryTapOpensItsArticle() {
        host.launch()
        host.tab(2)
        host.item("list_view", 1)

        assertTrue(host.current is NewsActivity)
        assertEquals(TestData.rows("zong")[1].getString("title"), text("newsTitle"))
    }

    @Test
    fun theSummaryListPagesToItsEndAndKeepsItsItemsWhenAPageFailsOrIsEmpty() {
        val zong = TestData.rows("zong").map { it.getString("id") }
        // cachedItems is static on ResultListFragment, so it is read after tab changes rebuild the
        // fragment.
        val shown = { ResultListFragment.cachedItems!!.map { it.id } }
        host.launch()
        host.tab(2)
        host.serverDown()
        host.scrollToEnd("list_view")
        // The failed page must leave the first 8 items as they were.
        assertEquals(zong.take(8), shown())

        host.serverUp()
        // Leaving and reopening tab 2 rebuilds the list while cachedItems keeps its items; two
        // scrolls then load every row.
        host.tab(1)
        host.tab(2)
        host.scrollToEnd("list_view")
        host.scrollToEnd("list_view")
        assertEquals(zong, shown())

        host.tab(1)
        host.tab(2)
        host.scrollToEnd("list_view")
        assertEquals(zong, shown())
        // A last scroll past the end must neither change the items nor add rows to the ListView.
        assertEquals(zong.size, host.view<ListView>("list_view").count)
    }

    @Test
    fun aVideoPageThatFailsLoadsAtTheNextScroll() {
        host.launch()
        host.tab(3)
        host.serverDown()
        host.scrollToEnd("list_view")
        // The failed video page keeps 8 items; the next scroll with the server up must load every
        // video.
        assertEquals(8, MainActivity.cachedItems!!.size)

        host.serverUp()
        host.scrollToEnd("list_view")
        assertEquals(TestData.rows("videos").size, MainActivity.cachedItems!!.size)
    }

    @Test
    fun anArticleThatFailsToLoadClosesItsLoadingDialog() {
        host.launch()
        host.tab(1)
        host.serverDown()
        host.item("list_view", 2)

        assertTrue(host.current is NewsActivity)
        // The article screen stays open but no dialog may remain on screen after the failed load.
        assertTrue(!host.screen().contains("-- dialog"))
    }

    @Test
    fun theVideoListFlagsMarkedVideosAndATapOpensTheVideo() {
        host.launch()
        host.tab(3)
        val videos = TestData.rows("videos")
        val list = host.view<ListView>("list_view")
        // Only rows with a view are checked; a flag of "1" must give imgThumb a drawable and any
        // other value none.
        for (i in 0 until list.childCount) {
            val flag = list.getChildAt(i).findViewById<ImageView>(R.id.imgThumb).drawable
            if (videos[i].getString("flag") == "1") assertNotNull(flag) else assertNull(flag)
        }

        host.item("list_view", 0)
        // The video intent uses the vnd.youtube scheme with the v query parameter of the row's
        // URL.
        assertEquals("vnd.youtube:" + Uri.parse(videos[0].getString("url")).getQueryParameter("v"),
            host.external.single().dataString)
    }

    @Test
    fun withoutTheVideoAppTheVideoOpensInTheBrowser() {
        host.launch()
        host.tab(3)
        val url = TestData.rows("videos")[1].getString("url")
        // Only the browser resolves the plain URL; with checkActivities(true), starting an intent
        // nothing resolves throws, so the video-app intent fails and the one recorded intent must
        // be the URL.
        shadowOf(host.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        shadowOf(host.app as android.app.Application).checkActivities(true)

        host.item("list_view", 1)

        assertEquals(url, host.external.single().dataString)
    }

    @Test
    fun withTheServerDownEachListShowsItsEmptyView() {
        host.launch()
        host.serverDown()
        for (tab in 1..3) {
            host.tab(tab)
            assertEquals("tab $tab", View.VISIBLE, host.view<TextView>("empty").visibility)
        }
    }
}
