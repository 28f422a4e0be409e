package com.galbevel.studio.olotto

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start command (README): runs the app in Robolectric as a user would, against the local API
 * server, and prints each screen after each step. The steps come from -Dactions, separated by
 * ";" (the app is started first when no "start" is given):
 *   start                 open the app from the launcher
 *   tap:ID                tap a view          type:ID=TEXT   type into a field
 *   search:ID             the keyboard's search key on a field
 *   pick:ID=N             pick item N of a spinner
 *   item:ID=N             tap row N of a list  scroll:ID      scroll a list to its end
 *   tab:N                 open tab N           menu:ID        choose a menu item
 *   back                  the back key         wait:MS        let the app run MS milliseconds
 *   frame:FILE            show the camera this picture (the ticket scanner)
 *   push:MESSAGE          a push data message  notification   tap the latest notification
 *   offline / online      the network          server:down / server:up   the local API server
 *   remote:KEY=VALUE      a remote config value (read at the next start)
 * Not a test: surefire's default includes skip it; run it with -Dtest=AppRunner.
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {

    @Test
    fun run() {
        val host = AppHost()
        val actions = System.getProperty("actions", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
        var step = 0
        try {
            if ("start" !in actions) start(host, step)
            for (action in actions) {
                val name = action.substringBefore(':')
                val arg = action.substringAfter(':', "")
                val id = arg.substringBefore('=')
                val value = arg.substringAfter('=', "")
                println(">> $action")
                when (name) {
                    "start" -> host.launch()
                    "tap" -> host.tap(id)
                    "type" -> host.type(id, value)
                    "search" -> host.search(id)
                    "pick" -> host.pick(id, value.toInt())
                    "item" -> host.item(id, value.toInt())
                    "scroll" -> host.scrollToEnd(id)
                    "tab" -> host.tab(arg.toInt())
                    "menu" -> host.menu(id)
                    "back" -> host.back()
                    "wait" -> host.settle(arg.toLong(), arg.toLong() + 15000)
                    "frame" -> host.cameraFrame(File(arg))
                    "push" -> host.push(arg)
                    "notification" -> host.tapNotification()
                    "offline" -> host.online(false)
                    "online" -> host.online(true)
                    "server" -> if (arg == "down") host.serverDown() else host.serverUp()
                    "remote" -> host.remoteConfig(id, value)
                    else -> throw IllegalArgumentException("unknown step $action")
                }
                show(host, ++step)
            }
        } finally {
            host.close()
        }
    }

    private fun start(host: AppHost, step: Int) {
        println(">> start")
        host.launch()
        show(host, step)
    }

    private fun show(host: AppHost, step: Int) {
        print(host.screen())
        while (host.external.isNotEmpty()) host.external.removeAt(0).let { println("-> other app: ${it.action} ${it.dataString}") }
        for (n in host.notifications().sortedBy { it.`when` }) {
            if (shownNotifications.add(n)) {
                println("-> notification: ${n.extras.getString("android.title")} | ${n.extras.getCharSequence("android.text")}")
            }
        }
        host.screenshot(File("target/screens/%02d.png".format(step)))
    }

    private val shownNotifications = HashSet<android.app.Notification>()
}
