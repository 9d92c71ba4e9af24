/*
 * Sizes and places a scroll grip along its track, and draws the grip tab. scrollGripBounds clamps
 * its inputs to the viewport and grows the grip from minimum toward maximum along a half sine of
 * progress. ScrollGripArtwork draws a fixed-width tab and takes no bounds, so callers must place
 * it themselves.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Compute the grip size and travel position for one viewport. */
fun scrollGripBounds(viewport: Float, minimum: Float, maximum: Float, fraction: Float,) = run {
    val safeViewport = viewport.coerceAtLeast(0f)
    val minimumScaled = minimum.coerceIn(0f, safeViewport)
    val maximumScaled = maximum.coerceAtLeast(minimumScaled).coerceAtMost(safeViewport)
    val progress = scrollProgress(fraction)
    // sin(progress·π) peaks at progress 0.5, so with minimum 20 and maximum 60 the grip is 60
    // there and 20 at progress 0 or 1.
    val diameter = minimumScaled + (maximumScaled - minimumScaled) * kotlin.math.sin(progress * PI).toFloat()
    // Centres the grip on the travel point. For example, viewport 100, minimum 20, diameter 60 and
    // progress 0.5 give 10+40−30 = 20, which is then clamped into the track.
    ScrollGripBounds(
        position = (
            minimumScaled / 2f +
                progress * (safeViewport - minimumScaled) -
                diameter / 2f
            ).coerceIn(
            0f,
            (safeViewport - diameter).coerceAtLeast(0f),
        ),
        size = diameter,
    )
}

/** Render the grip with rounded start corners. */
@Composable
fun ScrollGripArtwork(
    background: Color,
    textStyle: TextStyle,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 0.dp,
) {
    // The tab hugs the end edge of the caller's bounds.
    Box(modifier = modifier, contentAlignment = Alignment.CenterEnd) {
        Box(
            modifier = Modifier
                .width(24.dp)
                .fillMaxHeight()
                .padding(vertical = 4.dp)
                .background(
                    background,
                    RoundedCornerShape(topStart = cornerRadius, bottomStart = cornerRadius),
                ),
            contentAlignment = Alignment.Center,
        ) {
            BasicText("⋮", style = textStyle, maxLines = 1)
        }
    }
}

private const val PI = 3.141592653589793

/** The grip's start along the track and its length, both in pixels. */
data class ScrollGripBounds(val position: Float, val size: Float) {
    val top get() = position
    val height get() = size
}
