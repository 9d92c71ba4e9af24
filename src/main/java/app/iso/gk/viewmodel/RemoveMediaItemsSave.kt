/*
 * Saves the updated media item list to MediaItemsCache for the model's app; this class removes no
 * items itself.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.MediaItemsCache

internal class RemoveMediaItemsSave(
    private val model: LibraryViewModel,
    private val updatedMediaItems: List<MediaItemObj>
) {
    suspend operator fun invoke() {
        MediaItemsCache.save(model.app, updatedMediaItems)
    }
}
