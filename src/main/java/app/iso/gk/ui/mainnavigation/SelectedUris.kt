/*
 * Gathers media items from the selected albums, keeping the first item for each URI.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.MediaItemObj

/**
 * The sequence is lazy, so flattening stops once 101 distinct items are found.
 */
internal fun MusicAlbumsFragment.selectedUris(): List<MediaItemObj> = selectedAlbums()
    .asSequence()
    .flatMap { it.mediaItems.asSequence() }
    .distinctBy { it.uri }
    .take(101)
    .toList()
