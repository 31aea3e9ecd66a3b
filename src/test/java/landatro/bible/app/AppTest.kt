package landatro.bible.app

import android.content.Intent
import android.net.Uri
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import landatro.appsflyer.AppsflyerPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    private fun initialRoute(intent: Intent) =
        Dart(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().flutterEngine!!).routes.single()

    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun applicationInitializesAppsFlyer() {
        assertTrue("init appsflyer-dev-key" in logged("AppsFlyerLib"))
    }

    @Test
    fun launchStartsOnTheIntentsRoute() {
        assertEquals("/today?x=1", initialRoute(link("landatrobible://app/today?x=1")))
        assertEquals("/reader", initialRoute(link("https://bible.landatro.com/link/reader")))
        assertEquals("/application", initialRoute(link("https://bible.landatro.com/application")))
        assertEquals("/prayer", initialRoute(Intent(Intent.ACTION_MAIN).putExtra("route", "/prayer")))
        assertEquals("/", initialRoute(Intent(Intent.ACTION_MAIN)))
    }

    @Test
    fun knownDeepLinksArePushedOnceFlutterShows() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val dart = Dart(controller.get().flutterEngine!!)
        controller.newIntent(link("landatrobible://app/votd-notification"))
        controller.newIntent(link("mailto:someone@landatro.com"))
        Dart.idle(300)
        assertEquals(listOf("/"), dart.routes)

        controller.start()
        Dart.idle(300)
        assertEquals(listOf("/", "/votd-notification"), dart.routes)
        assertTrue(logged("FirebaseAnalytics").any { it.startsWith("notification_opened Bundle[{type=votd}]") })
    }

    @Test
    fun appsflyerChannelAnswersEveryCall() {
        val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!
        val dart = Dart(engine)
        val attrs = mapOf("book" to "John")

        assertEquals(listOf(null), dart.send("appsflyer", MethodCall("start", null)))
        assertEquals(listOf(null), dart.send("appsflyer", MethodCall("logEvent", mapOf("name" to "read", "attrs" to attrs))))
        assertNull(dart.send("appsflyer", MethodCall("stop", null)))
        assertTrue(logged("AppsFlyerLib").containsAll(listOf("start MainActivity", "logEvent read {book=John}")))

        engine.detachFromActivity()
        assertEquals("NO_ACTIVITY", (dart.send("appsflyer", MethodCall("start", null)) as List<*>)[0])
    }

    @Test
    fun attachingBeforeInitializeThrows() {
        val initialized = AppsflyerPlugin::class.java.getDeclaredField("initialized").apply { isAccessible = true }
        initialized.set(null, false)
        try {
            val engine = FlutterEngine(RuntimeEnvironment.getApplication())
            assertThrows(RuntimeException::class.java) { engine.plugins.add(AppsflyerPlugin()) }
        } finally {
            initialized.set(null, true)
        }
    }
}
