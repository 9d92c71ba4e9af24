package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** An album card: the cover grid fills the space above the caption; the expand control sits on the cover's top end. */
@Composable
fun AlbumTileContent(
    modifier: Modifier = Modifier,
    thumbnails: @Composable () -> Unit,
    caption: @Composable () -> Unit,
    expandControl: (@Composable () -> Unit)? = null,
) {
    Column(modifier) {
        Box(Modifier.fillMaxWidth().weight(1f)) {
            thumbnails()
            if (expandControl != null) Box(Modifier.align(Alignment.TopEnd)) { expandControl() }
        }
        caption()
    }
}
