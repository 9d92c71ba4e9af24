package app.obvoto.shared.screens

/** A folder the organizer rule skips; path identifies it on removal. */
data class OrganizerExcludedFolder(val path: String, val label: String)
