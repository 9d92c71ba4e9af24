/*
 * Draws a floating grid of circular progress indicators over the screen, one for each item that
 * the shared dock state has not hidden. Each indicator starts in a grid slot counted from the
 * bottom-end corner and can be dragged. Its position is read from and written to the state by item
 * id, and the corner point serves as the bound for movement. A tap clears any pending hide and
 * runs the item's open action. A long press marks the item in the state so that a small hide badge
 * appears, and tapping that badge hides the item.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun FloatingProgressDock(
    items: List<FloatingProgressItem>,
    state: FloatingProgressDockState,
    defaultEnd: Dp = 0.dp,
    defaultBottom: Dp = 96.dp,
    applyWindowInsets: Boolean = true,
) {
    // Hidden items are removed before indices are assigned, so the items after a hidden one move
    // up into its grid slot; with nothing left, not even the full-screen box is composed.
    val visibleItems = items.filterNot { item -> state.isHidden(item.id) }
    if (visibleItems.isEmpty()) return
    // Slots are 56dp apart, which leaves 8dp between 48dp circles; the 32dp label height is the
    // room above each circle where the hide badge sits.
    val indicatorSize = 48.dp
    val indicatorStep = 56.dp
    val labelHeight = 32.dp
    val badgeSize = 36.dp
    // The insets are applied before the 8dp padding, so that padding is added inside the system
    // bars and cutouts; when false, only the 8dp keeps indicators off the edges.
    val safeDrawingModifier = if (applyWindowInsets) {
        Modifier.windowInsetsPadding(WindowInsets.safeDrawing)
    } else {
        Modifier
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .then(safeDrawingModifier)
            .padding(8.dp),
    ) {
        val density = LocalDensity.current
        // Top-left of the bottom-end cell in px; for a 360x640dp box this is x=312dp, y=560dp. It
        // is also the largest x and y an indicator may take, which is why it is passed as the
        // bounds, and coercion keeps it at 0 when the box is smaller than a cell.
        val primaryPosition = with(density) {
            Offset(
                x = (maxWidth - indicatorSize).coerceAtLeast(0.dp).toPx(),
                y = (maxHeight - indicatorSize - labelHeight).coerceAtLeast(0.dp).toPx(),
            )
        }
        // For a width of 360dp with no end offset, 360/56 = 6.4 truncates to 6 and is capped at 3.
        // Below 56dp the result is 0 and is raised to 1, which also keeps the % and / below from
        // dividing by zero.
        val columns = (
            ((maxWidth - defaultEnd).value / indicatorStep.value)
                .toInt()
                .coerceIn(1, 3)
        )
        visibleItems.forEachIndexed { index, item ->
            key(item.id) {
                // Slots fill right to left, then upward. With 3 columns, index 4 is column 1, row
                // 1: 56dp further left than index 0 and 96+56 = 152dp above the corner with the
                // default bottom. Clamping at 0 can stack several slots on the top or start edge
                // of a small box.
                val initialPosition = with(density) {
                    Offset(
                        x = (
                            primaryPosition.x -
                                (defaultEnd + indicatorStep * (index % columns).toFloat())
                                    .toPx()
                            ).coerceAtLeast(0f),
                        y = (
                            primaryPosition.y - (
                                defaultBottom + indicatorStep * (index / columns).toFloat()
                                ).toPx()
                            ).coerceAtLeast(0f),
                    )
                }
                // The pointerInput below is keyed only on id and state, so its gesture coroutine
                // outlives recompositions; these holders let it read the bounds and slot from
                // after a resize instead of the values captured when it started.
                val currentBounds by rememberUpdatedState(primaryPosition)
                val currentInitialPosition by rememberUpdatedState(initialPosition)
                val accentColor = MaterialTheme.colorScheme.primary
                val surfaceColor = MaterialTheme.colorScheme.surface
                val indicatorBorder = BorderStroke(1.dp, accentColor)
                // The cell is 48dp wide and 80dp tall, with the circle at the bottom (y 32 to
                // 80dp) and the 36dp badge at the top end (y 0 to 36dp), so they overlap by 4dp.
                Box(
                    modifier = Modifier
                        .offset {
                            // Runs at placement and asks the state for this id's position, giving
                            // it the same bounds as dragging and the computed slot as the initial
                            // value; the result is rounded to whole pixels.
                            val position = state.position(
                                id = item.id,
                                bounds = Size(primaryPosition.x, primaryPosition.y),
                                initial = initialPosition,
                            )
                            IntOffset(position.x.roundToInt(), position.y.roundToInt())
                        }
                        .size(
                            width = indicatorSize,
                            height = indicatorSize + labelHeight,
                        ),
                ) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .size(indicatorSize)
                            .pointerInput(item.id, state) {
                                // Starting a drag hides any shown badge. Each move consumes the
                                // change so other pointer handlers see it as used, and passes the
                                // raw pixel delta to the state.
                                detectDragGestures(
                                    onDragStart = { state.dismissingId = null },
                                    onDrag = { change, drag ->
                                        change.consume()
                                        state.move(
                                            id = item.id,
                                            delta = drag,
                                            bounds = Size(currentBounds.x, currentBounds.y),
                                            initial = currentInitialPosition,
                                        )
                                    },
                                )
                            }
                            .combinedClickable(
                                onClick = {
                                    state.dismissingId = null
                                    item.onOpen()
                                },
                                onLongClick = { state.dismissingId = item.id },
                                onClickLabel = "Show ${item.operation} progress",
                                onLongClickLabel = "Show hide button",
                                role = Role.Button,
                            )
                            .semantics {
                                // The spoken label matches the click label, and the optional
                                // description is announced as state. The icon below has no
                                // description of its own, so nothing is read twice.
                                contentDescription = "Show ${item.operation} progress"
                                item.description?.let { stateDescription = it }
                            },
                        shape = CircleShape,
                        color = surfaceColor,
                        tonalElevation = 0.dp,
                        shadowElevation = 4.dp,
                        border = indicatorBorder,
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                painter = item.icon(),
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = accentColor,
                            )
                        }
                    }
                    // dismissingId holds a single id, so at most one badge in the whole dock is
                    // shown at a time.
                    if (state.dismissingId == item.id) {
                        // Hiding goes through the state; on the next composition the item is
                        // filtered out at the top and the remaining items shift slots.
                        Surface(
                            onClick = { state.hide(item.id) },
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(badgeSize)
                                .semantics {
                                    contentDescription = "Hide ${item.operation} progress button"
                                },
                            shape = CircleShape,
                            color = surfaceColor,
                            tonalElevation = 0.dp,
                            shadowElevation = 4.dp,
                            border = indicatorBorder,
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text("×", color = accentColor)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One running operation in the dock: its label for speech, its icon, an optional state and what a tap opens. */
class FloatingProgressItem(
    val id: String,
    val operation: String,
    val icon: @Composable () -> Painter,
    val description: String? = null,
    val onOpen: () -> Unit,
)
