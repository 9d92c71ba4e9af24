/*
 * Flattens albums into one track list in album order, keeping duplicates.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj

internal fun MusicAlbumsFragment.collectTracks(result: List<Album>): List<MediaItemObj> = result.flatMap { it.mediaItems }
