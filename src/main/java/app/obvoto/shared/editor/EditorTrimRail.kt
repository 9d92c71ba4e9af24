/*
 * Draws a filmstrip of thumbnails with shaded selection ranges and a playhead, and turns pointer
 * gestures on it into handle drags or seeks. EditorTrimRail adapts one start/end pair into
 * EditorSelectionRail, which reads its boundary list as consecutive pairs of handles. Without live
 * controls, a drag is held in local state, drawn in place of the boundary, and passed to onTrim
 * only on release, while a tap away from a handle seeks. With live controls, the gesture goes to
 * trackLiveFilmstrip, which reports each step through the controls' start, move and end callbacks.
 */
package app.obvoto.shared.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.ranges.ClosedFloatingPointRange

@Composable
fun EditorTrimRail(
    start: Float,
    end: Float,
    minimumLength: Float,
    position: Float,
    onTrim: (startHandle: Boolean, value: Float) -> Unit,
    onSeek: (Float) -> Unit,
    modifier: Modifier = Modifier,
    thumbnails: List<ImageBitmap> = emptyList(),
) {
    // Index 0 is the start handle and index 1 the end handle, so trim below maps index 0 to
    // startHandle = true.
    val boundaries = listOf(start, end)
    // The key compares the list by its values, so a new lambda is made only when start, end or
    // minimumLength change, not on every recomposition.
    val handleBounds = remember(boundaries, minimumLength) {
        { index: Int -> filmstripHandleBounds(boundaries, index, minimumLength) }
    }
    val trim = remember(onTrim) { { index: Int, value: Float -> onTrim(index == 0, value) } }
    // A seek outside the trimmed range is clamped, for example a tap at 0.9 with end 0.7 reports
    // onSeek(0.7).
    val seek = remember(start, end, onSeek) {
        { value: Float -> onSeek(value.coerceIn(start, end)) }
    }
    EditorSelectionRail(
        boundaries = boundaries,
        position = position,
        label = "Trim range",
        handleBounds = handleBounds,
        onTrim = trim,
        onSeek = seek,
        modifier = modifier,
        thumbnails = thumbnails,
    )
}

