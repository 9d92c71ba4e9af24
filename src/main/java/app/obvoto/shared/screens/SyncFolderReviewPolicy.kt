/*
 * Holds the settings of a sync folder for review and renders them as readable text, one line per
 * setting.
 */
package app.obvoto.shared.screens

import app.iso.gk.sync.SyncPlan

internal data class SyncFolderReviewPolicy(
    val mode: String,
    val source: String = "",
    val excludeHidden: Boolean = false,
    val excludeSubfolders: Boolean = false,
    val deleteEmpty: Boolean = false,
    val instant: Boolean = false,
    val permanent: Boolean = false,
    val nameFilter: String = "",
) {
    /**
     * Each line maps one field; mode is matched to a SyncPlan.Mode entry by exact name, so an
     * unmatched value shows Unknown, and a blank source or name filter shows Unchanged or All.
     */
    fun summary(): String = listOf(
        "Sync method: ${SyncPlan.Mode.entries.firstOrNull { it.name == mode }?.label ?: "Unknown"}",
        "Source: ${source.ifBlank { "Unchanged" }}",
        "Hidden files: ${if (excludeHidden) "Excluded" else "Included"}",
        "Subfolders: ${if (excludeSubfolders) "Excluded" else "Included"}",
        "Delete empty subfolders: ${if (deleteEmpty) "On" else "Off"}",
        "Instant upload: ${if (instant) "On" else "Off"}",
        "Removals: ${if (permanent) "PERMANENT — cannot be undone" else "Recycle Bin"}",
        "File names: ${nameFilter.ifBlank { "All" }}",
    ).joinToString("\n")
}
