/*
 * Wraps a MediaSortUtil as a function that returns an album's priority rank, which may be null.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.Album
import app.iso.gk.utils.MediaSortUtil

internal class AlbumPriorityRank(
    private val mediaSortUtil: MediaSortUtil
) : (Album) -> Int? {
    operator override fun invoke(album: Album): Int? =
        mediaSortUtil.priorityAlbumRank(album)
}
