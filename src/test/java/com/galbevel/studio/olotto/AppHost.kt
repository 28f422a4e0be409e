package com.galbevel.studio.olotto

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import apiserver.ApiServer
import app.feed.ResultListFragment
import com.budiyev.android.codescanner.CodeScannerView
import com.galbevel.studio.olotto.firebase.MyFirebaseMessagingService
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.Properties
import java.util.concurrent.ThreadPoolExecutor

/**
 * Plays Android's part around the app under Robolectric, for the start command (AppRunner) and the
 * tests: it runs the local API server, starts activities as the system does (from the launcher and
 * whenever the app starts one), hands the user's input to the views, delivers push messages and
 * camera frames, and tells what each screen shows. It holds no app logic.
 */
class AppHost {
    val app: Context = RuntimeEnvironment.getApplication()
    private val data = File("stubs/server/data")
    var server: ApiServer? = ApiServer(data)
    private val port = server!!.url()
    private val remote = Properties()
    private val stack = ArrayList<ActivityController<out Activity>>()

    /** Intents the app sent to other apps (browser, settings, store, video player). */
    val external = ArrayList<Intent>()
    val current: Activity get() = stack.last().get()

    init {
        startProviders()
        freshProcess()
        remote["api_path1"] = port + "thai/"
        remote["api_path2"] = port + "api/"
        writeRemoteConfig()
    }

