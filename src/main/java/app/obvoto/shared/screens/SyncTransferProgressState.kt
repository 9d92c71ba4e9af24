/*
 * Describes a progress display; fraction defaults to null and every text field defaults to empty.
 */
package app.obvoto.shared.screens

data class SyncTransferProgressState(
    val showBar: Boolean,
    val fraction: Float? = null,
    val percent: String = "",
    val counts: String = "",
    val phase: String = "",
    val status: String = "",
    val showStatus: Boolean = true,
)
