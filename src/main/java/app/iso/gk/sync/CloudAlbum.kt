package app.iso.gk.sync

// A top-level shared folder of a peer device together with its full listing.
data class CloudAlbum(
    val peer: String,
    val device: String,
    val root: ViewingEntry,
    val files: List<ViewingEntry>,
) {
    /**
     * Includes the peer, so equal root names on different peers stay distinct.
     */
    val key: String = "jg-cloud/$peer/${root.root}"
    val visual: List<ViewingEntry> = files.filter { !it.directory && RemoteFolderView.visual(it.name) }
}
