/*
 * Saves the supplied next media item list to MediaItemsCache for the model's app, without changing
 * the model.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.MediaItemsCache

internal class ReconciliationNextSave(
    private val model: LibraryViewModel,
    private val next: List<MediaItemObj>
) {
    suspend operator fun invoke() {
        MediaItemsCache.save(model.app, next)
    }
}
