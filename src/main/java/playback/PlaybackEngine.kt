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
    /* Hears every change of queue, item, state or settings. */
    fun interface Listener {
        fun onChanged()
    }

    var listener: Listener? = null
    /* 0 off, 1 one, 2 all. */
    var repeatMode = 0
    var shuffle = false
    var autoContinue = false
    var speed = 1f
        set(value) {
            field = value
            if (state == PlaybackState.STATE_PLAYING) player?.playbackParams = PlaybackParams().setSpeed(value)
            changed()
        }
    var surface: Surface? = null
        set(value) {
            field = value
            player?.setSurface(value)
        }
    /* A PlaybackState constant. */
    var state = PlaybackState.STATE_NONE
        private set
    val currentItem: MediaSession.QueueItem?
        get() = queue.getOrNull(index)
    /* Position in milliseconds. */
    val position: Long
        get() = player?.takeIf { prepared }?.currentPosition?.toLong() ?: startAt

    private var queue: List<MediaSession.QueueItem> = emptyList()
    private var index = 0
    private var player: MediaPlayer? = null
    private var prepared = false
    private var playWhenReady = false
    private var startAt = 0L
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val sleep = Runnable { pause() }

    fun setQueue(items: List<MediaSession.QueueItem>, index: Int) {
        release()
        queue = items
        this.index = index
        startAt = 0
        state = PlaybackState.STATE_NONE
        changed()
    }

    /* Plays the queue item with this id from the position. */
    fun playFromMediaId(mediaId: String, position: Long) =
        load(queue.indexOfFirst { it.description.mediaId == mediaId }, position, true)

    fun prepareFromMediaId(mediaId: String) =
        load(queue.indexOfFirst { it.description.mediaId == mediaId }, 0, false)

    fun play() {
        playWhenReady = true
        when {
            prepared -> start()
            player == null -> load(index, startAt, true)
        }
    }

    fun pause() {
        playWhenReady = false
        val player = player ?: return
        if (prepared && player.isPlaying) player.pause()
        state = PlaybackState.STATE_PAUSED
        changed()
    }

    fun stop() {
        release()
        startAt = 0
        state = PlaybackState.STATE_STOPPED
        changed()
    }

    fun seekTo(position: Long) {
        if (prepared) player?.seekTo(position.toInt()) else startAt = position
        changed()
    }

    fun next() = step(1)

    fun previous() = step(-1)

    /* Pauses after this many milliseconds; -1 cancels the timer. */
    fun setTimer(millis: Long) {
        handler.removeCallbacks(sleep)
        if (millis >= 0) handler.postDelayed(sleep, millis)
    }

    /* Moves by delta, or to a random other item when shuffling; wraps only when repeating all. */
    private fun step(delta: Int): Boolean {
        val target = when {
            shuffle && queue.size > 1 -> (queue.indices - index).random()
            index + delta in queue.indices -> index + delta
            repeatMode == 2 && queue.isNotEmpty() -> Math.floorMod(index + delta, queue.size)
            else -> return false
        }
        load(target, 0, true)
        return true
    }

    private fun load(index: Int, position: Long, play: Boolean) {
        val item = queue.getOrNull(index) ?: return
        release()
        this.index = index
        startAt = position
        playWhenReady = play
        state = PlaybackState.STATE_BUFFERING
        player = MediaPlayer().apply {
            setDataSource(item.description.mediaUri.toString())
            setSurface(surface)
            setOnPreparedListener { onPrepared(it) }
            setOnCompletionListener { onCompletion() }
            prepareAsync()
        }
        changed()
    }

    private fun onPrepared(player: MediaPlayer) {
        prepared = true
        if (startAt > 0) player.seekTo(startAt.toInt())
        if (playWhenReady) {
            start()
        } else {
            state = PlaybackState.STATE_PAUSED
            changed()
        }
    }

    private fun onCompletion() {
        when {
            repeatMode == 1 -> load(index, 0, true)
            autoContinue && step(1) -> Unit
            else -> {
                release()
                state = PlaybackState.STATE_STOPPED
                changed()
            }
        }
    }

    private fun start() {
        player?.start()
        player?.playbackParams = PlaybackParams().setSpeed(speed)
        state = PlaybackState.STATE_PLAYING
        changed()
    }

    private fun release() {
        player?.release()
        player = null
        prepared = false
    }

    private fun changed() {
        listener?.onChanged()
    }
}
