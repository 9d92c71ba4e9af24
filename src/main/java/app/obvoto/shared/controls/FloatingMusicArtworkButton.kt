/*
 * Draws a round, clickable artwork button that can spin slowly while rotating is true. The Box
 * clips to a circle, fills it with the surface color, draws the outline and calls onOpen on tap.
 * Its label is a fixed phrase followed by the title. The rotation animation exists only while
 * rotating is true. The image layer reads its current angle, or 0 when there is no animation.
 */
package app.obvoto.shared.controls

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun FloatingMusicArtworkButton(
    title: String,
    artwork: Painter,
    rotating: Boolean,
    surface: Color,
    outline: Color,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Slow continuous spin while rotating; no animation otherwise.
    val rotation = if (rotating) {
        // The transition is only composed in this branch, so setting rotating to false discards it
        // and the next spin starts again from 0. A full turn takes 12 s, or 30 degrees per second.
        // At the restart, 360 jumps to 0, which is the same visual angle, so there is no visible
        // jump.
        rememberInfiniteTransition("Music shortcut").animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 12_000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "Artwork rotation",
        )
    } else {
        // With no animation the layer gets 0f, so the artwork snaps back upright.
        null
    }
    // Clipping comes before the background and clickable so the fill and the ripple both stay
    // inside the circle.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(CircleShape)
            .background(surface)
            .border(2.dp, outline, CircleShape)
            .clickable(role = Role.Button, onClick = onOpen)
            .semantics { contentDescription = "Open music player · $title" },
        contentAlignment = Alignment.TopStart,
    ) {
        MusicArtworkImage(
            painter = artwork,
            modifier = Modifier.graphicsLayer { rotationZ = rotation?.value ?: 0f },
            cornerRadius = 0.dp,
            contentDescription = null,
        )
    }
}
