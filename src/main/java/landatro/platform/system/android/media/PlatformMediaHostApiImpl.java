/*
 * Serves the Pigeon PlatformMediaHostApi by turning each Flutter call into MediaController
 * transport controls or custom actions on the session that MediaSessionController holds, plus
 * direct settings on the PlaybackEngine singleton. onAttachedToEngine creates the Flutter API, the
 * texture registry reference and the session controller, so every other method depends on it
 * having run first. The activity callbacks attach the controller to the activity and follow that
 * activity's lifecycle, connecting at ON_START and disconnecting at ON_STOP. Queue calls first
 * load the queue, repeat mode, shuffle and speed into the engine, then address the session by the
 * engine's current item id.
 */
package landatro.platform.system.android.media;

import android.media.session.MediaController;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter;
import io.flutter.view.TextureRegistry;

import java.util.concurrent.ExecutorService;

import playback.PlaybackEngine;

import plugin.BasePlugin;

import session.MediaSessionController;

import landatro.platform.system.android.pigeon.Android;
import landatro.platform.system.android.pigeon.PlatformMediaHostApiSetup;

public class PlatformMediaHostApiImpl extends BasePlugin implements Android.PlatformMediaHostApi, LifecycleEventObserver {
  public Android.PlatformMediaFlutterApi flutterApi;
  public TextureRegistry textureRegistry;
  /**
   * Null until createSurface runs and again after releaseSurface; releaseSurface and
   * onDetachedFromEngine use it to tell whether a surface is live.
   */
  public TextureRegistry.SurfaceTextureEntry surfaceTextureEntry;
  public MediaSessionController mediaSessionController;

  @Override
  public void createSurface(@NonNull Android.Result result) {
    // Controls are read before the registry check, so the session controller must already exist
    // from onAttachedToEngine.
    final MediaController.TransportControls controls = mediaSessionController.getTransportControls();

    if (textureRegistry == null) {
      Log.e("PlatformMediaHostApi", "missing texture registry");
      result.error(new IllegalStateException("missing texture registry"));
      return;
    }
    if (controls == null) {
      Log.e("PlatformMediaHostApi", "missing controls");
      result.error(new IllegalStateException("missing controls"));
      return;
    }

    // A new SurfaceTexture is created; its id is both sent to the session and returned to Flutter,
    // so both sides refer to the same texture.
    surfaceTextureEntry = textureRegistry.createSurfaceTexture();
    final long surfaceId = surfaceTextureEntry.id();

    Bundle args = new Bundle();
    args.putLong("nuclei.SURFACE_ID", surfaceId);
    args.putParcelable("nuclei.SURFACE", new Surface(surfaceTextureEntry.surfaceTexture()));
    // The session gets the id and a Surface wrapping the texture together in one custom action.
    controls.sendCustomAction("nuclei.ACTION_SET_SURFACE", args);

    reply(() -> surfaceId, result);
  }

  @Override
  public void dispose(@NonNull Android.DisposeArgs args) {

  }


  @Override
  public void seekTo(@NonNull Long position) {
    MediaController.TransportControls controls = mediaSessionController.getTransportControls();

    if (controls == null) {
      Log.e("PlatformMediaHostApi", "missing controls");
      return;
    }

    controls.seekTo(position);
  }

  @Override
  public void refreshState() {
    // flushPending runs off the calling thread, and it then moves each send back to the main
    // thread itself.
    runAsync(this::flushPending);
  }

  @Override
  public void skipToNext() {
    MediaController.TransportControls controls = mediaSessionController.getTransportControls();

    if (controls == null) {
      Log.e("PlatformMediaHostApi", "missing controls");
      return;
    }

    controls.skipToNext();
  }

  @Override
  public void setVolume(@NonNull Long volume) {
    MediaController controller = mediaSessionController.getMediaController();

    if (controller == null) {
      Log.e("PlatformMediaHostApi", "missing controls");
      return;
    }

    // Flag 0 changes the volume without asking the system to show volume UI; the Long is truncated
    // to int.
    controller.setVolumeTo(volume.intValue(), 0);
  }

