/*
 * Defines four icon lambdas for the music player, each created once as a top-level value and
 * passed into slots that take composable content. Only the tag-editing icon has a content
 * description, so it is the only one a screen reader announces.
 */
package app.iso.gk.ui.viewer

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import app.iso.gk.R

internal val musicPlayerEditTagsIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_more),
        contentDescription = "Edit ID3 tags",
    )
}

/**
 * Stretches to whatever space its slot allows, while the album and favorites icons below stay
 * fixed at 24 dp.
 */
internal val musicPlayerPlaylistAddIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_music_playlist_add),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
    )
}

internal val musicPlayerAlbumIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_music_album),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
    )
}

internal val musicPlayerFavoritesIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_favorites),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
    )
}
