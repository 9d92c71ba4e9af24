/*
 * Chooses a sync button's label and enabled state from the active and pending runs.
 */
package app.obvoto.shared.screens

internal fun syncRunCommand(
    target: SyncRunTarget,
    name: String,
    eligible: Boolean,
    active: SyncRunTarget?,
    pending: Collection<SyncRunTarget> = emptyList(),
    busy: Boolean = active != null,
    onClick: () -> Unit,
): SyncPairCommand {
    val running = active != null && target.includes(active)
    val queued = pending.any(target::includes)
    val label = when {
        running -> "Stop Sync"
        queued && active != null -> "Queued"
        queued -> "Connecting…"
        else -> "Run Sync"
    }
    // Running stays enabled so it can be stopped; otherwise it needs eligible, not queued and not
    // busy, with busy defaulting to any active run.
    return SyncPairCommand(
        label = label,
        enabled = running || (eligible && !queued && !busy),
        description = "$label for $name",
        onClick = onClick,
    )
}
