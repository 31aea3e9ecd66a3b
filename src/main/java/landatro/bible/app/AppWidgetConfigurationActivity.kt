package landatro.bible.app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.flutter.embedding.android.FlutterActivity
import java.util.concurrent.atomic.AtomicBoolean

/*
 * Flutter activity used to configure an app widget. It starts on a loading route and then
 * pushes the widget's configure route (/appwidgets/<id>/configure) through DeepLinkManager.
 */
class AppWidgetConfigurationActivity: FlutterActivity() {
    /**
     * Set on destroy and shared with DeepLinkManager so pending route retries stop once this
     * activity is gone.
     */
    private val destroyed = AtomicBoolean(false)
    private val deepLinkManager = DeepLinkManager({flutterEngine}, destroyed)

    override fun getInitialRoute(): String = "/deeplink-loading"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so currentRoute is read from the launch intent before the
        // Flutter engine starts.
        deepLinkManager.readInitialRoute(this)
        super.onCreate(savedInstanceState)
        deepLinkManager.ready = true
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                destroyed.set(true)
            }
        })

        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
        // The result stays cancelled unless it is changed later.
        setResult(Activity.RESULT_CANCELED)
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // There is no widget id to configure.
            finish()
            return
        }

        // The initial route shows a loading screen; this configure route is pushed once Flutter UI
        // is displayed.
        deepLinkManager.pushRoute(
            context,
            "/appwidgets/$appWidgetId/configure"
        )
    }
}
