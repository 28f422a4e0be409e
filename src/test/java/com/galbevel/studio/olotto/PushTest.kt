/*
 * Robolectric tests for push data messages and for the push-token upload at start. Each push is a
 * text ending in ":" and a type code; the tests check the posted notification's text, title and
 * tap intent, and the tab saved as lastSelect. Notification preferences are written before pushing
 * to show which types they block. The upload test reads what the local server recorded for each
 * launch.
 */
package com.galbevel.studio.olotto

import android.app.Notification
import android.preference.PreferenceManager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push notifications (MyFirebaseMessagingService) and the push-token upload. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val host = AppHost()

    @After
    fun close() = host.close()

    /**
     * Defaults to -1 so a tab never saved is told apart from tab 0.
     */
    private fun lastSelect() = host.app.getSharedPreferences(MainActivity.appName, 0).getInt("lastSelect", -1)

    /**
     * Newest notification by its time; !! fails the test when none was posted.
     */
    private fun latest(): Notification = host.notifications().maxByOrNull { it.`when` }!!

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun eachMessageTypePostsItsNotificationAndSavesItsTab() {
        // Each code adds its own text prefix; the expected saved tab is 1 for codes 00 and 01 and
        // 0 for 02 and 03.
        val types = listOf(":00" to "ข่าวใหม่ : ", ":01" to "เตือนความจำ : ", ":02" to "ผลสลากกินแบ่งรัฐบาล : ", ":03" to "ผลหวยมาเลย์ : ")
        val tabs = listOf(1, 1, 0, 0)
        for ((i, type) in types.withIndex()) {
            host.push("ข้อความ" + type.first)
            assertEquals(type.second + "ข้อความ", latest().text())
            assertEquals("Olotto", latest().extras.getString(Notification.EXTRA_TITLE))
            assertEquals(tabs[i], lastSelect())
            // The tap intent's "push" extra must equal the type index, 0 to 3.
            assertEquals(i, shadowOf(latest().contentIntent).savedIntent.getIntExtra("push", -1))
        }

        // Code 99 posts the text as is, with no tap intent, and 5 notifications mean none replaced
        // another.
        host.push("ประกาศ:99")
        assertEquals("ประกาศ", latest().text())
        assertNull(latest().contentIntent)
        assertEquals(0, lastSelect())
        assertEquals(5, host.notifications().size)
    }

    @Test
    fun aTypeIsShownOnlyWhileItsPreferenceIsOn() {
        // Turning off all four preferences must stop codes 00 to 03 and 07 without saving a tab,
        // while code 99 still posts.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
            .putBoolean("notifications_new_message", false).putBoolean("notifications_remind_message", false)
            .putBoolean("notifications_result_message", false).putBoolean("notifications_malay_message", false).commit()

        for (type in listOf(":00", ":01", ":02", ":03", ":07")) host.push("ข้อความ$type")
        assertEquals(0, host.notifications().size)
        assertEquals(-1, lastSelect())

        host.push("ประกาศ:99")
        assertEquals(1, host.notifications().size)
    }

    @Test
    fun tappingANotificationOpensTheAppOnItsTab() {
        host.openedBefore()
        host.push("ข่าวเด่น:00")
        // The tap must open MainActivity on tab 1 with the first news page of 8 loaded.
        host.tapNotification()

        assertTrue(host.current is MainActivity)
        assertEquals(1, host.current.findViewById<TabLayout>(R.id.tabs).selectedTabPosition)
        assertEquals(8, MainActivity.items!!.size)
    }

    @Test
    fun theStartRegistersThisInstallsTokenWithTheServer() {
        host.launch()
        // Two launches must send two registrations with the same token, the first with noti_news
        // "true" and the md5 hex of SECRET_KEY.
        host.launch()

        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(listOf(token, token), host.server!!.registrations.map { it["regId"] })
        assertEquals("true", host.server!!.registrations[0]["noti_news"])
        assertEquals(md5Hex(app.api.LotteryApiClient.SECRET_KEY), host.server!!.registrations[0]["secret_key"])
    }
}