@Composable
fun EditorSelectionRail(
    boundaries: List<Float>,
    position: Float,
    label: String,
    handleBounds: (Int) -> ClosedFloatingPointRange<Float>?,
    onTrim: (index: Int, value: Float) -> Unit,
    onSeek: (Float) -> Unit,
    modifier: Modifier = Modifier,
    thumbnails: List<ImageBitmap> = emptyList(),
    liveControls: FilmstripLiveControls? = null,
    playheadColor: Color = Color.Unspecified,
    enabled: Boolean = true,
) {
    // The pointerInput coroutine is keyed only on size, live mode and enabled, so it reads these
    // updated states to get the latest values without restarting mid-gesture.
    val currentBoundaries by rememberUpdatedState(boundaries)
    val currentPosition by rememberUpdatedState(position)
    val currentHandleBounds by rememberUpdatedState(handleBounds)
    val currentTrim by rememberUpdatedState(onTrim)
    val currentSeek by rememberUpdatedState(onSeek)
    val currentLive by rememberUpdatedState(liveControls)
    // Holds the dragged handle index and its value during a drag; drawing uses it instead of the
    // boundary until the finally block clears it.
    val dragged = remember { mutableStateOf<Pair<Int, Float>?>(null) }
    val seekPlayhead = playheadColor.takeOrElse { MaterialTheme.colorScheme.inversePrimary }
    Canvas(
        modifier = modifier
            .background(if (liveControls != null) Color.Black else Color(0xFF28323F))
            .semantics(mergeDescendants = false) { contentDescription = label }
            .pointerInput(boundaries.size, liveControls != null, enabled) {
                // While disabled the gesture block returns at once, so no drag or seek is handled.
                if (!enabled) return@pointerInput
                awaitEachGesture {
                    try {
                        val down = awaitFirstDown()
                        // Rebuilt on each gesture because the size can change; the 14dp handle
                        // width matches the one used for drawing.
                        val axis = FilmstripAxis(size.width.toFloat(), 14.dp.roundToPx().toFloat())
                        // A rail no wider than one handle has no room to map positions, so the
                        // gesture is ignored.
                        if (axis.width <= axis.handleWidth) return@awaitEachGesture
                        val values = currentBoundaries
                        val activeLiveControls = currentLive
                        if (activeLiveControls != null) {
                            trackLiveFilmstrip(
                                down = down,
                                axis = axis,
                                boundaries = values,
                                position = currentPosition,
                                controls = activeLiveControls,
                                seek = currentSeek,
                            )
                            return@awaitEachGesture
                        }
                        // Null means the press landed more than 16dp from every handle centre.
                        val handle = nearestFilmstripHandle(
                            x = down.position.x,
                            centers = values.map(axis::center),
                            touchRadius = 16.dp.toPx(),
                        )
                        // Mouse input uses a 2dp slop so small precise drags start sooner than the
                        // system touch slop allows.
                        val touchSlop = if (down.type == PointerType.Mouse) 2.dp.toPx() else viewConfiguration.touchSlop
                        var selected = handle
                        var movedHorizontally = false
                        while (true) {
                            val event = awaitPointerEvent()
                            val current = event.changes.firstOrNull { it.id == down.id }
                            if (current == null || current.isConsumed) break
                            // A second pressed pointer ends the gesture; dragged is then cleared
                            // in finally, so no trim is reported.
                            if (event.changes.any { it.id != down.id && it.pressed }) break
                            // On release a drag is committed through onTrim, and a still press off
                            // any handle seeks. A press on a handle that never moved reports
                            // nothing.
                            if (!current.pressed) {
                                val moved = dragged.value
                                if (moved != null) {
                                    current.consume()
                                    currentTrim(moved.first, moved.second)
                                } else if (!movedHorizontally && handle == null) {
                                    current.consume()
                                    currentSeek(axis.fractionAt(current.position.x))
                                }
                                break
                            }
                            val offset = current.position - down.position
                            // A mostly vertical drag ends the gesture before any horizontal movement.
                            if (!movedHorizontally &&
                                abs(offset.y) > touchSlop &&
                                abs(offset.y) > abs(offset.x)
                            ) {
                                break
                            }
                            // Once movement passes the slop, every later event updates the drag,
                            // even if the pointer comes back within the slop.
                            if (abs(offset.x) > touchSlop || movedHorizontally) {
                                // Coinciding handles: dragging right picks the following one.
                                if (!movedHorizontally &&
                                    handle != null &&
                                    offset.x > 0f &&
                                    values.getOrNull(handle + 1) == values[handle]
                                ) selected = handle + 1
                                // When the press started off a handle, selected is null and a
                                // horizontal move only sets movedHorizontally, which stops the
                                // release from seeking.
                                selected?.let { index ->
                                    current.consume()
                                    // A null range means this handle cannot move, so dragged keeps
                                    // its last value.
                                    currentHandleBounds(index)?.let { bounds ->
                                        val value = axis.fractionAt(current.position.x)
                                            .coerceIn(bounds.start, bounds.endInclusive)
                                        dragged.value = index to value
                                    }
                                }
                                movedHorizontally = true
                            }
                        }
                    } finally {
                        // Runs on normal exit and on cancellation, so a drag that is cut off never
                        // leaves a stale handle drawn.
                        dragged.value = null
                    }
                }
            },
    ) {
        drawFilmstripThumbnails(thumbnails)
        val axis = FilmstripAxis(size.width, 14.dp.roundToPx().toFloat())
        val moved = dragged.value
        // Boundaries are paired in order: four values give ranges (0,1) and (2,3), and an odd last
        // boundary is not drawn.
        val selections = List(boundaries.size / 2) { range ->
            FilmstripSelection(
                a = moved.locationOf(axis, boundaries, range * 2),
                b = moved.locationOf(axis, boundaries, range * 2 + 1),
            )
        }
        // While dragging, the playhead is drawn at the dragged value so it follows the handle.
        drawFilmstripSelection(
            selections = selections,
            progress = moved?.second ?: position,
            handleWidth = axis.handleWidth,
            borderWidth = 2.dp.roundToPx().toFloat(),
            progressWidth = 2.dp.roundToPx().toFloat(),
            border = Color.White,
            shade = Color.Black.copy(alpha = if (liveControls != null) 0f else 0.5f),
            playhead = seekPlayhead,
        )
    }
}

