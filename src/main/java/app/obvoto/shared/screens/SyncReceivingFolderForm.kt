/*
 * Carries pick and suggestion callbacks with nullable previous and suggested paths.
 */
package app.obvoto.shared.screens

data class SyncReceivingFolderForm(
    val onPick: () -> Unit,
    val previousPath: String?,
    val suggestedPath: String?,
    val onUseSuggestion: () -> Unit,
)
