package app.obvoto.shared.screens

/** A notebook or checklist row: its title, a preview line and when it was last changed. */
data class NotebookEntry(
    val id: String,
    val title: String,
    val subtitle: String,
    val timestamp: String,
)
