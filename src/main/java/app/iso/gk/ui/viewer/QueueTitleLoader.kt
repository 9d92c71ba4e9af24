/*
 * Indexes the queue by URI string on the default dispatcher, then for each batch resolves titles
 * on IO and writes them into the activity's state, with cancellation checked before each item.
 */
package app.iso.gk.ui.viewer

import android.net.Uri
import androidx.media3.common.MediaItem
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.MusicTags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Reads embedded tags for the queue candidates in IO batches of eight and
 * refreshes the known titles, the current song title and the queue label
 * after each batch.
 */
internal suspend fun MusicPlayerActivity.loadQueueTitlesInBatches(
    candidates: List<MediaItem>,
    queue: List<MediaItemObj>,
) {
    val indexedQueue = withContext(Dispatchers.Default) {
        // Capacity is at least 16, and a repeated URI keeps the later track.
        buildMap(queue.size.coerceAtLeast(16)) {
            for (track in queue) put(track.uri.toString(), track)
        }
    }
    for (group in candidates.chunked(8)) {
        val resolved = withContext(Dispatchers.IO) {
            group.map { item ->
                ensureActive()
                val uri = item.localConfiguration?.uri ?: Uri.parse(item.mediaId)
                // Only content and file URIs are read, and other schemes or a failed read store an
                // empty title.
                val title = if (uri.scheme in setOf("content", "file")) runCatching {
                    val obj = indexedQueue[uri.toString()]
                    // Tracks found in the queue use the cached tag read, while others are read
                    // directly from the URI.
                    val tags = if (obj == null)
                        MusicTags.read(applicationContext, uri)
                    else MusicTags.cached(applicationContext, obj)
                    tags["title"]
                }.getOrNull() else null
                item.mediaId to title.orEmpty()
            }
        }
        for ((mediaId, title) in resolved) {
            knownTitles.put(mediaId, title)
        }
        // Recomputed after each batch because the current item's title may just have been stored.
        controller?.let { player ->
            player.currentMediaItem?.let { current ->
                songTitle = trackTitle(current, player.mediaMetadata)
            }
        }
        updateQueueLabel(); queueSongs.changed()
    }
}
