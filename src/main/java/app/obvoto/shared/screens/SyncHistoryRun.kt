/*
 * Holds a run's title and an optional detail text.
 */
package app.obvoto.shared.screens

data class SyncHistoryRun(
    val title: String,
    val detail: String? = null,
)
