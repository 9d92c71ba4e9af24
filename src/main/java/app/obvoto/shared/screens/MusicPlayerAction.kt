/*
 * Fixed player actions, each paired with its display label.
 */
package app.obvoto.shared.screens

enum class MusicPlayerAction(val label: String) { FAVORITE("Favorite"), PLAYLIST("Add to playlist"), UP_NEXT("Up next"), ALBUMS("Albums"), SHARE("Share") }
