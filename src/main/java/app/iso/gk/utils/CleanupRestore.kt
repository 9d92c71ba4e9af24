/*
 * Restores one cleanup undo batch through caller callbacks, checking that every distinct member is
 * available before restoring any.
 */
@file:JvmName("CleanupRestoreBatchKt")

package app.iso.gk.utils

internal suspend fun restoreCleanupBatch(
    batch: CleanupRestoreBatch,
    available: suspend (String) -> Boolean,
    restoreMember: suspend (String) -> Boolean,
    restoreEmpty: suspend () -> Boolean,
): Boolean {
    if (batch.emptyFolder) {
        if (batch.members.isNotEmpty()) return false
        return restoreEmpty()
    }
    val members = batch.members.distinct()
    if (members.isEmpty() || !members.all { available(it) }) return false
    // all stops at the first failed restore, leaving earlier members restored.
    return members.all { restoreMember(it) }
}
