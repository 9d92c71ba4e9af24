package app.obvoto.shared.screens

/** The six editable file options of a sync folder or of the sync defaults. */
data class SyncFileOptionsSelection(
    val excludeHidden: Boolean,
    val excludeSubfolders: Boolean,
    val deleteEmpty: Boolean,
    val instant: Boolean,
    val permanent: Boolean,
    val nameFilter: String,
)
