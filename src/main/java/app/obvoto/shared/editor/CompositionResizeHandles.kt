/*
 * Turns the current layout of an AdjustablePipGrid into draggable resize strips and renders each
 * strip as an input handle. resizeTargets maps output-pixel geometry into viewport pixels through
 * viewport.scale and attaches a callback to each strip. In overlay mode the callbacks change the
 * selected item's fraction and pan; otherwise they change canvasHeightScale, column weights, row
 * weights or per-row split weights through adjustWeights. CompositionResizeHandle feeds that
 * callback with drag or arrow-key deltas in viewport pixels, then calls onFinish once each gesture
 * ends.
 */
package app.obvoto.shared.editor

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt

internal fun AdjustablePipGrid.resizeTargets(
    viewport: CompositionPreviewViewport,
    selectedId: Long?,
    thickness: Int,
): List<CompositionResizeTarget> = buildList {
    val (outputWidth, outputHeight) = outputSize()
    val scale = viewport.scale
    // Adds a touch strip centred on (x, y) in output pixels, clamped to the viewport.
    fun addTarget(
        x: Int,
        y: Int,
        vertical: Boolean,
        label: String,
        size: Int,
        onResize: (Float) -> Unit,
    ) {
        // A vertical target is dragged along y, so it is a horizontal strip: as wide as the scaled
        // edge and `thickness` tall. For example, size 1080 at scale 0.5 gives width 540.
        val targetWidth = if (vertical) (size * scale).roundToInt().coerceAtLeast(1) else thickness
        val targetHeight = if (vertical) thickness else (size * scale).roundToInt().coerceAtLeast(1)
        // When the strip is wider than the viewport, the upper bound drops to 0 and the strip pins
        // to the left edge.
        val left = ((x * scale).roundToInt() - targetWidth / 2).coerceIn(0, (viewport.width - targetWidth).coerceAtLeast(0))
        val top = ((y * scale).roundToInt() - targetHeight / 2).coerceIn(0, (viewport.height - targetHeight).coerceAtLeast(0))
        add(
            CompositionResizeTarget(
                label,
                PipRect(left, top, targetWidth, targetHeight),
                vertical,
                onResize,
            ),
        )
    }

    fun changeHeight(heightDelta: Float) {
        // Output height per unit of canvasHeightScale. The delta goes from viewport pixels to
        // output pixels, then to scale units: height 1920 at scale 1.5 gives 1280, and a 40px drag
        // at scale 0.25 adds 0.125.
        val heightScale = outputSize().second.toFloat() / canvasHeightScale
        canvasHeightScale = (canvasHeightScale + heightDelta / (scale * heightScale)).coerceIn(0.5f, 3f)
    }

    if (overlayMode) {
        val selected = items.firstOrNull { it.id == selectedId } ?: return@buildList
        val bounds = slots(outputWidth, outputHeight)[selected.id] ?: return@buildList
        // Scales the overlay by the drag distance and shifts its pan so the opposite edge stays put.
        fun Float.resizeFrom(horizontal: Boolean, fromStart: Boolean) {
            // Re-reads the slot at call time, because earlier drags may already have changed
            // fraction and pan.
            val current = slots(outputWidth, outputHeight)[selected.id] ?: return
            val oldFraction = selected.fraction
            // At the left or top edge, growing means moving in the negative direction, so the sign
            // is flipped.
            val signed = if (fromStart) -this else this
            // The size grows by the drag over the edge's viewport length. A 400px edge at scale
            // 0.5 is 200px, so a 50px drag multiplies fraction by 1.25. The floor of 1 avoids
            // dividing by zero.
            selected.fraction = ((signed / ((if (horizontal) current.width else current.height) * scale).coerceAtLeast(1f) + 1f) * oldFraction)
                .coerceIn(0.25f, 8f)
            // Uses the clamped fraction, so pan moves only by the growth actually applied. For
            // example, width 400, factor 0.25 and outputWidth 1600 add 0.03125 to panX.
            val factor = (selected.fraction / oldFraction - 1f) * (if (fromStart) -1 else 1)
            if (horizontal) {
                selected.panX = (selected.panX + current.width * factor / (outputWidth * 2)).coerceIn(-1f, 1f)
                return
            }
            selected.panY = (selected.panY + current.height * factor / (outputHeight * 2)).coerceIn(-1f, 1f)
        }
        addTarget(bounds.x, bounds.y + bounds.height / 2, false, "Resize overlay left", bounds.height) { it.resizeFrom(true, true) }
        addTarget(bounds.x + bounds.width, bounds.y + bounds.height / 2, false, "Resize overlay right", bounds.height) { it.resizeFrom(true, false) }
        addTarget(bounds.x + bounds.width / 2, bounds.y, true, "Resize overlay top", bounds.width) { it.resizeFrom(false, true) }
        addTarget(bounds.x + bounds.width / 2, bounds.y + bounds.height, true, "Resize overlay bottom", bounds.width) { it.resizeFrom(false, false) }
        return@buildList
    }

    // Dragging the top strip upward gives a negative delta, so it is negated to grow the canvas.
    addTarget(outputWidth / 2, 0, true, "Resize canvas from top", outputWidth) { changeHeight(-it) }
    addTarget(outputWidth / 2, outputHeight, true, "Resize canvas from bottom", outputWidth, ::changeHeight)

    val cells = cells(outputWidth, outputHeight)
    // Keys -1, 0 and -2 stand for the left column cell, the centre rows and the right column cell.
    // Absent ones are dropped, and zipWithNext pairs neighbours. With all three present, this
    // gives (-1,0) and (0,-2); without a centre, it gives (-1,-2).
    listOf(-1, 0, -2).filter { if (it == 0) rows.isNotEmpty() else cells.containsKey(it) }.zipWithNext().forEach { (left, right) ->
        val bounds = if (left == 0) cells.getValue(if (tallCenters) rows.keys.last() else rows.keys.first()) else cells.getValue(left)
        // Maps -1, 0 and -2 to column indices 0, 1 and 2.
        val leftColumn = if (left == -1) 0 else 1
        val rightColumn = if (right == 0) 1 else 2
        addTarget(
            x = bounds.x + bounds.width,
            y = outputHeight / 2,
            vertical = false,
            label = "Resize columns",
            size = outputHeight,
        ) { columnDelta ->
            val amounts = mutableListOf(columns[leftColumn], columns[rightColumn])
            // The indices sum to 3, so this is the column not in the pair.
            val otherColumn = 3 - leftColumn - rightColumn
            // A present side column is added only so its weight counts in the total used by
            // adjustWeights for the minimum and the normalisation. The shift still happens only
            // between the first two entries.
            if (otherColumn != 1 && cells.containsKey(if (otherColumn == 0) -1 else -2)) amounts += columns[otherColumn]
            adjustWeights(amounts, 0, columnDelta / (outputWidth * scale))
            columns[leftColumn] = amounts[0]
            columns[rightColumn] = amounts[1]
        }
    }

    val rowKeys = rows.keys.toList()
    // Gives one divider per pair of neighbouring rows. With tallCenters the rows sit side by side,
    // so the divider is a vertical line dragged along x.
    rowKeys.dropLast(1).forEachIndexed { divider, _ ->
        val bounds = cells.getValue(rowKeys[divider])
        addTarget(
            x = bounds.x + if (tallCenters) bounds.width else bounds.width / 2,
            y = if (tallCenters) outputHeight / 2 else bounds.y + bounds.height,
            vertical = !tallCenters,
            label = "Resize center slots",
            size = if (tallCenters) outputHeight else bounds.width,
        ) { delta ->
            val values = rowKeys.map { rows.getValue(it) }.toMutableList()
            // Normalises against the combined width of the side-by-side rows, or else against the
            // full output height.
            val contentSize = if (tallCenters) rowKeys.sumOf { cells.getValue(it).width } else outputHeight
            adjustWeights(values, divider, delta / (contentSize * scale))
            rowKeys.forEachIndexed { index, row -> rows[row] = values[index] }
        }
    }

    rowKeys.forEach { row ->
        val bounds = cells.getValue(row)
        val weights = splits[row].orEmpty()
        val total = weights.sum()
        var consumed = 0f
        // Places dividers at cumulative shares of the row width. Weights [1,1,2] put them at 25%
        // and 50%. An empty or missing split list gives no divider.
        weights.dropLast(1).forEachIndexed { divider, weight ->
            consumed += weight / total
            addTarget(
                x = bounds.x + (bounds.width * consumed).roundToInt(),
                y = bounds.y + bounds.height / 2,
                vertical = false,
                label = "Resize row ${row + 1} items",
                size = bounds.height,
            ) { adjustWeights(splits.getValue(row), divider, it / (bounds.width * scale)) }
        }
    }
}

