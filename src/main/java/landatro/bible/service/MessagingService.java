package landatro.bible.service;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.NetworkType;
import androidx.work.WorkManager;
import androidx.work.d_2;
import androidx.work.f_2;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.k0_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import notification.NotificationDisplay;

import work.WorkConstraints;

public class MessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    // Only messages that k0_2.t accepts are shown; any other message is ignored.
    if (k0_2.t(remoteMessage.V0().getExtras())) {
      k0_2 data = new k0_2(remoteMessage.V0().getExtras());
      ExecutorService executor = Executors.newCachedThreadPool();

      new NotificationDisplay(this, data, executor).display();

      // Shutdown lets already submitted display work finish but accepts no new tasks.
      executor.shutdown();
    }
  }

  @Override
  public void onNewToken(@NonNull String token) {
    Log.i("MessagingService", "Scheduling token request");

    f_2 notificationTask =
        new d_2.a_2(NotificationTask.class)
            .k(new WorkConstraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .i(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .b();

    WorkManager.i(this).d(notificationTask);
  }
}
