/*
 * Describes a manual action row: label, optional detail, flags and callback.
 */
package app.obvoto.shared.screens

data class BackupManualAction(
    val label: String,
    val detail: String? = null,
    val enabled: Boolean = true,
    val chevron: Boolean = false,
    val perform: () -> Unit,
)
