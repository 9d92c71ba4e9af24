/*
 * Hands the changed media to the library to close its deletion batch.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj

internal suspend fun executeDeletionBatchEnd(
    library: LibraryViewModel, changedMedia: List<MediaItemObj>
) {
    library.endKnownDeletionBatch(changedMedia)
}
