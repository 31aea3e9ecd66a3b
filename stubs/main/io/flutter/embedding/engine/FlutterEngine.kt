// Stand-in for the Flutter engine: runs no Dart and draws nothing; it holds the messenger that the
// host and Dart share, the renderer, the navigation channel and the plugins.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import androidx.lifecycle.Lifecycle
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.view.TextureRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val renderer = FlutterRenderer()
    val navigationChannel = NavigationChannel(dartExecutor)
    val plugins = Plugins()
    private val added = mutableListOf<FlutterPlugin>()
    private val binding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor, renderer)
    private var activityBinding: ActivityPluginBinding? = null

    inner class Plugins {
        fun add(plugin: FlutterPlugin) {
            added += plugin
            plugin.onAttachedToEngine(binding)
            activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }
    }

    /* Attaches the ActivityAware plugins, now and as they are added, to the activity. */
    fun attachToActivity(activity: Activity, lifecycle: Lifecycle) {
        val binding = ActivityPluginBinding(activity, lifecycle).also { activityBinding = it }
        added.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
    }

    fun detachFromActivity() {
        added.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        activityBinding = null
    }

    fun destroy() = added.onEach { it.onDetachedFromEngine(binding) }.clear()
}

/* Delivers each message to its channel's handler; with none set yet it waits, as Flutter's channel buffers do. */
class DartExecutor : BinaryMessenger {
    private val handlers = mutableMapOf<String, BinaryMessenger.BinaryMessageHandler>()
    private val pending = mutableMapOf<String, MutableList<() -> Unit>>()

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        pending.remove(channel)?.forEach { it() }
    }

    /**
     * Reaches the handler set on this same messenger; Flutter's send goes to Dart's handlers
     * instead.
     */
    override fun send(channel: String, message: Any?, callback: BinaryMessenger.BinaryReply?) {
        handlers[channel]?.onMessage(message, callback ?: BinaryMessenger.BinaryReply {})
            ?: pending.getOrPut(channel) { mutableListOf() }.add { send(channel, message, callback) }
    }
}

/* Shows Flutter UI while its activity is started, and hands out textures. */
class FlutterRenderer : TextureRegistry {
    /**
     * Settable here; Flutter's is read-only.
     */
    var isDisplayingFlutterUi = false
    private var nextId = 0L

    override fun createSurfaceTexture(): TextureRegistry.SurfaceTextureEntry = object : TextureRegistry.SurfaceTextureEntry {
        private val id = nextId++
        private val texture = SurfaceTexture(false)
        override fun id() = id
        override fun surfaceTexture() = texture
        override fun release() = texture.release()
    }
}

/* Sends each route as a MethodCall on "flutter/navigation". */
class NavigationChannel(private val messenger: BinaryMessenger) {
    fun setInitialRoute(route: String) = messenger.send("flutter/navigation", MethodCall("setInitialRoute", route), null)
    fun pushRoute(route: String) = messenger.send("flutter/navigation", MethodCall("pushRoute", route), null)
}
