package app.iso.gk.utils

/**
 * One undo entry in the cleanup log.
 *
 * [emptyFolder] marks a batch that restores an empty folder; such a batch has no [members].
 * Otherwise every member must be available before any of them is restored (see [restoreCleanupBatch]).
 */
internal data class CleanupRestoreBatch(
    val emptyFolder: Boolean,
    val members: List<String>,
)