    /** Creates the content providers the manifest declares, as Android does when the app's process starts. */
    private fun startProviders() {
        for (provider in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider.authority)
        }
    }

    /** A new app process: the app's static state starts empty, as after a cold start. */
    private fun freshProcess() {
        MainActivity.accessors.apply {
            currentCache = null; historyItems = null; items = null; malayDraws = null
            malayResult = null; cachedItems = null; fragmentItems = null; selectedDrawIndex = 0; malayDrawIndex = 0
            reviewInfo = null; reviewManager = null
        }
        SlashActivity.interstitialAd = null
        ResultListFragment.cachedItems = ArrayList()
    }

    /** Sets a value on the remote config server; the app reads it at its next fetch. */
    fun remoteConfig(key: String, value: String) {
        remote[key] = value
        writeRemoteConfig()
    }

    private fun writeRemoteConfig() {
        val file = File.createTempFile("remote-config", ".properties")
        file.deleteOnExit()
        file.writer().use { remote.store(it, null) }
        System.setProperty(FirebaseRemoteConfig.SOURCE_PROPERTY, file.path)
    }

    fun serverDown() {
        server?.stop()
        server = null
    }

    fun serverUp() {
        server = ApiServer(data, port.substringAfterLast(':').trimEnd('/').toInt())
    }

    fun online(connected: Boolean) {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(if (connected) manager.activeNetworkInfo ?: defaultNetwork else null)
    }

    private val defaultNetwork = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    /** Starts the app from the launcher, or an activity with the given intent. */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, SlashActivity::class.java)) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        stack.add(Robolectric.buildActivity(type, intent).setup())
        settle()
    }

    /**
     * Lets the app run until its background tasks are done and the main thread is idle (at least
     * minMillis, at most maxMillis), following each activity it starts or finishes.
     */
    fun settle(minMillis: Long = 300, maxMillis: Long = 15000) {
        val start = System.currentTimeMillis()
        val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        var quiet = 0
        while (System.currentTimeMillis() - start < maxMillis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            follow()
            val idle = pool.activeCount == 0 && pool.queue.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle
            quiet = if (idle) quiet + 1 else 0
            if (quiet >= 5 && System.currentTimeMillis() - start >= minMillis) return
        }
    }

    private fun follow() {
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
            if (intent.component?.packageName == app.packageName) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                stack.lastOrNull()?.pause()?.stop()
                stack.add(Robolectric.buildActivity(type, intent).setup())
            } else {
                external.add(intent)
            }
        }
        val top = stack.lastOrNull()
        for (controller in stack.toList()) {
            if (controller.get().isFinishing) {
                if (controller === top) controller.pause().stop()
                controller.destroy()
                stack.remove(controller)
            }
        }
        if (stack.isNotEmpty() && top != null && top !== stack.last()) stack.last().restart().resume()
        if (stack.isNotEmpty()) finishPages(current.window.decorView)
    }

    private val finishedPages = HashSet<String>()

    /** Robolectric's WebView renders nothing: here the page a WebView loaded is reported finished, as the browser engine does. */
    private fun finishPages(view: View) {
        if (view is WebView) {
            val page = shadowOf(view).lastLoadDataWithBaseURL
            if (page != null && finishedPages.add(System.identityHashCode(view).toString() + page.data)) {
                shadowOf(view).webViewClient?.onPageFinished(view, page.baseUrl ?: "about:blank")
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) finishPages(view.getChildAt(i))
    }

    /** The view with this id name, in the top dialog if one shows it, else in the current screen. */
    fun <T : View> view(name: String): T {
        val id = if (name == "empty") android.R.id.empty else app.resources.getIdentifier(name, "id", app.packageName)
        for (dialog in shownDialogs().reversed()) {
            dialog.findViewById<T>(id)?.let { return it }
        }
        return current.findViewById(id) ?: throw IllegalArgumentException("no view $name on " + screen())
    }

    private fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing && activityOf(it.context) === current }

    private fun activityOf(context: Context): Context =
        if (context !is Activity && context is ContextWrapper) activityOf(context.baseContext) else context

    fun tap(name: String) {
        view<View>(name).performClick()
        settle()
    }

    fun type(name: String, text: String) {
        view<TextView>(name).text = text
    }

    fun search(name: String) {
        view<TextView>(name).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle()
    }

    fun pick(name: String, position: Int) {
        view<Spinner>(name).setSelection(position)
        settle()
    }

    fun item(name: String, position: Int) {
        val list = view<AdapterView<*>>(name)
        val row = list.getChildAt(position - list.firstVisiblePosition) ?: list.adapter.getView(position, null, list)
        list.performItemClick(row, position, list.adapter.getItemId(position))
        settle()
    }

    fun scrollToEnd(name: String) {
        val list = view<ListView>(name)
        list.setSelection(list.count - 1)
        settle()
    }

    fun tab(position: Int) {
        current.findViewById<TabLayout>(R.id.tabs).getTabAt(position)!!.select()
        settle()
    }

    fun menu(name: String) {
        shadowOf(current).clickMenuItem(app.resources.getIdentifier(name, "id", app.packageName))
        settle()
    }

    fun back() {
        val dialog = shownDialogs().lastOrNull()
        if (dialog != null) dialog.dismiss() else current.onBackPressed()
        settle()
    }

    /** Hands the scanner view one camera frame: the picture in this image file. */
    fun cameraFrame(image: File) {
        val picture = javax.imageio.ImageIO.read(image)
        val pixels = picture.getRGB(0, 0, picture.width, picture.height, null, 0, picture.width)
        view<CodeScannerView>("scannerView").previewFrame(picture.width, picture.height, pixels)
        settle()
    }

    /** Delivers a push data message to the app's messaging service, as the messaging service does. */
    fun push(message: String) {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("message", message) }))
        settle()
    }

    fun notifications() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** Taps the latest notification: the system starts what its content intent holds, if it has one. */
    fun tapNotification() {
        notifications().maxByOrNull { it.`when` }?.contentIntent?.let { launch(shadowOf(it).savedIntent) }
    }

    private var toasts = 0

    /** What the current screen shows: the texts of its visible views, its dialogs and new toasts. */
    fun screen(): String {
        if (stack.isEmpty()) return "== (the app is closed)\n"
        val text = StringBuilder("== ${current.javaClass.simpleName}\n")
        dump(current.window.decorView, text)
        for (dialog in shownDialogs()) {
            text.append("-- dialog\n")
            dump(dialog.window!!.decorView, text)
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            text.append("-- toast: ${ShadowToast.getTextOfLatestToast()}\n")
        }
        return text.toString()
    }

    private fun dump(view: View, text: StringBuilder) {
        if (!view.isShown) return
        if (view is WebView) {
            shadowOf(view).lastLoadDataWithBaseURL?.let { text.append("  [${view.resources.getResourceEntryName(view.id)}] ${it.data}\n") }
        }
        if (view is TextView && view.text.isNotEmpty()) {
            val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
            text.append("  [$name] ${view.text.toString().replace('\n', ' ')}\n")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), text)
    }

    /** Saves a picture of the current screen, where Robolectric draws for real (native graphics). */
    fun screenshot(file: File) {
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
        val root = (shownDialogs().lastOrNull()?.window ?: current.window).decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun close() {
        server?.stop()
    }
}
