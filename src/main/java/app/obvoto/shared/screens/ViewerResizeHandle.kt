/*
 * Draws a translucent pill-shaped grip and wires it for resizing split panes or a thumbnail strip
 * by pointer drag, arrow keys and accessibility actions. Both public handles build their input
 * through viewerResizeInput, which turns drags and key presses into pixel deltas along one axis,
 * then hand that modifier to ViewerResizeHandle for drawing. The divider turns each delta into a
 * new fraction with ViewerSplitGeometry.resize before reporting it, while the thumbnail handle
 * reports raw deltas.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit
import kotlin.math.roundToInt

/**
 * Stacked gives a wide 64x28 dp pill and side by side a tall 28x64 dp one; the fill always uses
 * 65% alpha, overriding any alpha in the passed color.
 */
@Composable
fun ViewerResizeHandle(
    stacked: Boolean,
    background: Color,
    foreground: Color,
    modifier: Modifier = Modifier,
    glyphSize: TextUnit = 26.sp,
) {
    Box(
        modifier = modifier
            .size(
                width = if (stacked) 64.dp else 28.dp,
                height = if (stacked) 28.dp else 64.dp,
            )
            .background(background.copy(alpha = 0.65f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The horizontal or vertical ellipsis matches the pill's long axis.
        Text(if (stacked) "⋯" else "⋮", color = foreground, fontSize = glyphSize)
    }
}

/**
 * extent is read on every delta rather than once, so the pixel length used in resize reflects the
 * layout at that moment; a tap calls onControls instead of resizing.
 */
@Composable
fun ViewerSplitDivider(
    stacked: Boolean,
    firstFraction: Float,
    extent: () -> Int,
    onResize: (Float) -> Unit,
    onControls: () -> Unit,
    background: Color,
    foreground: Color,
    description: String = "Split controls; drag to resize",
    glyphSize: TextUnit = 26.sp,
) {
    // These wrappers let the long-lived drag and key handlers read the latest fraction, extent and
    // callback; without them a drag would keep computing from values captured when the gesture
    // started.
    val currentFirstFraction by androidx.compose.runtime.rememberUpdatedState(firstFraction)
    val currentExtent by androidx.compose.runtime.rememberUpdatedState(extent)
    val currentResize by androidx.compose.runtime.rememberUpdatedState(onResize)
    val input = viewerResizeInput(Modifier, stacked) { delta ->
        currentResize(ViewerSplitGeometry.resize(currentFirstFraction, delta, currentExtent()))
    }
    ViewerResizeHandle(
        stacked = stacked,
        background = background,
        foreground = foreground,
        modifier = input
            .clickable(role = Role.Button, onClick = onControls)
            .semantics {
                contentDescription = description
                // For example, 0.425 reads as "43 percent" because 42.5 rounds up.
                stateDescription = "${(firstFraction * 100).roundToInt()} percent, ${if (stacked) "stacked" else "side by side"}"
                // Each action moves the fraction by 0.05, clamped by boundedFraction, and returns
                // true to report it handled.
                customActions = listOf(
                    CustomAccessibilityAction("Increase first pane") { currentResize(ViewerSplitGeometry.boundedFraction(currentFirstFraction + 0.05f)); true },
                    CustomAccessibilityAction("Decrease first pane") { currentResize(ViewerSplitGeometry.boundedFraction(currentFirstFraction - 0.05f)); true },
                )
            },
        glyphSize = glyphSize,
    )
}

@Composable
fun ViewerThumbnailResizeHandle(background: Color, foreground: Color, onResizeDelta: (Float) -> Unit) {
    val density = LocalDensity.current
    // With density 2 this step is 32 px, matching one arrow-key step in viewerResizeInput.
    val step = with(density) { 16.dp.toPx() }
    val input = viewerResizeInput(Modifier, false, onResizeDelta)
    // focusable is needed so arrow keys reach onKeyEvent, since this handle has no clickable to
    // make it focusable; widening sends a negative delta, the same sign as a leftward drag.
    ViewerResizeHandle(
        stacked = false,
        background = background,
        foreground = foreground,
        modifier = input
            .focusable()
            .semantics {
                contentDescription = "Drag to resize thumbnails"
                customActions = listOf(
                    CustomAccessibilityAction("Widen thumbnails") { onResizeDelta(-step); true },
                    CustomAccessibilityAction("Narrow thumbnails") { onResizeDelta(step); true },
                )
            },
        glyphSize = 28.sp,
    )
}

@Composable
private fun viewerResizeInput(
    modifier: Modifier,
    stacked: Boolean,
    onResizeDelta: (Float) -> Unit,
): Modifier {
    val currentDelta by androidx.compose.runtime.rememberUpdatedState(onResizeDelta)
    val step = with(LocalDensity.current) { 16.dp.toPx() }
    return modifier
        .pointerInput(stacked) {
            // Keying pointerInput on stacked restarts detection when the axis flips, and consuming
            // each change keeps enclosing scroll or drag handlers from also acting on it.
            detectDragGestures { change, drag ->
                change.consume()
                currentDelta(if (stacked) drag.y else drag.x)
            }
        }
        .onKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
            // Only key-down events get here; the when compares event.key against the axis-specific
            // keys, so up or left gives -step and down or right gives +step.
            val delta = when (event.key) {
                if (stacked) Key.DirectionUp else Key.DirectionLeft -> -step
                if (stacked) Key.DirectionDown else Key.DirectionRight -> step
                else -> return@onKeyEvent false
            }
            // Returning true consumes the key, while unmatched keys return false so they
            // propagate.
            currentDelta(delta)
            true
        }
}
