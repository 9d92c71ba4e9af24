/*
 * Counts the included items that are photos or videos, calling checkActive at indexes 0, 256, 512
 * and so on.
 */
package app.obvoto.shared.screens

internal fun <T> countBrowseMedia(
    items: List<T>,
    checkActive: () -> Unit,
    includes: (T) -> Boolean,
    isPhoto: (T) -> Boolean,
    isVideo: (T) -> Boolean,
): BrowseMediaCounts {
    var photos = 0
    var videos = 0
    items.forEachIndexed { index, item ->
        // Check for cancellation every 256 items.
        if (index % 256 == 0) checkActive()
        if (!includes(item)) return@forEachIndexed
        // isPhoto is checked first, so an item matching both counts only as a photo; one matching
        // neither is not counted.
        if (isPhoto(item)) {
            photos++
        } else if (isVideo(item)) {
            videos++
        }
    }
    return BrowseMediaCounts(photos = photos, videos = videos)
}

/** Photos and videos counted for a browse header. */
data class BrowseMediaCounts(val photos: Int, val videos: Int)