  @Override
  public void setAutoContinue(@Nullable Boolean autoContinue) {
    MediaController.TransportControls controls = mediaSessionController.getTransportControls();

    if (controls == null) {
      Log.e("PlatformMediaHostApi", "missing controls");
      return;
    }

    Bundle args = new Bundle();
    // Boolean.TRUE.equals turns a null argument into false.
    args.putBoolean("nuclei.AUTO_CONTINUE", Boolean.TRUE.equals(autoContinue));
    controls.sendCustomAction("nuclei.ACTION_SET_AUTO_CONTINUE", args);
  }

  @Override
  public void setTimer(@Nullable Long timer) {
    final MediaController.TransportControls controls = mediaSessionController.getTransportControls();

    if (controls == null) {
      Log.e("PlatformMediaHostApi", "missing controls");
      return;
    }

    Bundle args = new Bundle();
    // A null timer is sent as -1.
    args.putLong("nuclei.TIMER", timer == null ? -1 : timer);
    controls.sendCustomAction("nuclei.ACTION_SET_TIMER", args);
  }

  @Override
  public void skipToPrevious() {
    MediaController.TransportControls controls = mediaSessionController.getTransportControls();

    if (controls == null) {
      Log.e("PlatformMediaHostApi", "missing controls");
      return;
    }

    controls.skipToPrevious();
  }

  @Override
  public void playFromQueue(@Nullable Android.MediaQueue queue) {
    MediaController.TransportControls controls = mediaSessionController.getTransportControls();

    if (controls == null) {
      Log.e("PlatformMediaHostApi", "missing controls");
      return;
    }

    if (queue == null) {
      return;
    }

    Log.i("PlatformMediaHostApi", "playFromQueue: " + queue.getItems().size());

    // The engine's queue and settings are replaced before its current item is read, so the item
    // played is the one picked by the converted queue's index.
    applyQueueSettings(queue);

    PlaybackEngine engine = PlaybackEngine.INSTANCE;
    // With no current item after the queue is applied, nothing is sent to the session, but the
    // engine settings stay applied.
    if (engine.getCurrentItem() == null) {
      return;
    }

    Bundle extras = new Bundle();
    controls.playFromMediaId(engine.getCurrentItem().getDescription().getMediaId(), extras);
  }

  @Override
  public void playFromQueueAndPosition(@Nullable Android.MediaQueue queue, @NonNull Long position) {
    MediaController.TransportControls controls = mediaSessionController.getTransportControls();

    if (controls == null) {
      Log.e("PlatformMediaHostApi", "missing controls");
      return;
    }

    if (queue == null) {
      return;
    }

    Log.i("PlatformMediaHostApi", "playFromQueueAndPosition: " + queue.getItems().size());

    applyQueueSettings(queue);

    PlaybackEngine engine = PlaybackEngine.INSTANCE;
    if (engine.getCurrentItem() == null) {
      return;
    }

    Bundle extras = new Bundle();
    // Same as playFromQueue except that the start position travels in the extras under
    // "playback_position".
    extras.putLong("playback_position", position);
    controls.playFromMediaId(engine.getCurrentItem().getDescription().getMediaId(), extras);
  }

  @Override
  public void prepareFromQueue(@Nullable Android.MediaQueue queue) {
    final MediaController.TransportControls controls = mediaSessionController.getTransportControls();

    if (controls == null) {
      Log.e("PlatformMediaHostApi", "missing controls");
      return;
    }

    if (queue == null) {
      return;
    }

    Log.i("PlatformMediaHostApi", "prepareFromQueue: " + queue.getItems().size());

    applyQueueSettings(queue);

    PlaybackEngine engine = PlaybackEngine.INSTANCE;
    if (engine.getCurrentItem() == null) {
      return;
    }

    Bundle extras = new Bundle();
    extras.putString("MEDIA_ID", engine.getCurrentItem().getDescription().getMediaId());
    // Preparing goes through a custom action named "prepareFromMediaId", with the id under
    // "MEDIA_ID", not through a transport-control prepare call.
    controls.sendCustomAction("prepareFromMediaId", extras);
  }

  @Override
  public void playFromIdAndPosition(@NonNull String mediaId, @NonNull Long position) {
    MediaController.TransportControls controls = mediaSessionController.getTransportControls();

    if (controls == null) {
      Log.e("PlatformMediaHostApi", "missing controls");
      return;
    }

    Log.i("PlatformMediaHostApi", "playFromIdAndPosition: " + mediaId);

    Bundle extras = new Bundle();
    extras.putLong("playback_position", position);
    controls.playFromMediaId(mediaId, extras);
  }

