package app.obvoto.shared.screens

internal data class SyncFolderSetupRun(
    val peer: String,
    val folderIds: List<String>,
) {
    companion object {
        fun capture(
            active: SyncRunTarget?,
            queued: Collection<SyncRunTarget>,
        ): SyncFolderSetupRun? {
            // An active target wins even with no folder; otherwise the first queued target with a
            // folder is used.
            val target = active ?: queued.firstOrNull { it.folder != null } ?: return null
            // Target goes first so its folder leads; distinct drops the queued duplicate.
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
