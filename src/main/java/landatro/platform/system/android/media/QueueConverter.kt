package landatro.platform.system.android.media

import android.media.MediaDescription
import android.media.session.MediaSession
import android.net.Uri
import landatro.platform.system.android.pigeon.Android

/*
 * Converts a Flutter media queue into media session queue items whose descriptions hold each
 * item's id, title and url as media URI.
 */
object QueueConverter {
    class ConvertedQueue(@JvmField val items: List<MediaSession.QueueItem>, @JvmField val index: Int)

    /**
     * Each item's queue id is its list position, so the third item gets 2. An absent index becomes
     * 0, and any other value passes through unchanged.
     */
    @JvmStatic
    fun convert(queue: Android.MediaQueue) = ConvertedQueue(
        queue.items.mapIndexed { i, item ->
            MediaSession.QueueItem(MediaDescription.Builder()
                .setMediaId(item.id)
                .setTitle(item.title)
                .setMediaUri(Uri.parse(item.url))
                .build(), i.toLong())
        },
        queue.index?.toInt() ?: 0,
    )
}
