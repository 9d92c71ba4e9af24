/*
 * Holds one file entry of a sync history: endpoints with local flags, status, date and an optional
 * preview.
 */
package app.obvoto.shared.screens

data class SyncHistoryFile(
    val id: String,
    val source: String,
    val destination: String,
    val sourceLocal: Boolean,
    val destinationLocal: Boolean,
    val status: String,
    val date: String,
    val previewPath: String? = null,
)
