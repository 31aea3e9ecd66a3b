/*
 * A single process-wide player: callers set a queue, then play, pause, seek or step through it.
 * Each load releases the previous MediaPlayer and prepares a new one asynchronously, and
 * onPrepared applies the saved start position and play flag. Until a player is prepared, position
 * reads and seeks use startAt. Each state change goes through changed(), which stores the state
 * and calls the single listener.
 */
package playback

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.view.Surface

/*
 * Plays the current item of a queue with MediaPlayer, following repeat mode, shuffle, speed,
 * auto-continue and a sleep timer, and tells its listener of every change.
 */
object PlaybackEngine {
    var listener: (() -> Unit)? = null
    /* 0 off, 1 one, 2 all. */
    var repeatMode = 0
    var shuffle = false
    var autoContinue = false
    var speed = 1f
        set(value) {
            field = value
            // The speed reaches the player only while it is playing; otherwise start() applies the
            // stored value on the next start.
            if (state == PlaybackState.STATE_PLAYING) player?.playbackParams = PlaybackParams().setSpeed(value)
            changed()
        }
    var surface: Surface? = null
        set(value) {
            field = value
            // load also passes the current surface to each new player.
            player?.setSurface(value)
        }
    /* A PlaybackState constant. */
    var state = PlaybackState.STATE_NONE
        private set
    val currentItem get() = queue.getOrNull(index)
    /* Position in milliseconds. */
    val position get() = player?.takeIf { prepared }?.currentPosition?.toLong() ?: startAt

    private var queue = emptyList<MediaSession.QueueItem>()
    private var index = 0
    private var player: MediaPlayer? = null
    private var prepared = false
    private var playWhenReady = false
    private var startAt = 0L
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * The sleep timer only pauses, so play() resumes the same prepared player.
     */
    private val sleep = Runnable { pause() }

    /**
     * Stopping with STATE_NONE releases any player, so the next play() loads the given index from
     * position 0.
     */
    fun setQueue(items: List<MediaSession.QueueItem>, index: Int) {
        queue = items
        this.index = index
        stop(PlaybackState.STATE_NONE)
    }

    /* Plays, or only prepares, the queue item with this id from the position. */
    fun playFromMediaId(mediaId: String, position: Long, play: Boolean = true) =
        load(queue.indexOfFirst { it.description.mediaId == mediaId }, position, play)

    fun play() {
        playWhenReady = true
        // If a player exists but is still preparing, only playWhenReady is set and onPrepared
        // starts it. With no player, the current index is loaded from startAt.
        if (prepared) start() else if (player == null) load(index, startAt, true)
    }

    fun pause() {
        playWhenReady = false
        if (player == null) return
        // A player that is still preparing is not paused; clearing playWhenReady is enough to keep
        // onPrepared from starting it.
        if (prepared && player!!.isPlaying) player!!.pause()
        changed(PlaybackState.STATE_PAUSED)
    }

    fun stop(state: Int = PlaybackState.STATE_STOPPED) {
        player?.release()
        player = null
        prepared = false
        // Resetting startAt means a later play() after stop starts from the beginning.
        startAt = 0
        changed(state)
    }

    fun seekTo(position: Long) {
        // Before preparation, the seek is kept in startAt and applied in onPrepared.
        if (prepared) player?.seekTo(position.toInt()) else startAt = position
        changed()
    }

    fun next() = step(1)

    fun previous() = step(-1)

    /* Pauses after this many milliseconds; -1 cancels the timer. */
    fun setTimer(millis: Long) {
        handler.removeCallbacks(sleep)
        // setTimer(60000) pauses in one minute, and each new call replaces the pending timer.
        if (millis >= 0) handler.postDelayed(sleep, millis)
    }

    /* Moves by delta, or to a random other item when shuffling; wraps only when repeating all. */
    private fun step(delta: Int): Boolean {
        val target = when {
            // Shuffle ignores delta: in a queue of 3 at index 1 it picks 0 or 2, so previous()
            // also jumps at random.
            shuffle && queue.size > 1 -> (queue.indices - index).random()
            index + delta in queue.indices -> index + delta
            // For size 3: index 2 with delta +1 gives floorMod(3, 3) = 0, and index 0 with delta
            // -1 gives 2.
            repeatMode == 2 && queue.isNotEmpty() -> Math.floorMod(index + delta, queue.size)
            else -> return false
        }
        load(target, 0, true)
        return true
    }

    private fun load(index: Int, position: Long, play: Boolean) {
        // An index outside the queue, such as -1 when playFromMediaId finds no match, leaves
        // current playback untouched.
        val item = queue.getOrNull(index) ?: return
        this.index = index
        // stop resets startAt, so the requested position is stored only after it.
        stop(PlaybackState.STATE_BUFFERING)
        startAt = position
        playWhenReady = play
        player = MediaPlayer().apply {
            setDataSource(item.description.mediaUri.toString())
            setSurface(surface)
            setOnPreparedListener { onPrepared(it) }
            setOnCompletionListener { onCompletion() }
            prepareAsync()
        }
    }

    private fun onCompletion() {
        when {
            // Repeat one restarts the item from 0. Otherwise the queue advances only with
            // autoContinue, and reaching the end without repeat all stops playback.
            repeatMode == 1 -> load(index, 0, true)
            !autoContinue || !step(1) -> stop()
        }
    }

    private fun onPrepared(player: MediaPlayer) {
        prepared = true
        // The seek happens before start, so playback begins at the saved position.
        if (startAt > 0) player.seekTo(startAt.toInt())
        if (playWhenReady) start() else changed(PlaybackState.STATE_PAUSED)
    }

    private fun start() {
        player?.start()
        player?.playbackParams = PlaybackParams().setSpeed(speed)
        changed(PlaybackState.STATE_PLAYING)
    }

    private fun changed(state: Int = this.state) {
        this.state = state
        listener?.invoke()
    }
}
