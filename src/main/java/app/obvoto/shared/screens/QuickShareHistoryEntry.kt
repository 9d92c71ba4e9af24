/*
 * Holds one history entry's display text, its files, and whether deletion is offered.
 */
package app.obvoto.shared.screens

internal data class QuickShareHistoryEntry(
    val id: String,
    val day: String,
    val time: String,
    val method: String,
    val description: String,
    val files: List<QuickShareHistoryFile>,
    val canDelete: Boolean = false,
)
