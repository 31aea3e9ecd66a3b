/*
 * Shared lifecycle for Flutter plugins. Attaching to an engine stores the application context, a
 * single-thread executor and a main-looper handler, and detaching shuts that executor down.
 * Activity attach and detach, including configuration changes, set and clear the binding. Results
 * can be answered inline, or computed on the executor with the answer posted to the handler.
 */
package plugin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import landatro.platform.system.android.pigeon.Android
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.function.Supplier

/*
 * Flutter plugin base: keeps the context, a background executor, a main-thread handler and the
 * activity binding, and answers Pigeon results on the main thread.
 */
abstract class BasePlugin : FlutterPlugin, ActivityAware {
    lateinit var context: Context
    lateinit var handler: Handler
    var activityBinding: ActivityPluginBinding? = null
        private set
    val activity: Activity?
        get() = activityBinding?.activity
    private lateinit var executor: ExecutorService

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) =
        onAttachedToEngine(binding, Executors.newSingleThreadExecutor(), Handler(Looper.getMainLooper()))

    /**
     * This overload lets a caller pass its own executor and handler. Until it runs, runAsync, the
     * handler and the reply helpers find their lateinit fields unset.
     */
    open fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding, executor: ExecutorService, handler: Handler) {
        context = binding.applicationContext
        this.executor = executor
        this.handler = handler
    }

    /**
     * After shutdown, the executor rejects further runAsync work.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) = executor.shutdown()

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
    }

    /**
     * During a configuration change the binding is cleared and then set again, so activity is null
     * in between.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        activityBinding = null
    }

    fun runAsync(work: Runnable) = executor.execute(work)

    fun runOnMainThread(work: Runnable) {
        handler.post(work)
    }

    /* Answers with the supplier's value, or with what it throws. */
    fun <T> reply(supplier: Supplier<T>, result: Android.Result<T>) =
        runCatching { supplier.get() }.fold(result::success, result::error)

    /* Computes the value on the executor and answers on the main thread. */
    fun <T> replyAsync(supplier: Supplier<T>, result: Android.Result<T>) = runAsync {
        // The value or the thrown exception is captured on the executor thread, and only the fold
        // is posted, so the callbacks run on the main thread. With one thread, requests are
        // computed in submission order.
        runCatching { supplier.get() }.let { runOnMainThread { it.fold(result::success, result::error) } }
    }

    /**
     * This is the same as replyAsync, but a null value is passed to success as is.
     */
    fun <T> replyNullableAsync(supplier: Supplier<T?>, result: Android.NullableResult<T>) = runAsync {
        runCatching { supplier.get() }.let { runOnMainThread { it.fold(result::success, result::error) } }
    }
}
