// Stand-in for the Flutter engine's FlutterLifecycleAdapter.
package io.flutter.embedding.engine.plugins.lifecycle

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

object FlutterLifecycleAdapter {
    @JvmStatic
    fun getActivityLifecycle(binding: ActivityPluginBinding) = binding.lifecycle
}
