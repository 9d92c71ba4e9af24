package app.obvoto.shared.screens

/**
 * Endpoint state of the form: name, peer, destination and local path,
 * plus the destination picker choices and its callbacks.
 */
data class SyncFolderEndpointsForm(
    val name: String,
    val nameEnabled: Boolean,
    val peerName: String,
    val destination: String,
    val localPath: String,
    val selectedId: String,
    val choices: List<SyncDestinationChoice>,
    val expanded: Boolean,
    val onName: (String) -> Unit,
    val onPick: (SyncDestinationChoice) -> Unit,
    val onExpand: (() -> Unit)?,
    // Optional destination button, help text and receiving-folder state.
    val showDestinationButton: Boolean = false,
    val destinationHelp: String? = null,
    val receivingFolder: SyncReceivingFolderForm? = null,
)
