package app.iso.gk.utils

/**
 * How pinned items are ordered among themselves: PIN_SEQUENCE keeps the order they were pinned in.
 */
enum class PinnedBrowseOrder { PIN_SEQUENCE }

/**
 * A pinned item with its place in the pin sequence and whether it is also a favorite.
 */
data class RankedPin<T>(val rank: Int, val favorite: Boolean, val item: T)
