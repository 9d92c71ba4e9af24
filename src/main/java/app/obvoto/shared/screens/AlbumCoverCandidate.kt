package app.obvoto.shared.screens

/** A media item that can become an album cover; label is its file name. */
data class AlbumCoverCandidate(val id: String, val label: String)