// Moves weight between two neighbouring entries while keeping each above a minimum share.
private fun adjustWeights(values: MutableList<Float>, divider: Int, normalizedDelta: Float) {
    val total = values.sum()
    // The 45% cap keeps the minimum at or below half of the pair's sum. This keeps the coerceIn
    // range below from becoming empty.
    val minimum = min(total * 0.08f, (values[divider] + values[divider + 1]) * 0.45f)
    // For example, [1,1,2] with divider 0 and delta 0.5: total 4, minimum 0.32, request 2 clamped
    // to 0.68, result [1.68,0.32,2]. The total is unchanged.
    val requested = (normalizedDelta * total).coerceIn(minimum - values[divider], values[divider + 1] - minimum)
    values[divider] += requested
    values[divider + 1] -= requested
}

@Composable
internal fun CompositionResizeHandle(
    target: CompositionResizeTarget,
    enabled: Boolean,
    onResize: (Float) -> Unit,
    onFinish: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The key and pointer lambdas live across recompositions, so they read the latest callbacks
    // rather than the first ones they captured.
    val resize by rememberUpdatedState(onResize)
    val finish by rememberUpdatedState(onFinish)
    // The step is in pixels, like drag deltas, so a key press moves as far as a 16dp drag.
    val keyboardStep = with(LocalDensity.current) { 16.dp.toPx() }
    val vertical = target.vertical
    Box(
        modifier
            .semantics { contentDescription = target.label }
            .onKeyEvent { event ->
                if (!enabled || event.type != KeyEventType.KeyDown) return@onKeyEvent false
                val delta = when (event.key) {
                    // The branch conditions pick the arrow keys for the strip's axis. Up or Left
                    // shrinks, Down or Right grows.
                    if (vertical) Key.DirectionUp else Key.DirectionLeft -> -keyboardStep
                    if (vertical) Key.DirectionDown else Key.DirectionRight -> keyboardStep
                    else -> null
                }
                // Any other key returns false and is left unhandled.
                if (delta == null) false else {
                    resize(delta)
                    true
                }
            }
            .focusable(enabled)
            .pointerInput(vertical, enabled) {
                if (!enabled) return@pointerInput
                awaitEachGesture {
                    val down = awaitFirstDown()
                    down.consume()
                    try {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Follows only the pointer that started the gesture. It stops if that
                            // pointer is gone or another handler has consumed it.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            if (change.isConsumed) break
                            val delta = change.positionChange()
                            val amount = if (vertical) delta.y else delta.x
                            if (amount != 0f) resize(amount)
                            change.consume()
                            // Releasing the pointer ends the gesture after its last delta has been
                            // applied.
                            if (!change.pressed) break
                        }
                    } finally {
                        // Runs however the loop exits, including cancellation, and also after a
                        // tap with no movement.
                        finish()
                    }
                }
            },
    )
}
