/*
 * Captures which folders of one peer are active or queued for sync, and waits, with a time limit,
 * for sync to stop being busy.
 */
package app.obvoto.shared.screens

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal data class SyncFolderSetupRun(
    val peer: String,
    val folderIds: List<String>,
) {
    companion object {
        fun capture(
            active: SyncRunTarget?,
            queued: Collection<SyncRunTarget>,
        ): SyncFolderSetupRun? {
            // An active target is used even when its folder is null; otherwise the first queued
            // target with a folder is used, else null.
            val target = active ?: queued.firstOrNull { it.folder != null } ?: return null
            // The target goes first so its folder leads, and distinct drops it if it is also
            // queued; for example, active p/a with queue p/b, q/c, p/a yields [a, b].
            val targets = listOf(target) + queued
            return SyncFolderSetupRun(
                peer = target.peer,
                folderIds = targets
                    .filter { it.peer == target.peer }
                    .mapNotNull { it.folder }
                    .distinct(),
            ).takeIf { it.folderIds.isNotEmpty() }
        }
    }
}

/** Polls [isBusy] every 100 ms and fails if it is still busy after 15 seconds. */
internal suspend fun awaitSyncFolderSetupIdle(isBusy: () -> Boolean) {
    // A timeout yields null, which == true turns into false, so check throws
    // IllegalStateException.
    val idle = withTimeoutOrNull(15_000L) {
        while (isBusy()) delay(100)
        true
    } == true
    check(idle) { "Sync is still stopping. Try again in a moment." }
}
