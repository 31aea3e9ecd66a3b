// Stand-in for Flutter's channels: messages are Java objects, no codec. A method call replies
// [result], [code, message, details] for an error, and null when not implemented.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun interface BinaryMessageHandler { fun onMessage(message: Any?, reply: BinaryReply) }
    fun interface BinaryReply { fun reply(reply: Any?) }
    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)
    fun send(channel: String, message: Any?, callback: BinaryReply?)
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }

    interface Result {
        fun success(result: Any?)
        fun error(code: String, message: String?, details: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler?.let {
        BinaryMessenger.BinaryMessageHandler { message, reply ->
            it.onMethodCall(message as MethodCall, object : Result {
                override fun success(result: Any?) = reply.reply(listOf(result))
                override fun error(code: String, message: String?, details: Any?) = reply.reply(listOf(code, message, details))
                override fun notImplemented() = reply.reply(null)
            })
        }
    })
}

@Suppress("UNCHECKED_CAST")
class BasicMessageChannel<T>(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MessageHandler<T> { fun onMessage(message: T?, reply: Reply<T>) }
    fun interface Reply<T> { fun reply(reply: T?) }

    fun send(message: T?, callback: Reply<T>?) = messenger.send(name, message, callback?.let { BinaryMessenger.BinaryReply { r -> it.reply(r as T?) } })

    fun setMessageHandler(handler: MessageHandler<T>?) = messenger.setMessageHandler(name, handler?.let {
        BinaryMessenger.BinaryMessageHandler { message, reply -> it.onMessage(message as T?, Reply { r -> reply.reply(r) }) }
    })
}
