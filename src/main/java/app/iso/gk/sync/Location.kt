package app.iso.gk.sync

/** One level of the remote browser: its heading, the shared root, the path under it and the page cursor after which it lists. */
data class Location(val title: String, val root: String = "", val path: String = "", val after: String = "")