  @Override
  public void playFromId(@NonNull String mediaId) {
    MediaController.TransportControls controls = mediaSessionController.getTransportControls();

    if (controls == null) {
      Log.e("PlatformMediaHostApi", "missing controls");
      return;
    }

    Log.i("PlatformMediaHostApi", "playFromId: " + mediaId);

    // Bundle.EMPTY is a shared empty bundle, so no extras are built for a plain play.
    controls.playFromMediaId(mediaId, Bundle.EMPTY);
  }

  @Override
  public void play() {
    MediaController.TransportControls controls = mediaSessionController.getTransportControls();

    if (controls == null) {
      Log.e("PlatformMediaHostApi", "missing controls");
      return;
    }

    controls.play();
  }

  @Override
  public void pause() {
    MediaController.TransportControls controls = mediaSessionController.getTransportControls();

    if (controls == null) {
      Log.e("PlatformMediaHostApi", "missing controls");
      return;
    }

    controls.pause();
  }

  @Override
  public void stop() {
    MediaController.TransportControls controls = mediaSessionController.getTransportControls();

    if (controls == null) {
      Log.e("PlatformMediaHostApi", "missing controls");
      return;
    }

    controls.stop();
  }

  @Override
  public void setSpeed(@NonNull Double speed) {
    MediaController.TransportControls controls = mediaSessionController.getTransportControls();

    if (controls == null) {
      Log.e("PlatformMediaHostApi", "missing controls");
      return;
    }

    Bundle extras = new Bundle();
    extras.putFloat("nuclei.SPEED", speed.floatValue());
    controls.sendCustomAction("nuclei.ACTION_SET_SPEED", extras);

    // Speed is both sent to the session as a custom action and set on the engine directly.
    PlaybackEngine.INSTANCE.setSpeed(speed.floatValue());
  }

  @Override
  public void fetchMediaItem(@NonNull Android.Result result) {
    // The Flutter reply comes from getCurrentItem; fetchPlaybackState below uses the nullable
    // variant because the status may be null.
    replyAsync(this::getCurrentItem, result);
  }

  @Override
  public void fetchPlaybackState(@NonNull Android.NullableResult result) {
    replyNullableAsync(this::getCurrentStatus, result);
  }

  @Override
  public void releaseSurface() {
    // Nothing to release when no surface exists, so a second call only logs.
    if (surfaceTextureEntry == null) {
      Log.e("PlatformMediaHostApi", "missing texture");
      return;
    }

    final MediaController.TransportControls controls = mediaSessionController.getTransportControls();

    // The SET_SURFACE action is sent again with the id but no Surface parcelable, unlike in
    // createSurface; it is skipped when controls are missing, but the texture is still released.
    if (controls != null) {
      Bundle args = new Bundle();
      args.putLong("nuclei.SURFACE_ID", surfaceTextureEntry.id());
      controls.sendCustomAction("nuclei.ACTION_SET_SURFACE", args);
    }

    surfaceTextureEntry.release();
    // Cleared after release so later calls and onDetachedFromEngine see no live surface.
    surfaceTextureEntry = null;
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding, @NonNull ExecutorService executor, @NonNull Handler handler) {
    super.onAttachedToEngine(flutterPluginBinding, executor, handler);

    PlatformMediaHostApiSetup.setUp(flutterPluginBinding.getBinaryMessenger(), this);
    textureRegistry = flutterPluginBinding.getTextureRegistry();

    flutterApi = new Android.PlatformMediaFlutterApi(flutterPluginBinding.getBinaryMessenger());
    // Built after super.onAttachedToEngine, because the context and handler it needs come from
    // getContext and getHandler.
    mediaSessionController = new MediaSessionController(getContext(), getHandler(), flutterApi);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    // The surface is released while the registry and session controller still exist; the host API
    // is then unregistered with null, and super runs last, reversing the attach order.
    if (surfaceTextureEntry != null) {
      releaseSurface();
    }
    textureRegistry = null;
    mediaSessionController.release();

    PlatformMediaHostApiSetup.setUp(binding.getBinaryMessenger(), null);

    super.onDetachedFromEngine(binding);
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
    super.onAttachedToActivity(activityPluginBinding);

    // The controller is attached to the activity before any connect call.
    mediaSessionController.attach(activityPluginBinding.getActivity());

    Lifecycle lifecycle = FlutterLifecycleAdapter.getActivityLifecycle(activityPluginBinding);

    // When the plugin attaches to an activity that is already started, ON_START has passed, so it
    // connects here; the observer added below handles later start and stop events.
    if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
      mediaSessionController.connect();
    }

