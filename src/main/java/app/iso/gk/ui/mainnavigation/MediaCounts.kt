/*
 * Counts images and videos in a list, optionally keeping only items whose folder the current
 * gallery profile scope allows.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.GalleryProfiles
import app.obvoto.shared.screens.BrowseMediaCounts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal fun CoroutineScope.countMedia(
    unscoped: Boolean,
    context: Context?,
    items: List<app.iso.gk.model.MediaItemObj>,
): BrowseMediaCounts {
    // Scoped counting requires a non-null context; the `!!` throws otherwise.
    val scope = if (unscoped) null else GalleryProfiles.scope(context!!)
    // Caches each folder's allow result, null path included, so `allows` runs once per distinct
    // folder.
    val allowedFolder = HashMap<String?, Boolean>()
    var images = 0
    var videos = 0
    items.forEachIndexed { index, item ->
        // Check for cancellation every 256 items.
        if (index % 256 == 0) ensureActive()
        if (scope != null && allowedFolder.getOrPut(item.folderPath) { GalleryProfiles.allows(scope, item.folderPath) }.not()) return@forEachIndexed
        // An item flagged as both image and video counts only as an image; one flagged as neither
        // is not counted.
        when {
            item.isImage -> images++
            item.isVideo -> videos++
        }
    }
    return BrowseMediaCounts(images, videos)
}

/** Photos and videos among the items a grid header counts. */
internal data class BrowseMediaCounts(val photos: Int, val videos: Int)
