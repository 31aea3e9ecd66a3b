// Stand-in for Firebase Cloud Messaging: the service hands the intents that the push system sends
// on to onMessageReceived and onNewToken; the token is made once per process.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.google.android.gms.tasks.Task
import java.util.UUID

abstract class FirebaseMessagingService : Service() {
    /**
     * Both callbacks are abstract here, so a subclass must override both; in the Firebase SDK they
     * are open with empty bodies.
     */
    abstract fun onMessageReceived(remoteMessage: RemoteMessage)
    abstract fun onNewToken(token: String)

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        when (intent.action) {
            "com.google.firebase.MESSAGING_EVENT" -> onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
            "com.google.firebase.messaging.NEW_TOKEN" -> onNewToken(intent.getStringExtra("token")!!)
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(private val extras: Bundle) {
    fun toIntent() = Intent().putExtras(extras)
}

class NotificationParams(private val extras: Bundle) {
    fun getString(key: String): String? = extras.getString(key)

    companion object {
        @JvmStatic
        fun isNotification(extras: Bundle) = extras.getString("gcm.n.e") == "1"
    }
}

object FirebaseMessaging {
    private val token = UUID.randomUUID().toString()

    @JvmStatic
    fun getInstance() = this

    fun getToken() = Task(token)
}