/**
 * Each live gesture is either a seek or a drag of one handle, chosen at press time, with matching
 * start and end callbacks around it.
 */
private suspend fun AwaitPointerEventScope.trackLiveFilmstrip(
    down: PointerInputChange,
    axis: FilmstripAxis,
    boundaries: List<Float>,
    position: Float,
    controls: FilmstripLiveControls,
    seek: (Float) -> Unit,
) {
    val playheadX = axis.center(position)
    val playheadRadius = 20.dp.roundToPx()
    // The playhead is grabbed only within 20dp of it horizontally and within the top 24dp, so
    // presses elsewhere can still reach handles.
    val nearPlayhead = abs(down.position.x - playheadX) <= playheadRadius &&
        down.position.y <= 24.dp.roundToPx()
    // With more than two boundaries the hit radius grows to the handle width plus 8dp; with one
    // pair it is half the handle width.
    val hitRadius = if (boundaries.size > 2) {
        axis.handleWidth + 8.dp.roundToPx()
    } else {
        axis.handleWidth / 2
    }
    val dragging = if (nearPlayhead) {
        null
    } else {
        nearestFilmstripHandle(
            x = down.position.x,
            centers = boundaries.map(axis::center),
            touchRadius = hitRadius,
        )
    }
    // With one pair, the minimum section is a handle width plus one pixel as a share of travel:
    // handleWidth 14 and travel 200 give 15 / 200 = 0.075.
    val limits = dragging?.let { index ->
        filmstripHandleBounds(
            boundaries = boundaries,
            handle = index,
            minimumSection = (if (boundaries.size > 2) 1f else axis.handleWidth + 1f) / axis.travel,
            minimumGap = if (boundaries.size > 2) 1f / axis.travel else 0f,
        )
    }
    // The press is consumed so no other handler acts on it, and a seek begins at once at the press
    // point.
    down.consume()
    if (dragging != null) controls.onHandleStart() else controls.onSeekStart()
    if (dragging == null) seek(axis.fractionAt(down.position.x))
    try {
        while (true) {
            val event = awaitPointerEvent()
            val current = event.changes.firstOrNull { it.id == down.id }
            if (current == null || current.isConsumed) break
            if (event.changes.any { it.id != down.id && it.pressed }) break
            val value = axis.fractionAt(current.position.x)
            current.consume()
            // Seeking reports the release point too, because it runs before the release check;
            // handle moves stop at the last pressed event.
            if (dragging == null) seek(value)
            if (!current.pressed) break
            val edge = dragging
            val bounds = limits
            if (edge != null && bounds != null) {
                controls.onHandleMove(edge, value.coerceIn(bounds.start, bounds.endInclusive))
            }
        }
    } finally {
        // The end callback always pairs with the start callback chosen above, even if the gesture
        // is cancelled.
        if (dragging != null) controls.onHandleEnd() else controls.onSeekEnd()
    }
}

private fun Pair<Int, Float>?.locationOf(
    axis: FilmstripAxis,
    boundaries: List<Float>,
    index: Int,
): Float {
    // Only the boundary whose index matches the dragged entry uses the dragged value; all others
    // keep their stored value.
    val override = this?.takeIf { it.first == index }?.second ?: boundaries[index]
    return axis.left(override)
}
