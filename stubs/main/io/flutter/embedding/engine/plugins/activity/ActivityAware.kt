// Stand-in for the Flutter engine's ActivityAware and ActivityPluginBinding.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import androidx.lifecycle.Lifecycle

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * A plain class with no result or permission listeners, unlike Flutter's interface.
 */
class ActivityPluginBinding(val activity: Activity, val lifecycle: Lifecycle)
