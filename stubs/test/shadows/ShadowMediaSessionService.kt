// Stand-in for Android's system media-session service, which Robolectric lacks: a session's
// controller forwards each transport call x(pkg, args...) to the session's onX(pkg, 0, 0, args...),
// and setVolumeTo sets the music stream's volume, as the system does for local playback.
package shadows

import android.media.AudioManager
import android.media.session.ISession
import android.media.session.ISessionController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.os.Binder
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSessionManager
import java.lang.reflect.Method
import java.lang.reflect.Proxy

@Implements(MediaSessionManager::class)
class ShadowMediaSessionService : ShadowMediaSessionManager() {
    @Implementation
    protected fun createSession(stub: MediaSession.CallbackStub, tag: String, sessionInfo: Bundle?): ISession {
        val binder = Binder()
        val controller = proxy<ISessionController>(binder) { method, args ->
            if (method.name == "setVolumeTo") {
                // Always the music stream; the system adjusts the stream named by the session's
                // audio attributes.
                RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!
                    .setStreamVolume(AudioManager.STREAM_MUSIC, args[2] as Int, 0)
            }
            val name = "on" + (if (method.name == "sendCustomAction") "customAction" else method.name).replaceFirstChar { it.uppercase() }
            MediaSession.CallbackStub::class.java.methods
                .find { it.name == name && it.parameterCount == args.size + 2 }
                ?.invoke(stub, args[0], 0, 0, *args.drop(1).toTypedArray())
            null
        }
        return proxy(binder) { method, _ -> if (method.name == "getController") controller else null }
    }

    private inline fun <reified T> proxy(binder: Binder, crossinline call: (Method, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            if (method.name == "asBinder") binder else call(method, args ?: arrayOf())
                ?: method.returnType.takeIf { it.isPrimitive && it != Void.TYPE }?.let { java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(it, 1), 0) }
        } as T
}
