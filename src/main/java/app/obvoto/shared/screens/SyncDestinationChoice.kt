package app.obvoto.shared.screens

/** A folder on the paired device that can receive the sync. */
data class SyncDestinationChoice(val id: String, val label: String)
