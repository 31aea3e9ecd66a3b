/*
 * Waits for the Firebase push token, reads the target address from the app's manifest meta-data,
 * POSTs the token as a small JSON object and maps the HTTP status to a WorkManager result. Every
 * step runs inside one try, so a token failure, a missing address or a network error is logged and
 * becomes a retry.
 */
package landatro.bible.service

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/*
 * Registers the current push token with the server named by the manifest meta-data
 * "notifications.url"; anything but a 2xx answer is retried.
 */
class NotificationTask(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result = try {
        // Tasks.await blocks this worker thread until the token task ends and rethrows its
        // failure, which the catch turns into a retry.
        val token = Tasks.await(FirebaseMessaging.getInstance().getToken())
        val url = applicationContext.packageManager
            .getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA)
            .metaData.getString("notifications.url")
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // For token "abc" the body is {"token":"abc"}; use closes the stream before responseCode
        // is read.
        connection.outputStream.use { it.write(JSONObject().put("token", token).toString().toByteArray()) }
        val code = connection.responseCode
        connection.disconnect()
        Log.i(TAG, "Token request answered $code")
        // Integer division keeps the status class: 204 / 100 = 2 succeeds, while 301 or 500
        // retries.
        if (code / 100 == 2) Result.success() else Result.retry()
    } catch (e: Exception) {
        Log.e(TAG, "Token request failed", e)
        Result.retry()
    }

    companion object {
        private const val TAG = "NotificationTask"
    }
}
