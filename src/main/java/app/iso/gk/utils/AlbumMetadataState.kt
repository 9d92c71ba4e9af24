/*
 * Immutable album state, checked on construction: revision non-negative, pins distinct, never
 * favorites.
 */
package app.iso.gk.utils

data class AlbumMetadataState(
    val revision: Long,
    val favorites: Set<String>,
    val pins: List<String>
) {
    init {
        require(revision >= 0)
        require(pins.size == pins.distinct().size)
        require(pins.none { it in favorites })
    }
}
