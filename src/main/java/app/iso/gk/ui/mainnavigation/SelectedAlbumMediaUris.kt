/*
 * Gathers media items from the selected albums, removes duplicates by URI and caps the result at
 * 101 items.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.MediaItemObj

internal fun AlbumsFragment.selectedAlbumMediaUris(): List<MediaItemObj> {
    val selectedAlbums = selectedAlbums()

    val completed = selectedAlbums.mapNotNull(viewModel::completeAlbumForRename)
    // If any album's data is still incomplete, require throws IllegalArgumentException with the
    // loading message.
    require(completed.size == selectedAlbums.size) {
        "Wait for Library to finish loading"
    }

    // The lazy sequence stops after 101 distinct URIs. For example, an item shared by two albums
    // is counted once.
    return completed
        .asSequence()
        .flatMap { it.mediaItems.asSequence() }
        .distinctBy(MediaItemObj::uri)
        .take(101)
        .toList()
}
