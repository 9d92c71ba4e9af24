package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** A media grid tile: the thumbnail fills it, the indicator sits centred, the caption at the bottom. */
@Composable
fun MediaTileContent(
    modifier: Modifier = Modifier,
    media: @Composable () -> Unit,
    indicator: @Composable () -> Unit = {},
    caption: @Composable () -> Unit = {},
) {
    Box(modifier) {
        media()
        Box(Modifier.align(Alignment.Center)) { indicator() }
        Box(Modifier.align(Alignment.BottomStart)) { caption() }
    }
}

/** The play badge over a video tile: [icon] inside a round [scrim], inset by [inset]. */
@Composable
fun MediaPlayIndicator(
    scrim: Color,
    modifier: Modifier = Modifier,
    inset: Dp,
    icon: @Composable () -> Unit,
) {
    Box(modifier.clip(CircleShape).background(scrim), contentAlignment = Alignment.Center) {
        Box(Modifier.fillMaxSize().padding(inset), contentAlignment = Alignment.Center) { icon() }
    }
}
