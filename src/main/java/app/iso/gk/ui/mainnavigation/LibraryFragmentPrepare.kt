package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.model.isAudio
import app.iso.gk.model.isImage
import app.iso.gk.model.isVideo
import app.iso.gk.utils.AlbumMetadataOwner
import app.iso.gk.utils.MediaSortUtil

/**
 * Filters [scopedItems] by [mediaType] (when given) and prioritizes them with the pins and
 * favorites; the album metadata snapshot is only read when [pinsFirst] or [favoritesFirst] is set.
 * The image, video and audio counts are taken over the whole [scopedItems], not the filtered list.
 */
suspend fun prepareLibraryItems(
    mediaType: Int?,
    scopedItems: List<MediaItemObj>,
    pinsFirst: Boolean,
    favoritesFirst: Boolean,
    context: Context?,
    pins: List<String>,
    favorites: Set<Long>,
): Pair<Triple<List<MediaItemObj>, Int, Int>, Int> {
    val typeFilteredItems =
        if (mediaType != null)
            scopedItems.filter { item -> item.mediaType == mediaType }
        else
            scopedItems
    val snapshot =
        if (pinsFirst || favoritesFirst)
            // context must be non-null whenever either flag is set.
            AlbumMetadataOwner.snapshot(context!!)
        else
            null
    // Result is ((prioritized, images, videos), audio); e.g. 3 images, 2 videos and 1 audio,
    // filtered to videos, gives two items and counts 3, 2, 1. Each flag gates its own inputs, but
    // pins always passes through.
    return Pair(
        Triple(
            MediaSortUtil.prioritizeMedia(
                typeFilteredItems,
                pins,
                if (favoritesFirst) favorites else emptySet(),
                if (pinsFirst) snapshot?.pins ?: emptyList() else emptyList(),
                if (favoritesFirst) snapshot?.favorites ?: emptySet() else emptySet(),
            ),
            scopedItems.count { item -> item.isImage() },
            scopedItems.count { item -> item.isVideo() },
        ),
        scopedItems.count { item -> item.isAudio() },
    )
}
