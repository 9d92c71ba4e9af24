package app.obvoto.shared.screens

/** An assisted-setup prompt: matched by id, shown by title, copied as instructions. */
data class SyncSetupPrompt(
    val id: String,
    val title: String,
    val instructions: String,
)
