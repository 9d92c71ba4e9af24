/*
 * Exposes the fragment's selectedMedia call as a suspend function value.
 */
package app.iso.gk.ui.album

import app.iso.gk.model.MediaItemObj

private class AlbumInfoSelectedMedia(private val fragment: AlbumInfoFragment) : suspend () -> List<MediaItemObj> {
    override suspend fun invoke() = fragment.selectedMedia()
}
