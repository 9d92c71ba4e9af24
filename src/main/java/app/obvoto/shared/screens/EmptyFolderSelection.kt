package app.obvoto.shared.screens

/** A folder chosen for the empty-folder scan; id is what removal reports. */
data class EmptyFolderSelection(val id: String, val label: String)
