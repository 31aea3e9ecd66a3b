/*
 * Creates and activates one MediaSession and, on construction, makes itself the PlaybackEngine's
 * listener. Session commands reach SessionCallback on the given handler's thread and become engine
 * calls. The engine changes these cause run onChanged, which copies the state into the session and
 * tells Flutter. release clears the listener first, so stopping the engine sends nothing, then
 * drops the controller and releases the session.
 */
package session

import android.app.Activity
import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Surface
import landatro.platform.system.android.media.ItemUpdateCallback
import landatro.platform.system.android.media.StatusCallback
import landatro.platform.system.android.pigeon.Android
import playback.PlaybackEngine

/*
 * Owns the media session: its callback drives the PlaybackEngine, and every engine change
 * updates the session and is sent to Flutter.
 */
class MediaSessionController(
    private val context: Context,
    handler: Handler,
    private val flutterApi: Android.PlatformMediaFlutterApi,
) {
    private val session = MediaSession(context, TAG)
    /* Open while connected; transport controls are null otherwise. */
    var mediaController: MediaController? = null
    val transportControls get() = mediaController?.transportControls
    /**
     * The media id is required; QueueConverter fills it from each item's non-null id.
     */
    val playbackItem get() = PlaybackEngine.currentItem?.description?.let { Android.PlaybackItem(it.mediaId!!, it.title.toString()) }
    /**
     * State and position are read live on each access.
     */
    val playbackStatus get() = Android.PlaybackStatus(PlaybackEngine.state.toLong(), PlaybackEngine.position)

    init {
        session.setCallback(SessionCallback(), handler)
        session.isActive = true
        // The engine holds one listener, so a later controller replaces this one's.
        PlaybackEngine.listener = ::onChanged
    }

    fun connect() {
        // Each call makes a new controller on the session token; disconnect drops it, and
        // transportControls then reads null.
        mediaController = MediaController(context, session.sessionToken)
    }

    fun disconnect() {
        mediaController = null
    }

    fun attach(activity: Activity) {
        // The activity gets the session's own controller, which is separate from the one made by
        // connect.
        activity.mediaController = session.controller
    }

    fun detach(activity: Activity?) {
        activity?.mediaController = null
    }

    fun release() {
        PlaybackEngine.listener = null
        PlaybackEngine.stop()
        disconnect()
        session.release()
    }

    private fun onChanged() {
        // The position is sampled now, and the engine speed is given as the playback rate.
        session.setPlaybackState(PlaybackState.Builder().setState(PlaybackEngine.state, PlaybackEngine.position, PlaybackEngine.speed).build())
        // The item update is sent only when the engine has a current item, while the status is
        // sent on every change.
        playbackItem?.let { flutterApi.onItemChanged(it, ItemUpdateCallback(null)) }
        flutterApi.onStatusChanged(playbackStatus, StatusCallback(null))
    }

    /* Turns session commands into engine calls. */
    private class SessionCallback : MediaSession.Callback() {
        override fun onPlay() = PlaybackEngine.play()
        override fun onPause() = PlaybackEngine.pause()
        override fun onStop() = PlaybackEngine.stop()
        override fun onSeekTo(pos: Long) = PlaybackEngine.seekTo(pos)
        /**
         * The braces discard the Boolean that next() returns.
         */
        override fun onSkipToNext() { PlaybackEngine.next() }
        override fun onSkipToPrevious() { PlaybackEngine.previous() }
        /**
         * Missing extras or a missing key start from position 0.
         */
        override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) =
            PlaybackEngine.playFromMediaId(mediaId, extras?.getLong("playback_position") ?: 0)

        override fun onCustomAction(action: String, extras: Bundle?) {
            // With Bundle.EMPTY, missing values read as defaults: false, 0, 0f or a null surface.
            // A timer action without extras therefore posts a pause with no delay, and
            // prepareFromMediaId requires MEDIA_ID.
            val args = extras ?: Bundle.EMPTY
            when (action) {
                "nuclei.ACTION_SET_SURFACE" -> PlaybackEngine.surface = args.getParcelable("nuclei.SURFACE", Surface::class.java)
                "nuclei.ACTION_SET_AUTO_CONTINUE" -> PlaybackEngine.autoContinue = args.getBoolean("nuclei.AUTO_CONTINUE")
                "nuclei.ACTION_SET_TIMER" -> PlaybackEngine.setTimer(args.getLong("nuclei.TIMER"))
                "nuclei.ACTION_SET_SPEED" -> PlaybackEngine.speed = args.getFloat("nuclei.SPEED")
                "prepareFromMediaId" -> PlaybackEngine.playFromMediaId(args.getString("MEDIA_ID")!!, 0, false)
                else -> Log.w(TAG, "Unknown action $action")
            }
        }
    }

    companion object {
        private const val TAG = "MediaSessionController"
    }
}
