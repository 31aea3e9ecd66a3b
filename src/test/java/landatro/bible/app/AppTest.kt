/*
 * Robolectric tests that run the app's activities, widget, messaging service and token worker
 * in-process and check what the Flutter side would receive. Dart stands in for that side: it
 * records navigation messages as routes and sends messages on channels. start builds an activity
 * through setup and collects the routes that arrive within a simulated second. Waits idle the main
 * looper, sleep briefly so background threads can progress, and advance the fake clock.
 */
package landatro.bible.app

import android.app.Activity
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import landatro.appsflyer.AppsflyerPlugin
import landatro.bible.service.MessagingService
import landatro.bible.service.NotificationTask
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import server.NotificationServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun launchStartsOnTheIntentsRoute() {
        // The expected routes show the mapping: the app scheme drops its host and keeps the query,
        // the web /link/ prefix is dropped, /application stays whole, a route extra is used as is,
        // and a bare intent gives "/".
        val intents = listOf(link("landatrobible://app/today?x=1"), link("https://bible.landatro.com/link/reader"),
            link("https://bible.landatro.com/application"), Intent().putExtra("route", "/prayer"), Intent())
        // single() also asserts that each launch sends exactly one route.
        assertEquals(listOf("/today?x=1", "/reader", "/application", "/prayer", "/"), intents.map { start(MainActivity::class.java, it).second.routes.single() })
    }

    @Test
    fun knownDeepLinksArePushedOnceFlutterShows() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create()
        val dart = Dart(activity.get().flutterEngine!!)
        // Both intents arrive before start: the votd link is known, and the mailto link is not and
        // must be ignored.
        activity.newIntent(link("landatrobible://app/votd-notification")).newIntent(link("mailto:someone@landatro.com"))
        Dart.later(1_000)
        // Before start, Flutter has seen only the initial route; the pushed route arrives once the
        // activity starts.
        assertEquals(listOf("/"), dart.routes)
        activity.start()
        Dart.later(1_000)
        assertEquals(listOf("/", "/votd-notification"), dart.routes)
        // Opening the votd link is also expected to log a notification_opened analytics event with
        // type votd.
        assertTrue("notification_opened Bundle[{type=votd}]" in logged("FirebaseAnalytics"))
    }

    @Test
    fun appsflyerChannelAnswersEveryCall() {
        val (activity, dart) = start(MainActivity::class.java)
        val call = { method: String, args: Any? -> dart.send("appsflyer", MethodCall(method, args)) }
        val attrs = mapOf("book" to "John")
        // start and logEvent answer [null], while stop is expected to answer a plain null.
        assertEquals(listOf(listOf(null), listOf(null), null), listOf(call("start", null), call("logEvent", mapOf("name" to "read", "attrs" to attrs)), call("stop", null)))
        assertTrue(logged("AppsFlyerLib").containsAll(listOf("init appsflyer-dev-key", "start MainActivity", "logEvent read $attrs")))
        activity.flutterEngine!!.detachFromActivity()
        // Once the engine has no activity, start is expected to answer an error list headed
        // NO_ACTIVITY.
        assertEquals("NO_ACTIVITY", (call("start", null) as List<*>)[0])

        // Clearing AppsflyerPlugin's static initialized flag checks that adding the plugin without
        // initialization throws. The flag is set back so later tests in this process still have a
        // working plugin.
        val initialized = AppsflyerPlugin::class.java.getDeclaredField("initialized").apply { isAccessible = true }
        initialized.set(null, false)
        assertThrows(RuntimeException::class.java) { FlutterEngine(app).plugins.add(AppsflyerPlugin()) }
        initialized.set(null, true)
    }

    @Test
    fun widgetShowsTheVerseOfTheDayAndOpensToday() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val view = widgets.getViewFor(widgets.createWidget(VotdWidget::class.java, R.layout.votd_widget)) as TextView
        assertEquals("Verse of the Day", view.text)
        view.performClick()
        // Comparing toUri(0) strings makes action, data and target class all count.
        assertEquals(link("landatrobible://app/today").setClass(app, MainActivity::class.java).toUri(0), shadowOf(app).nextStartedActivity.toUri(0))
    }

    @Test
    fun widgetConfigurationPushesItsRouteOnlyWithAnId() {
        // The widget id 7 is expected in the pushed route, while the activity's result stays
        // RESULT_CANCELED; without an id it finishes after pushing only its loading route.
        val (configuring, dart) = start(AppWidgetConfigurationActivity::class.java, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7))
        assertEquals(listOf("/deeplink-loading", "/appwidgets/7/configure"), dart.routes)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configuring).resultCode)
        val (finished, none) = start(AppWidgetConfigurationActivity::class.java)
        assertEquals(listOf("/deeplink-loading"), none.routes)
        assertTrue(finished.isFinishing)
    }

    private fun deliver(action: String, vararg extras: Pair<String, String>) {
        val intent = Intent(action).apply { extras.forEach { putExtra(it.first, it.second) } }
        // startCommand(0, 1) passes flags 0 and start id 1, so the intent goes through the
        // service's onStartCommand.
        Robolectric.buildService(MessagingService::class.java, intent).create().startCommand(0, 1)
    }

    /* Delivers a new token, reports a network once the task waits for one, and waits until done. */
    private fun registerToken(done: (WorkInfo) -> Boolean) {
        deliver("com.google.firebase.messaging.NEW_TOKEN", "token" to "new")
        val works = { WorkManager.getInstance(app).getWorkInfosByTag(NotificationTask::class.java.name).get() }
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // First wait until a network callback is registered; the non-required wait after it then
        // checks that the work does not finish without a network.
        Dart.waitFor { connectivity.networkCallbacks.isNotEmpty() }
        Dart.waitFor(false) { works().any(done) }
        assertTrue(works().none(done))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED).forEach { shadowOf(capabilities).addCapability(it) }
        // Reporting a validated internet network meets the work's network constraint, so the
        // worker runs.
        connectivity.networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), capabilities) }
        Dart.waitFor { works().any(done) }
    }

    @Test
    fun onlyNotificationMessagesAreShown() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        deliver("com.google.firebase.MESSAGING_EVENT", "gcm.n.title" to "Data")
        deliver("com.google.firebase.MESSAGING_EVENT", "gcm.n.e" to "1", "gcm.n.title" to "Verse", "gcm.n.body" to "John 3:16", "gcm.n.link" to "landatrobible://app/votd-notification")
        Dart.waitFor { notifications.size() > 0 }
        val shown = notifications.allNotifications.single()
        assertEquals("Verse John 3:16", shown.extras.run { getString("android.title") + " " + getString("android.text") })
        assertEquals(link("landatrobible://app/votd-notification").setClass(app, MainActivity::class.java).toUri(0), shadowOf(shown.contentIntent).savedIntent.toUri(0))
    }

    @Test
    fun newTokenIsRetriedUntilTheServerHasIt() {
        // With no server listening, the POST fails, and the work is expected back in ENQUEUED
        // after one attempt.
        registerToken { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 }
        val url = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData.getString("notifications.url")!!
        // The server listens at the manifest's notifications.url, and use closes it after the
        // block.
        NotificationServer(url).use { server ->
            registerToken { it.state == WorkInfo.State.SUCCEEDED }
            // The server must have received exactly one body, in the JSON shape that
            // NotificationTask writes.
            assertEquals(listOf("{\"token\":\"${FirebaseMessaging.getInstance().getToken().result}\"}"), server.received)
        }
    }
}

