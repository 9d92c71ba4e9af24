package app.obvoto.shared.screens

/** A Favorites collection with the number of items in it. */
data class FavoriteCollectionEntry(val id: String, val name: String, val count: Int)
