package landatro.bible.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import deeplink.DeepLinkSchemes
import io.flutter.embedding.engine.FlutterEngine
import java.util.concurrent.atomic.AtomicBoolean

/*
 * Reads routes from intents and pushes them to a Flutter engine once that engine is
 * displaying Flutter UI.
 */
class DeepLinkManager(
    private val engineProvider: () -> FlutterEngine?,
    private val destroyed: AtomicBoolean,
) {
    var ready = false
    var currentRoute = "/"
        private set
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /*
     * Read the initial route from the intent that launched this activity.
     */
    fun readInitialRoute(activity: Activity) {
        val intent = activity.intent
        currentRoute = routeFromIntent(intent)
        Log.i(TAG, "onCreate: $currentRoute")
    }

    /* Parse a new intent and push its route. */
    fun onNewIntent(activity: Activity, intent: Intent) {
        activity.intent = intent
        val applicationContext = activity.applicationContext
        val route = routeFromIntent(intent)
        Log.i(TAG, "onNewIntent: $route")
        pushRoute(applicationContext, route)
    }

    /*
     * Push a route directly (already a fully resolved path -- no intent/Uri parsing).
     * Retries every 100 ms until the engine displays Flutter UI.
     */
    fun pushRoute(context: Context, route: String) {
        // Once the activity is destroyed, both new pushes and scheduled retries end here, so the
        // retry loop stops.
        if (destroyed.get()) {
            return
        }

        val engine = engineProvider.invoke()
        val renderer = engine?.renderer

        // Routes pushed before the renderer shows Flutter UI would be lost, so the route is held
        // back until then.
        if (engine != null && renderer != null && renderer.isDisplayingFlutterUi) {
            Log.i(TAG, "pushRoute: $route")
            engine.navigationChannel.pushRoute(route)
            // Analytics failures are only logged; the route has already been pushed.
            try {
                val notificationType = notificationType(route)
                if (notificationType != null) {
                    Log.i(TAG, "Notification Opened: $notificationType")
                    FirebaseAnalytics.getInstance(context)
                            .logEvent("notification_opened", Bundle().apply {
                                putString("type", notificationType)
                            })
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to determine notification type", e)
            }
        } else {
            // Retries on the main looper every 100 ms with no limit other than the destroyed flag.
            handler.postDelayed({ pushRoute(context, route) }, 100)
        }
    }

    /* Remove the /app or /link path prefix, only as a whole path segment. */
    private fun stripPrefix(p: String?): String = when {
        p == null -> "/"
        p == "/app" || p == "/link" -> "/"
        p.startsWith("/app/") -> p.substring(4)
        p.startsWith("/link/") -> p.substring(5)
        else -> p
    }

    /* Maps notification routes to the app routes they open */
    private fun mapNotificationRoute(p: String) = when (p) {
        "/votd-notification" -> "/today"
        "/votd-notification-share" -> "/today?share=true"
        "/prayer-notification" -> "/prayer"
        "/prayer-notification-share" -> "/prayer?share=true"
        "/reader-notification" -> "/reader"
        "/reader-notification-share" -> "/reader?share=true"
        else -> p
    }

    /* Returns the notification type if applicable */
    private fun notificationType(p: String) = when (p.split("?").first()) {
        "/votd-notification" -> "votd"
        "/votd-notification-share" -> "votd-share"
        "/prayer-notification" -> "prayer"
        "/prayer-notification-share" -> "prayer-share"
        "/reader-notification" -> "reader"
        "/reader-notification-share" -> "reader-share"
        else -> null
    }

    /**
     * Example: path "/app/votd-notification" with query "a=1" and isNotification gives
     * "/today?a=1".
     */
    private fun routeFromUri(uri: Uri, isNotification: Boolean = false): String {
        val path = when {
            isNotification -> mapNotificationRoute(stripPrefix(uri.path))
            else -> stripPrefix(uri.path)
        }
        // use encoded to preserve percent-encoding.
        val query = uri.encodedQuery.takeIf { it?.isNotEmpty() == true }

        // flutter: apply query string
        return if (query.isNullOrEmpty()) path else "$path?$query"
    }

    /**
     * With baseUri, the route comes from that Uri plus the intent's query parameters, and the
     * intent's own path is ignored.
     */
    private fun routeFromIntent(intent: Intent, baseUri: Uri? = null, isNotification: Boolean = false): String {
        baseUri?.let {
            // Copy the intent's query parameters onto the given base Uri.
            val builder = it.buildUpon()
            // Each name is re-read with getQueryParameter, so a repeated parameter is appended
            // once per name occurrence, always with its first value.
            intent.data?.queryParameterNames?.forEach { name ->
                builder.appendQueryParameter(name, intent.data?.getQueryParameter(name))
            }
            return routeFromUri(builder.build(), isNotification)
        }

        // Intent data takes precedence over the "route" extra.
        val fromData = intent.data?.let { routeFromUri(it, isNotification) }

        // otherwise fall back to the "route" extra
        return when {
            fromData != null -> fromData
            // A "route" extra that is present but null falls back to "/".
            intent.hasExtra("route") -> intent.getStringExtra("route") ?: "/"
            else -> "/"
        }
    }

    /**
     * Check if the intent's data starts with a known deep link prefix
     */
    fun isKnownDeepLink(intent: Intent?): Boolean {
        // An intent without data is never a known deep link.
        val uriString = intent?.data?.toString() ?: return false
        // Scheme match ignores case and is a prefix test on the whole URI string.
        return DeepLinkSchemes.schemes().any { scheme ->
            uriString.startsWith(scheme, ignoreCase = true)
        }
    }

    companion object {
        /* Log tag */
        private const val TAG = "DeepLinkManager"
    }
}
