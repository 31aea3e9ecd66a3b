// Stand-in for Flutter's FlutterActivity: makes an engine, lets the subclass configure it, sends
// the initial route and shows Flutter UI while started.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity(), LifecycleOwner {
    override val lifecycle = LifecycleRegistry(this)
    var flutterEngine: FlutterEngine? = null
        private set
    val context: Context get() = this

    /**
     * Always "/" here; Flutter's FlutterActivity first reads the intent's "route" extra and the
     * activity's metadata.
     */
    open fun getInitialRoute() = "/"

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this).also { flutterEngine = it }
        engine.attachToActivity(this, lifecycle)
        configureFlutterEngine(engine)
        engine.navigationChannel.setInitialRoute(getInitialRoute())
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        flutterEngine?.renderer?.isDisplayingFlutterUi = true
    }

    override fun onStop() {
        flutterEngine?.renderer?.isDisplayingFlutterUi = false
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        flutterEngine?.detachFromActivity()
        flutterEngine?.destroy()
        super.onDestroy()
    }
}
