// Stand-in for the Flutter engine's FlutterPlugin.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.TextureRegistry

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Holds only context, messenger and textures; Flutter's binding also exposes the engine and
     * assets.
     */
    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger, val textureRegistry: TextureRegistry)
}
