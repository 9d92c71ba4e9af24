package app.obvoto.shared.screens

/** A button of the document navigation rail; label is its content description. */
class DocumentNavigationAction(
    val label: String,
    val enabled: Boolean,
    val onClick: () -> Unit,
)
