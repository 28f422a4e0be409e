/*
 * Starts the app from its splash under Robolectric in different set-ups and checks where it lands.
 * The outcomes are the main screen with the server's draws or news, the splash waiting for
 * portrait, the offline dialog, the emergency screen set by remote config, and the error screen
 * with its retry. AppHost plays the network, the remote config and outgoing intents. The loaded
 * data is compared with the server's data files through MainActivity's static lists.
 */
package com.galbevel.studio.olotto

import android.content.Intent
import android.content.pm.ActivityInfo
import android.widget.TextView
import com.galbevel.studio.olotto.error.ErrorActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The start: the splash, its three routes, the no-internet dialog, the emergency and error screens. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * A new host for each test, not marked as opened before unless a test calls openedBefore.
     */
    private val host = AppHost()

    @After
    fun close() = host.close()

    @Test
    fun splashLoadsTheDrawsAndOpensTheMainScreen() {
        host.launch()

        assertTrue(host.current is MainActivity)
        val draws = TestData.rows("thai")
        assertEquals(draws.last().getString("first"), MainActivity.currentCache!!.firstPrize)
        // The history lists draws newest first, the reverse of the data file's order.
        assertEquals(draws.reversed().map { it.getString("id") }, MainActivity.historyItems!!.map { it.id })
        assertEquals(draws.last().getString("first"), host.view<TextView>("first_prize_text").text.toString())
    }

    @Test
    fun splashOnTheNewsTabLoadsTheFirstNewsPage() {
        host.openedBefore()
        // Committed before launch so the splash sees the news tab as the last one selected.
        host.app.getSharedPreferences(MainActivity.appName, 0).edit().putInt("lastSelect", 1).commit()

        host.launch()

        assertTrue(host.current is MainActivity)
        // The first news page has eight items, the page size the server uses for news.
        assertEquals(TestData.rows("news").take(8).map { it.getString("id") }, MainActivity.items!!.map { it.id })
    }

    @Test
    @Config(qualifiers = "land")
    fun inTheWrongOrientationOnlyTheSplashRecreatedInPortraitLoads() {
        host.launch()
        assertTrue(host.current is SlashActivity)
        // In landscape the splash only asks for portrait and goes no further.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.current.requestedOrientation)

        // Switching the qualifiers and launching again stands for the splash recreated in
        // portrait.
        RuntimeEnvironment.setQualifiers("port")
        host.launch()
        assertTrue(host.current is MainActivity)
    }

    @Test
    fun offlineTheDialogOffersWifiSettingsAndExit() {
        host.online(false)
        host.launch()
        assertTrue(host.screen().contains("[txt_no_internet]"))

        host.tap("btn_wifi_setting")
        // host.external records the intents that leave the app.
        assertEquals("android.settings.WIFI_SETTINGS", host.external.single().action)

        // Launched again to get a dialog to exit from.
        host.launch()
        val splash = host.current
        host.tap("btn_exit")
        assertTrue(splash.isFinishing)
    }

    @Test
    fun emergencyShowsTheRemoteTextAndOpensTheRemoteLink() {
        host.remoteConfig("emergency_status", "1")
        host.remoteConfig("emergency_text", "ปิดปรับปรุงระบบชั่วคราว")
        host.remoteConfig("emergency_url", "status.lottery-server.example")

        host.launch()

        assertTrue(host.current is EmergencyActivity)
        assertEquals("ปิดปรับปรุงระบบชั่วคราว", host.view<TextView>("textError").text.toString())
        host.tap("linkButton")
        assertEquals(Intent.ACTION_VIEW, host.external.single().action)
        assertEquals("https://status.lottery-server.example", host.external.single().dataString)
    }

    @Test
    fun aFailedLoadLandsOnTheErrorScreenAndTryAgainOpensTheMainScreen() {
        // Marked as opened before, so the start preloads an interstitial that the retry then
        // finds.
        host.openedBefore()
        host.serverDown()
        host.launch()
        assertTrue(host.current is ErrorActivity)

        host.serverUp()
        val start = System.currentTimeMillis()
        host.tap("tryAgainButton")

        assertTrue(host.current is MainActivity)
        // The start preloaded the interstitial, so no wait for one (up to 9 x 500 ms) comes first.
        assertTrue(System.currentTimeMillis() - start < 4000)
        // The retry loads from the restored server, so the cache holds the newest draw's first
        // prize.
        assertEquals(TestData.rows("thai").last().getString("first"), MainActivity.currentCache!!.firstPrize)
    }
}
