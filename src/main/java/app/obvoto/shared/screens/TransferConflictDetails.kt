package app.obvoto.shared.screens

/** Size, date and optional path of a file involved in a transfer conflict. */
data class TransferConflictDetails(
    val size: String,
    val date: String,
    val path: String? = null,
)
