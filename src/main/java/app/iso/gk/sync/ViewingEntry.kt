package app.iso.gk.sync

/** One file or folder of a peer's shared folder view, as the "viewRoots"/"viewList" replies list it. */
data class ViewingEntry(
    val name: String,
    val directory: Boolean,
    val size: Long,
    val root: String,
)
