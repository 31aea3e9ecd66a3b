package landatro.bible.app

import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import landatro.appsflyer.AppsflyerPlugin
import landatro.platform.system.android.media.PlatformMediaHostApiImpl
import java.util.concurrent.atomic.AtomicBoolean

/*
 * The app's Flutter activity. It starts on the route of its launch intent and pushes the routes
 * of known deep links that arrive while it runs.
 */
class MainActivity: FlutterActivity() {
    /* Set on destroy so that pending route retries stop. */
    private val destroyed = AtomicBoolean(false)
    /**
     * The engine is read through a lambda because it does not exist until super.onCreate creates
     * it.
     */
    private val deepLinkManager = DeepLinkManager({flutterEngine}, destroyed)

    override fun getInitialRoute(): String = deepLinkManager.currentRoute

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, so the route is already set whenever Flutter asks
        // getInitialRoute.
        deepLinkManager.readInitialRoute(this)
        super.onCreate(savedInstanceState)
        // Marked only after super.onCreate has created the engine.
        deepLinkManager.ready = true
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(AppsflyerPlugin())
        flutterEngine.plugins.add(PlatformMediaHostApiImpl())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Other intents are ignored; the test expects a mailto link never to be pushed.
        if (deepLinkManager.isKnownDeepLink(intent)) {
            deepLinkManager.onNewIntent(this, intent)
        }
    }

    override fun onDestroy() {
        // Set before super.onDestroy so pending retries see it before the engine goes away.
        destroyed.set(true)
        super.onDestroy()
    }
}
