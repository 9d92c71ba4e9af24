/*
 * Returns the selected ids' images that sit directly in the root folder. Duplicate ids are dropped
 * and ids with no match are skipped.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj

internal class AlbumCoverChosen(
    private val selectedIds: List<Long>,
    private val model: LibraryViewModel,
    private val root: String
) {
    suspend operator fun invoke(): List<MediaItemObj> {
        // Repeated ids collapse here, so each item appears once, at its first selected position.
        val ids = selectedIds.distinct()
        val byId = (model.allMediaItems ?: emptyList())
            .asSequence()
            .filter { it.folderPath == root && it.isImage && it.id in ids }
            .associateBy { it.id }
        // Keep the order of the selected ids.
        return ids.mapNotNull { byId[it] }
    }
}
