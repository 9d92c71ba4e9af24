/*
 * Wraps the fragment's suspend selectedMedia call as a callable loader object.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.MediaItemObj

private class FavoritesSelectedMediaLoader(private val fragment: FavoritesFragment) {
    suspend fun invoke(): List<MediaItemObj> = fragment.selectedMedia()
}
