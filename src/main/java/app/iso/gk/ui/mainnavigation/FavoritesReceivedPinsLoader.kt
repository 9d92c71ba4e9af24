/*
 * Loads the pinned media items and albums imported for the currently active gallery profile,
 * returned as a pair of lists.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.notes.PinnedSyncData
import app.iso.gk.utils.GalleryProfiles

internal class FavoritesReceivedPinsLoader(private val appContext: Context) {
    suspend operator fun invoke(): Pair<List<MediaItemObj>, List<Album>> {
        return PinnedSyncData.imported(appContext, GalleryProfiles.active(appContext).id)
    }
}
