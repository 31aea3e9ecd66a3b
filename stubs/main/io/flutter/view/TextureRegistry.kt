// Stand-in for the Flutter engine's TextureRegistry.
package io.flutter.view

import android.graphics.SurfaceTexture

/**
 * Only surface textures; Flutter's registry offers more.
 */
interface TextureRegistry {
    fun createSurfaceTexture(): SurfaceTextureEntry

    interface SurfaceTextureEntry {
        fun id(): Long
        fun surfaceTexture(): SurfaceTexture
        fun release()
    }
}
