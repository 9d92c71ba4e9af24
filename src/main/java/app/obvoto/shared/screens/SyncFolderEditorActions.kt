package app.obvoto.shared.screens

/**
 * Footer-button callbacks and state: the handlers plus whether run, save
 * and remove are enabled and whether a save is in progress.
 */
data class SyncFolderEditorActions(
    val onClose: () -> Unit,
    val onSave: () -> Unit,
    val onOptions: () -> Unit,
    val onRun: (() -> Unit)?,
    val onRemove: (() -> Unit)?,
    val runEnabled: Boolean,
    val saveEnabled: Boolean = true,
    val saving: Boolean = false,
    val removeEnabled: Boolean = true,
)
