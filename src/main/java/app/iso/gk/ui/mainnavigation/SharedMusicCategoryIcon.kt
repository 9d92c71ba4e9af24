/*
 * Picks a drawable by exact, case-sensitive category name and draws it with the caller's modifier
 * and tint, without a content description.
 */
package app.iso.gk.ui.mainnavigation

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

import app.iso.gk.R

@Composable
fun SharedMusicCategoryIcon(name: String, modifier: Modifier, tint: Color) {
    // Only the four listed names get their own icons; every other name gets the artist icon.
    val drawable =
        when (name) {
            "Tracks" -> R.drawable.ic_music_outline
            "Albums" -> R.drawable.ic_music_album
            "Playlist" -> R.drawable.ic_music_playlist
            "Favorites" -> R.drawable.ic_favorites
            else -> R.drawable.ic_music_artist
        }
    androidx.compose.material3.Icon(
        painter = painterResource(drawable),
        contentDescription = null,
        modifier = modifier,
        tint = tint,
    )
}