/* Starts the activity; its Flutter side has the routes it got a second later. */
fun <T : FlutterActivity> start(type: Class<T>, intent: Intent = Intent()) =
    Robolectric.buildActivity(type, intent).setup().get().let { it to Dart(it.flutterEngine!!).also { Dart.later(1_000) } }

/* Plays Dart's side of an engine: keeps the routes it is sent and calls the host's channels. */
class Dart(private val engine: FlutterEngine) {
    val routes = mutableListOf<Any?>()

    init {
        // Only each navigation message's arguments are kept; no reply is sent.
        engine.dartExecutor.setMessageHandler("flutter/navigation") { message, _ -> routes += (message as MethodCall).arguments }
    }

    /* The reply, or NO_REPLY after two seconds without one. */
    fun send(channel: String, message: Any?): Any? {
        // NO_REPLY is compared by identity, so a null reply is told apart from no reply.
        var reply: Any? = NO_REPLY
        engine.dartExecutor.send(channel, message) { reply = it }
        waitFor(false) { reply !== NO_REPLY }
        return reply
    }

    fun host(method: String, vararg args: Any?) = send("dev.flutter.pigeon.PlatformMediaHostApi.$method", args.toList())

    companion object {
        val NO_REPLY = Any()

        fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

        /* Runs the main looper, other threads and the clock until the condition holds. */
        fun waitFor(required: Boolean = true, condition: () -> Boolean) {
            // 200 rounds of 10 ms of clock, plus 10 ms of real sleep each, bound a wait to about
            // two simulated seconds.
            repeat(200) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                Thread.sleep(10)
                later(10)
            }
            // When required is false, running out of rounds returns quietly, and the caller's own
            // assertion decides.
            assertTrue(!required)
        }
    }
}

/* The app's start: MainActivity with the link given as -Dlink, or a plain launch. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        // Without -Dlink, orEmpty gives "", which selects the plain ACTION_MAIN launch.
        val link = System.getProperty("link").orEmpty()
        val intent = if (link.isEmpty()) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        println("Routes Flutter received: ${start(MainActivity::class.java, intent).second.routes}")
    }
}
