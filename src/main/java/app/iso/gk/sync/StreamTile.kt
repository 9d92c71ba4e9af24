package app.iso.gk.sync

// A streaming-pane tile: the root it belongs to, the selected entry below it
// (if any), and the breadcrumb path shown for it.
internal data class StreamTile(
    val root: ViewingEntry,
    val entry: ViewingEntry?,
    val path: String,
)
