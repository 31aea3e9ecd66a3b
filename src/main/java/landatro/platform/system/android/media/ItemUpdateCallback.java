package landatro.platform.system.android.media;

import androidx.annotation.NonNull;

import landatro.platform.system.android.pigeon.Android;

/**
 * Reply handler for onItemChanged; both outcomes are ignored and host is never read.
 */
public class ItemUpdateCallback implements Android.VoidResult {
  private final PlatformMediaHostApiImpl host;

  /**
   * Creates a new callback
   *
   * @param host the host that sent the update
   */
  public ItemUpdateCallback(PlatformMediaHostApiImpl host) {
    this.host = host;
  }

  @Override
  public void success() {

  }

  @Override
  public void error(@NonNull Throwable error) {

  }
}
