/*
 * Wraps a MediaSortUtil as a function mapping each album to its sort key string.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.Album
import app.iso.gk.utils.MediaSortUtil

internal class AlbumKeyFunction(
    private val mediaSortUtil: MediaSortUtil
) : (Album) -> String {
    operator override fun invoke(album: Album): String =
        mediaSortUtil.getAlbumKey(album)
}
