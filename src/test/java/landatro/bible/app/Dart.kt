package landatro.bible.app

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/* Plays Dart's side of an engine: keeps the routes it is sent and calls the host's channels. */
class Dart(private val engine: FlutterEngine) {
    val routes = mutableListOf<Any?>()

    init {
        engine.dartExecutor.setMessageHandler("flutter/navigation") { message, _ -> routes += (message as MethodCall).arguments }
    }

    /* Sends the message and returns the reply, waiting up to two seconds for it. */
    fun send(channel: String, message: Any?): Any? {
        var reply: Any? = NO_REPLY
        engine.dartExecutor.send(channel, message) { reply = it }
        repeat(200) { if (reply === NO_REPLY) idle(10) }
        return reply
    }

    fun host(method: String, vararg args: Any?) = send("dev.flutter.pigeon.PlatformMediaHostApi.$method", args.toList())

    companion object {
        val NO_REPLY = Any()

        /* Runs the main looper's due work, then lets other threads and the clock move on. */
        fun idle(millis: Long) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(millis)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        }
    }
}
