/*
 * Immutable row value where only key is required and the rest have defaults.
 */
package app.obvoto.shared.screens

data class MusicAlbumRow(
    val key: String,
    val name: String = "",
    val count: Int = 0,
    val pinned: Boolean = false,
    val adSlot: Int? = null,
    val span: Int = 1,
)
