package landatro.platform.system.android.pigeon

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import java.lang.reflect.InvocationTargetException

/*
 * Pigeon types and APIs of the media channels between Flutter and the host.
 */
class Android {
    /**
     * Callbacks for host methods that answer later; Result takes a non-null value, while
     * NullableResult may answer null.
     */
    interface Result<in T> {
        fun success(result: T)
        fun error(error: Throwable)
    }

    interface NullableResult<in T> {
        fun success(result: T?)
        fun error(error: Throwable)
    }

    interface VoidResult {
        fun success()
        fun error(error: Throwable)
    }

    /**
     * Ordinals 0, 1 and 2 match PlaybackEngine.repeatMode's off, one and all.
     */
    enum class RepeatMode { NONE, ONE, ALL }

    data class MediaItem(val id: String, val title: String, val url: String)

    /**
     * index, repeatMode and speed may be absent; QueueConverter reads a missing index as 0.
     */
    data class MediaQueue(val items: List<MediaItem>, val index: Long?, val repeatMode: RepeatMode?, val shuffle: Boolean, val speed: Double?)

    data class PlaybackItem(val id: String, val title: String)

    /* state is a PlaybackState constant, position in milliseconds. */
    data class PlaybackStatus(val state: Long, val position: Long)

    class DisposeArgs

    /* Calls from Flutter to the host. */
    interface PlatformMediaHostApi {
        /**
         * Each method name is its channel name, because PlatformMediaHostApiSetup registers one
         * channel per method by reflection. Renaming a method changes its channel.
         */
        fun createSurface(result: Result<Long>)
        fun dispose(args: DisposeArgs)
        fun seekTo(position: Long?)
        fun refreshState()
        fun skipToNext()
        fun setVolume(volume: Long?)
        fun setAutoContinue(autoContinue: Boolean?)
        fun setTimer(timer: Long?)
        fun skipToPrevious()
        fun playFromQueue(queue: MediaQueue?)
        fun playFromQueueAndPosition(queue: MediaQueue?, position: Long?)
        fun prepareFromQueue(queue: MediaQueue?)
        fun playFromIdAndPosition(mediaId: String?, position: Long?)
        fun playFromId(mediaId: String?)
        fun play()
        fun pause()
        fun stop()
        fun setSpeed(speed: Double?)
        fun fetchMediaItem(result: Result<PlaybackItem>)
        fun fetchPlaybackState(result: NullableResult<PlaybackStatus>)
        fun releaseSurface()
    }

    /* Calls from the host to Flutter; a reply of two or more elements is an error. */
    class PlatformMediaFlutterApi(private val messenger: BinaryMessenger) {
        /**
         * Sent on dev.flutter.pigeon.PlatformMediaFlutterApi.onItemChanged as a one-element list.
         */
        fun onItemChanged(item: PlaybackItem, result: VoidResult) = send("onItemChanged", item, result)

        fun onStatusChanged(status: PlaybackStatus, result: VoidResult) = send("onStatusChanged", status, result)

        /**
         * Any reply that is not a list of two or more, including null, counts as success.
         */
        private fun send(name: String, argument: Any, result: VoidResult) =
            BasicMessageChannel<Any>(messenger, "dev.flutter.pigeon.PlatformMediaFlutterApi.$name").send(listOf(argument)) { reply ->
                if (reply is List<*> && reply.size > 1) result.error(IllegalStateException("${reply[0]}: ${reply[1]}")) else result.success()
            }
    }
}

/*
 * Sets a PlatformMediaHostApi as the handler of each host method's channel: arguments arrive as a
 * list, a method's Result is the extra last argument, and the reply is [result], or
 * [error class, message] when the call throws.
 */
object PlatformMediaHostApiSetup {
    @JvmStatic
    fun setUp(messenger: BinaryMessenger, api: Android.PlatformMediaHostApi?) {
        // Each method name must be unique, since the name alone picks the channel.
        for (method in Android.PlatformMediaHostApi::class.java.methods) {
            // A null api clears the handler of every channel.
            BasicMessageChannel<Any>(messenger, "dev.flutter.pigeon.PlatformMediaHostApi.${method.name}").setMessageHandler(api?.let {
                BasicMessageChannel.MessageHandler { message, reply ->
                    val args = message as List<*>
                    // A method takes one more parameter than Dart sends when its last one is a
                    // Result. In that case the reply waits for that callback.
                    val answers = method.parameterCount > args.size
                    try {
                        // For example, fetchMediaItem gets [] from Dart and is invoked with one
                        // Answer.
                        method.invoke(it, *(if (answers) args + Answer<Any>(reply) else args).toTypedArray())
                        // Methods without a Result reply [null] once they return.
                        if (!answers) reply.reply(listOf(null))
                    } catch (e: Exception) {
                        // Reflection wraps the method's own exception, so its cause is what gets
                        // reported.
                        reply.reply(errorReply((e as? InvocationTargetException)?.targetException ?: e))
                    }
                }
            })
        }
    }

    /**
     * For example ["IllegalStateException", "no queue"]; the message may be null.
     */
    private fun errorReply(e: Throwable) = listOf(e.javaClass.simpleName, e.message)

    /* Replies with a result, or with an error. */
    private class Answer<T>(private val reply: BasicMessageChannel.Reply<Any>) : Android.Result<T?>, Android.NullableResult<T> {
        // Implements both result kinds, so one class serves every method; a null result replies
        // [null].
        override fun success(result: T?) = reply.reply(listOf(result))
        override fun error(error: Throwable) = reply.reply(errorReply(error))
    }
}
