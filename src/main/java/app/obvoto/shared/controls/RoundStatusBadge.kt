/*
 * Draws a filled circle behind caller-supplied icon content and centres the icon within a small
 * inset.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Position an icon centered inside a circular status badge. */
@Composable
fun RoundStatusBadge(background: Color, modifier: Modifier = Modifier, inset: Dp = 2.dp, icon: @Composable () -> Unit,) {
    // The background comes before the padding, so the circle covers the whole box and the inset
    // only shrinks the space left for the icon.
    Box(modifier = modifier.background(background, CircleShape).padding(inset), contentAlignment = Alignment.Center,) {
        icon()
    }
}
