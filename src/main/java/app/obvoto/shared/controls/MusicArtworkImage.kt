/*
 * Shows a painter as a Compose Image that fills whatever space the caller's modifier allows,
 * cropped to cover it and clipped to a rounded rectangle.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Song or album artwork, cropped to fill its box with rounded corners. */
@Composable
fun MusicArtworkImage(
    painter: Painter,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 12.dp,
    contentDescription: String? = null,
) {
    // fillMaxSize comes after the caller's modifier, so a size set there bounds the box. Crop
    // scales the painter to cover the box and cuts off the overflow instead of letterboxing. The
    // clip then rounds the cropped result.
    Image(
        painter = painter,
        contentDescription = contentDescription,
        modifier = modifier.fillMaxSize().clip(RoundedCornerShape(cornerRadius)),
        contentScale = ContentScale.Crop,
    )
}
