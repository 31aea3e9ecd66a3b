package landatro.platform.system.android.media;

import androidx.annotation.NonNull;

import landatro.platform.system.android.pigeon.Android;

/**
 * Reply handler for onStatusChanged; both success and error are ignored and host is never read.
 */
public class StatusCallback implements Android.VoidResult {
  private final PlatformMediaHostApiImpl host;

  /**
   * Creates a new callback
   *
   * @param host the host that sent the update
   */
  public StatusCallback(PlatformMediaHostApiImpl host) {
    this.host = host;
  }

  @Override
  public void success() {

  }

  @Override
  public void error(@NonNull Throwable error) {

  }
}
