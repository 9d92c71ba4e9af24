package app.obvoto.shared.screens

/** A switch of the conflict dialog; its state is held by the caller. */
class TransferConflictOption(
    val label: String,
    val checked: Boolean,
    val onChange: (Boolean) -> Unit,
)
