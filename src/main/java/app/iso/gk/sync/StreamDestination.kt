package app.iso.gk.sync

/** Where a streamed file is saved: a local folder root and the path under it. */
data class StreamDestination(val localRoot: String, val relative: String)
