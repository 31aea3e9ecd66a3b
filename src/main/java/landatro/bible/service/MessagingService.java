/*
 * Handles Firebase Cloud Messaging callbacks. Notification messages are shown through
 * NotificationDisplay on a short-lived thread pool, and other message types are dropped. A token
 * refresh schedules a one-time NotificationTask through WorkManager.
 */
package landatro.bible.service;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.NotificationParams;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import notification.NotificationDisplay;

public class MessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    // Only notification messages are shown; any other message is ignored.
    if (NotificationParams.isNotification(remoteMessage.toIntent().getExtras())) {
      // The extras are read again from a fresh intent to build the params that NotificationDisplay
      // renders.
      NotificationParams data = new NotificationParams(remoteMessage.toIntent().getExtras());
      ExecutorService executor = Executors.newCachedThreadPool();

      new NotificationDisplay(this, data, executor).display();

      // shutdown runs after display() returns; tasks already submitted still finish, and the pool
      // accepts no new ones and lets its threads end.
      executor.shutdown();
    }
  }

  @Override
  public void onNewToken(@NonNull String token) {
    Log.i("MessagingService", "Scheduling token request");

    // The work runs only with a connected network, and retries back off exponentially from one
    // minute, so roughly 1, 2, 4 minutes and so on.
    WorkRequest notificationTask =
        new OneTimeWorkRequest.Builder(NotificationTask.class)
            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build();

    WorkManager.getInstance(this).enqueue(notificationTask);
  }
}
