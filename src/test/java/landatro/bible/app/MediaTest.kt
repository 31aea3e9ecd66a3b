/*
 * Robolectric tests of the app's media controls as Flutter would use them: each test calls host
 * methods by name through Dart on the activity's engine, then checks PlaybackEngine, the music
 * stream's volume or the messages sent back on Flutter's channels. They cover queue settings,
 * transport, timers, the texture surface and how controls depend on the activity's lifecycle.
 */
package landatro.bible.app

import android.media.AudioManager
import android.media.session.PlaybackState.*
import landatro.platform.system.android.pigeon.Android
import landatro.platform.system.android.pigeon.Android.RepeatMode
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import playback.PlaybackEngine

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    /**
     * setup() creates, starts and resumes the activity, and JUnit builds a new MediaTest for each
     * test, so each test gets a fresh activity and engine.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val engine = activity.get().flutterEngine!!
    private val dart = Dart(engine)
    /**
     * Registers each url with ShadowMediaPlayer as 10 000 ms long with no preparation delay, so
     * items a and b can play under Robolectric.
     */
    private val items = listOf("a", "b").map { Android.MediaItem(it, it.uppercase(), "https://bible.landatro.com/$it.mp3") }
        .onEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.url), ShadowMediaPlayer.MediaInfo(10_000, 0)) }

    private fun queue(index: Long, repeat: RepeatMode? = null, shuffle: Boolean = false, speed: Double? = null) = Android.MediaQueue(items, index, repeat, shuffle, speed)

    /* The engine's state, item, position, repeat mode, shuffle and speed. */
    private fun engine() = PlaybackEngine.run { listOf(state, currentItem?.description?.mediaId, position, repeatMode, shuffle, speed) }

    @Test
    fun queuePlaysFromItsIndexWithItsSettings() {
        // Expects index 1 (b) at 2 000 ms, RepeatMode.ALL read back as 2 and the negative speed
        // -2.0 replaced by 1. A later queue with no settings resets repeat, shuffle and speed to
        // 0, false and 1.
        dart.host("playFromQueueAndPosition", queue(1, RepeatMode.ALL, speed = -2.0), 2_000L)
        assertEquals(listOf(STATE_PLAYING, "b", 2_000L, 2, false, 1f), engine())
        dart.host("prepareFromQueue", queue(0, RepeatMode.ONE, true, 2.0))
        assertEquals(listOf(STATE_PAUSED, "a", 0L, 1, true, 2f), engine())
        dart.host("playFromQueue", queue(0))
        assertEquals(listOf(STATE_PLAYING, "a", 0L, 0, false, 1f), engine())
    }

    @Test
    fun transportFollowsRepeatAndShuffle() {
        dart.host("playFromQueue", queue(1))
        // With no repeat mode, skipping past the last item leaves b current; with RepeatMode.ALL
        // below, it wraps to a.
        dart.host("skipToNext")
        dart.host("pause")
        assertEquals(listOf(STATE_PAUSED, "b"), engine().take(2))
        dart.host("play")
        dart.host("seekTo", 5_000L)
        assertEquals(listOf(STATE_PLAYING, "b", 5_000L), engine().take(3))
        dart.host("stop")
        assertEquals(STATE_STOPPED, PlaybackEngine.state)
        dart.host("playFromQueue", queue(1, RepeatMode.ALL))
        dart.host("skipToNext")
        assertEquals("a", engine()[1])
        dart.host("playFromQueue", queue(0, shuffle = true))
        dart.host("skipToPrevious")
        assertEquals("b", engine()[1])
        dart.host("playFromIdAndPosition", "a", 1_000L)
        assertEquals(listOf(STATE_PLAYING, "a", 1_000L), engine().take(3))
    }

    @Test
    fun settingsReachThePlayer() {
        dart.host("playFromQueue", queue(0))
        dart.host("setSpeed", 1.5)
        dart.host("setVolume", 3L)
        assertEquals(3, activity.get().getSystemService(AudioManager::class.java)!!.getStreamVolume(AudioManager.STREAM_MUSIC))
        dart.host("setAutoContinue", true)
        // Item a lasts 10 000 ms, so with auto-continue on the test expects b next; the cleared
        // timer must leave b playing 600 ms in.
        Dart.later(10_000)
        dart.host("setTimer", 500L)
        dart.host("setTimer", null)
        Dart.later(600)
        assertEquals(listOf(STATE_PLAYING, "b", 600L, 0, false, 1.5f), engine())
        // A 500 ms timer that is left set pauses playback before the 600 ms pass.
        dart.host("setTimer", 500L)
        Dart.later(600)
        assertEquals(STATE_PAUSED, PlaybackEngine.state)
        // A call that succeeds with no result replies [null].
        assertEquals(listOf(null), dart.host("setAutoContinue", null))
    }

    @Test
    fun stateAndSurfaceReachFlutter() {
        val sent = mutableListOf<Any?>()
        for (name in listOf("onItemChanged", "onStatusChanged")) {
            // Keeps only the first argument of each message sent on these two Flutter API
            // channels.
            engine.dartExecutor.setMessageHandler("dev.flutter.pigeon.PlatformMediaFlutterApi.$name") { message, _ -> sent += (message as List<*>)[0] }
        }
        val item = Android.PlaybackItem("b", "B")
        val status = Android.PlaybackStatus(STATE_PAUSED.toLong(), 0)
        dart.host("playFromQueue", queue(1))
        dart.host("pause")
        assertEquals(listOf(item, status), sent.takeLast(2))
        sent.clear()
        dart.host("refreshState")
        Dart.waitFor { sent == listOf(item, status) }
        assertEquals(listOf(listOf(item), listOf(status)), listOf(dart.host("fetchMediaItem"), dart.host("fetchPlaybackState")))

        // The first texture the renderer hands out has id 0.
        assertEquals(listOf(0L), dart.host("createSurface"))
        assertEquals(true, PlaybackEngine.surface?.isValid)
        dart.host("releaseSurface")
        // Releasing twice is allowed: the second call still replies [null].
        assertEquals(listOf(null, null), listOf(PlaybackEngine.surface, (dart.host("releaseSurface") as List<*>)[0]))
    }

    @Test
    fun controlsExistWhileTheActivityIsStarted() {
        dart.host("playFromQueue", queue(0))
        activity.pause().stop()
        // While the activity is stopped, pause is ignored and createSurface fails with error code
        // IllegalStateException, the first element of an error reply.
        dart.host("pause")
        assertEquals(STATE_PLAYING, PlaybackEngine.state)
        assertEquals("IllegalStateException", (dart.host("createSurface") as List<*>)[0])
        activity.start()
        dart.host("pause")
        assertEquals(STATE_PAUSED, PlaybackEngine.state)
        activity.stop().destroy()
        // Once the activity is destroyed, play gets no reply at all.
        assertSame(Dart.NO_REPLY, dart.host("play"))
    }
}
