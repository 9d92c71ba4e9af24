package app.obvoto.shared.screens

/** A bookmark kind that can be synced; tool is its sync folder kind. */
enum class BookmarkSyncChoice(val label: String, val tool: String) {
    FAVORITES("Favorites", "favorites"),
    PINNED("Pinned", "pinned"),
}
