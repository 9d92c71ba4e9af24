/*
 * Reduces an album tile to comparable values so that two album states can be checked for a visible
 * difference. Cover captures the per-item fields, and same compares album counts, optional
 * list-mode fields and the cover lists.
 */
package app.iso.gk.utils

import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj

object AlbumTileContent {
    // Thumbnail diff depends on URI, modified time, media type,
    // MIME, text fallback naming, and music artwork revision together.
    data class Cover(
        val uri: String?,
        val modified: Long,
        val type: Int,
        val mime: String?,
        val name: String?,
        val artwork: String? = null
    )

    /**
     * A name is kept only for items that are neither image nor video; nameRaw is preferred over
     * name. An artwork revision is read only for audio.
     */
    fun cover(item: MediaItemObj) = Cover(
        item.uri?.toString(),
        item.dateModified,
        item.mediaType,
        item.mimeType,
        item.nameRaw?.takeIf { !item.isImage && !item.isVideo } ?: item.name.takeIf {
            !item.isImage && !item.isVideo
        },
        if (item.isAudio) MusicCoverStore.revision(item.uri?.toString()) else null
    )

    /**
     * count is clamped to 1..4, so 0 takes one item and 9 takes four. Fewer items give a shorter
     * list.
     */
    fun covers(items: List<MediaItemObj>, count: Int) =
        items.take(count.coerceIn(1, 4)).map(::cover)

    /**
     * Size and latest-added date are compared only when list is true.
     */
    fun same(old: Album, new: Album, count: Int, list: Boolean) =
        old.name == new.name &&
            old.folderPath == new.folderPath &&
            old.mediaCount == new.mediaCount &&
            old.photoCount == new.photoCount &&
            old.videoCount == new.videoCount &&
            (!list ||
                old.totalSize == new.totalSize &&
                old.latestDateAdded == new.latestDateAdded) &&
            covers(old.mediaItems, count) == covers(new.mediaItems, count)
}
