package app.obvoto.shared.screens

/** One sync method row: id is reported on selection, label and description are shown. */
data class SyncMethodChoice(val id: String, val label: String, val description: String)
