/*
 * Outcome of a folder rename, with refresh warning count, changed media and pending metadata
 * recovery.
 */
package app.iso.gk.utils

import app.iso.gk.model.MediaItemObj

data class FolderRenameResult(
    val renamed: Boolean,
    val message: String,
    val refreshWarnings: Int = 0,
    val changedMedia: List<MediaItemObj> = emptyList(),
    val metadataRecoveryPending: Boolean = false
)
