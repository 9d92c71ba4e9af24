/*
 * Loads a snapshot of album metadata state through AlbumMetadataOwner, using the application
 * context.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.utils.AlbumMetadataOwner
import app.iso.gk.utils.AlbumMetadataState

internal class FavoritesAlbumStateLoader(private val appContext: Context) {
    suspend operator fun invoke(): AlbumMetadataState = AlbumMetadataOwner.snapshot(appContext)
}
