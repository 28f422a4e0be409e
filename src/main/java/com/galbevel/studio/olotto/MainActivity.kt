/*
 * Builds the tab bar from the R.array.tabs titles, then selects the saved tab; that selection
 * calls onTabSelected, which saves the position and swaps a new fragment into tab_container. The
 * companion object holds process-wide state that outlives this activity and is shared with other
 * screens. onCreate must set preferences before selecting a tab, because onTabSelected writes
 * through preferences!!.
 */
package com.galbevel.studio.olotto

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.feed.LaoLottoFragment
import app.feed.LottoFragment
import app.feed.LuckyDrawFragment
import app.feed.MalayFragment
import app.feed.NewsFragment
import app.feed.ResultListFragment
import app.feed.SuggestionFragment
import app.feed.VideoFragment
import app.model.DrawResult
import app.model.VideoItem
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import model.ItemStore
import model.NewsItem
import t3.DetailItem

/**
 * The main screen: the eight tabs, opened on the tab saved as "lastSelect", the interstitial the
 * splash preloaded, and the ticket scanner in the menu.
 */
class MainActivity : AppCompatActivity(), TabLayout.OnTabSelectedListener {

    /**
     * AppRater reads reviewManager and reviewInfo from here and skips the review prompt while
     * either one is null.
     */
    companion object accessors {
        var reviewManager: ReviewManager? = null
        var reviewInfo: ReviewInfo? = null
        var currentCache: ItemStore? = null
        var historyItems: ArrayList<ItemStore>? = null
        var items: ArrayList<NewsItem>? = null
        var preferences: SharedPreferences? = null
        var selectedTab: Int = 0
        const val appName = "Olotto"

        /**
         * The position of the draw picked in the Thai results spinner.
         */
        var selectedDrawIndex: Int = 0
        var malayDraws: ArrayList<DrawResult>? = null
        var malayResult: DrawResult? = null
        var malayDrawIndex: Int = 0
        var appContext: Context? = null
        var cachedItems: ArrayList<VideoItem>? = null
        var fragmentItems: ArrayList<DetailItem>? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        appContext = this
        preferences = getSharedPreferences(appName, MODE_PRIVATE)
        // Defaults to tab 0 on first launch, when nothing has been saved yet.
        selectedTab = preferences!!.getInt("lastSelect", 0)

        val tabs = findViewById<TabLayout>(R.id.tabs)
        for (title in resources.getStringArray(R.array.tabs)) {
            // Tabs are added unselected, so no tab is picked while the listener is missing; the
            // single select below is what creates the first fragment.
            tabs.addTab(tabs.newTab().setText(title), false)
        }
        tabs.addOnTabSelectedListener(this)
        // If the saved position is past the last tab, getTabAt returns null and no fragment is
        // shown.
        tabs.getTabAt(selectedTab)?.select()

        SlashActivity.interstitialAd?.let { ad ->
            Handler(Looper.getMainLooper()).postDelayed(
                { ad.show(this) }, MyApplication.mainAdsDelay?.toLongOrNull() ?: 0L
            )
        }
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        selectedTab = tab.position
        preferences!!.edit().putInt("lastSelect", selectedTab).apply()
        // Positions follow the order of R.array.tabs. Every position from 7 up falls to
        // SuggestionFragment.
        val fragment: Fragment = when (selectedTab) {
            0 -> LottoFragment()
            1 -> NewsFragment()
            2 -> ResultListFragment()
            3 -> VideoFragment()
            4 -> LaoLottoFragment()
            5 -> MalayFragment()
            6 -> LuckyDrawFragment()
            else -> SuggestionFragment()
        }
        // Each selection builds a new fragment, and replace drops the one shown before.
        supportFragmentManager.beginTransaction().replace(R.id.tab_container, fragment).commit()
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    /**
     * Tapping the current tab again keeps its fragment as it is.
     */
    override fun onTabReselected(tab: TabLayout.Tab) {}

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_scan) {
            startActivity(Intent(this, CodeScan::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
