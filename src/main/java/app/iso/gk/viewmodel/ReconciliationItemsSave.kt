/*
 * Writes the given media item list to MediaItemsCache for the model's app, with no filtering of
 * its own.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.MediaItemsCache

internal class ReconciliationItemsSave(
    private val model: LibraryViewModel,
    private val items: List<MediaItemObj>
) {
    suspend operator fun invoke() {
        MediaItemsCache.save(model.app, items)
    }
}
