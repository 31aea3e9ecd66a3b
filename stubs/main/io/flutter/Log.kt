// Stand-in for the Flutter engine's logger: writes to the Android log.
package io.flutter

object Log {
    @JvmStatic
    fun e(tag: String, message: String) = android.util.Log.e(tag, message)
}
