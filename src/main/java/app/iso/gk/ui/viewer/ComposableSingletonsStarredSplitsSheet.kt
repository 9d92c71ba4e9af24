/*
 * Adapts a starred split entry to StarredSplitsSheet.SplitThumbnail by choosing which of its two
 * halves to render. Also supplies a 24 dp recycle-bin icon that is drawn through
 * galleryActionPainter rather than painterResource.
 */
package app.iso.gk.ui.viewer

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.iso.gk.R
import app.iso.gk.ui.galleryActionPainter
import app.obvoto.shared.screens.StarredSplitSide

internal val starredSplitThumbnail: @Composable (SplitViewBookmarks.Entry, StarredSplitSide, Modifier) -> Unit = { entry, side, modifier ->
    StarredSplitsSheet.SplitThumbnail(
        if (side == StarredSplitSide.Left) {
            entry.left
        } else {
            entry.right
        },
        modifier,
    )
}

internal val starredSplitsRecycleBinIcon: @Composable () -> Unit = {
    Icon(
        painter = galleryActionPainter(R.drawable.ic_recycle_bin),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
    )
}
