/*
 * Hands the deleted items to the view model to close the known deletion batch.
 */
package app.iso.gk.ui.album

import app.iso.gk.model.MediaItemObj

private suspend fun AlbumInfoFragment.endDeletionBatch(deleted: List<MediaItemObj>) {
    viewModel.endKnownDeletionBatch(deleted)
}