    lifecycle.addObserver(this);
  }

  @Override
  public void onDetachedFromActivity() {
    // The observer is removed first, so no lifecycle event reaches the controller after detach;
    // super runs last, after getActivityBinding and getActivity have been read.
    Lifecycle lifecycle = FlutterLifecycleAdapter.getActivityLifecycle(getActivityBinding());
    lifecycle.removeObserver(this);

    mediaSessionController.detach(getActivity());

    super.onDetachedFromActivity();
  }

  /**
   * Method to return the current media item.
   *
   * @return the currently played item
   */
  public final Android.PlaybackItem getCurrentItem() {
    return mediaSessionController.getPlaybackItem();
  }

  /**
   * Method to return the current playback status.
   *
   * @return the current status
   */
  public final Android.PlaybackStatus getCurrentStatus() {
    return mediaSessionController.getPlaybackStatus();
  }

  /**
   * Sends the current item and status to flutter.
   */
  public final void flushPending() {
    // Item and status are each sent only when non-null. They are read on the calling thread and
    // sent through runOnMainThread, because Flutter channel messages go out on the platform
    // thread.
    final Android.PlaybackItem item = mediaSessionController.getPlaybackItem();

    if (item != null) {
      runOnMainThread(() -> sendItemUpdate(item));
    }

    final Android.PlaybackStatus status = mediaSessionController.getPlaybackStatus();

    if (status != null) {
      runOnMainThread(() -> sendStatus(status));
    }
  }

  /**
   * Method to send the current item to flutter.
   *
   * @param item the item to send
   */
  public final void sendItemUpdate(Android.PlaybackItem item) {
    // ItemUpdateCallback does nothing on success or error, so a failed delivery is silently
    // ignored; sendStatus works the same way through StatusCallback.
    flutterApi.onItemChanged(item, new ItemUpdateCallback(this));
  }

  /**
   * Method to send the current status to flutter.
   *
   * @param status the status to send
   */
  public final void sendStatus(Android.PlaybackStatus status) {
    flutterApi.onStatusChanged(status, new StatusCallback(this));
  }

  /**
   * Applies queue settings to the playback engine
   *
   * @param queue the queue to get settings from
   */
  public final void applyQueueSettings(@NonNull Android.MediaQueue queue) {
    // The converted queue holds both the engine items and the index of the item to make current.
    QueueConverter.ConvertedQueue converted = QueueConverter.convert(queue);

    PlaybackEngine.INSTANCE.setQueue(converted.items, converted.index);

    // Repeat modes: 0 off, 1 one, 2 all
    if (queue.getRepeatMode() != null) {
      // Any other enum value gives 0, the same as a null repeat mode in the else branch.
      switch (queue.getRepeatMode()) {
        case ALL:
          PlaybackEngine.INSTANCE.setRepeatMode(2);
          break;
        case ONE:
          PlaybackEngine.INSTANCE.setRepeatMode(1);
          break;
        default:
          PlaybackEngine.INSTANCE.setRepeatMode(0);
      }
    } else {
      PlaybackEngine.INSTANCE.setRepeatMode(0);
    }

    PlaybackEngine.INSTANCE.setShuffle(queue.getShuffle());

    Double speed = queue.getSpeed();

    // A null, zero or negative speed falls back to 1; for example 0.0 becomes 1.0, while 1.5 is
    // kept.
    if (speed == null || speed <= 0) {
      speed = 1d;
    }

    PlaybackEngine.INSTANCE.setSpeed(speed.floatValue());
  }

  @Override
  public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
    // Only ON_START and ON_STOP matter; the other lifecycle events are ignored.
    switch (event) {
      case ON_START:
        mediaSessionController.connect();
        break;
      case ON_STOP:
        mediaSessionController.disconnect();
        break;
      default:
        break;
    }
  }
}
