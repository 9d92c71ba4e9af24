/*
 * Holds four icon lambdas for the album sheet, each built once as a top-level value so every
 * caller passes the same instance. None sets a content description, so accessibility services skip
 * them all.
 */
package app.iso.gk.ui.viewer

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

import app.iso.gk.R

internal val musicAlbumSheetCloseIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_close),
        contentDescription = null,
    )
}

internal val musicAlbumSheetSearchIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_search),
        contentDescription = null,
    )
}

internal val musicAlbumSheetSearchCloseIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_close),
        contentDescription = null,
    )
}

/**
 * Unlike the others, this icon stretches to fill its slot and is always white, whatever content
 * color surrounds it.
 */
internal val musicAlbumSheetPlayIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_play),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        tint = Color.White,
    )
}
