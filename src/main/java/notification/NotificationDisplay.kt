/*
 * Builds a notification from a push message's gcm.n.* params and posts it on the given executor
 * instead of the caller's thread. Title and body are shown as sent, and an optional link turns the
 * tap into an ACTION_VIEW intent aimed at MainActivity.
 */
package notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.firebase.messaging.NotificationParams
import landatro.bible.app.MainActivity
import landatro.bible.app.R
import java.util.concurrent.ExecutorService

/*
 * Shows a push message as a system notification whose tap opens its link in MainActivity.
 */
class NotificationDisplay(
    private val context: Context,
    private val params: NotificationParams,
    private val executor: ExecutorService,
) {
    /* Posts the notification on the executor. */
    fun display() = executor.execute {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Creating the channel on every message is allowed; a channel that already has this id is
        // kept, and only fields such as its name update.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT))
        val intent = Intent(context, MainActivity::class.java)
        // With no link, the tap only opens MainActivity.
        params.getString("gcm.n.link")?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        // The id is the current time cut to an Int, so messages a millisecond or more apart do not
        // replace each other. Request code 0 with FLAG_UPDATE_CURRENT makes notifications with the
        // same link share one PendingIntent.
        manager.notify(System.currentTimeMillis().toInt(), Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(params.getString("gcm.n.title"))
            .setContentText(params.getString("gcm.n.body"))
            .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(true)
            .build())
    }

    companion object {
        private const val CHANNEL = "notifications"
    }
}
