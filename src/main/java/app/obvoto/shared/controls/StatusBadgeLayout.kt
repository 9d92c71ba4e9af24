/*
 * Lays out up to three badges in one full-width row: an optional selection toggle and an optional
 * status badge at the start edge, and a storage badge at the end edge. The measure policy finds a
 * base width for each child, and `statusBadgeScale` turns those widths into one shared shrink
 * factor. Each child is then measured at its scaled width and height and placed at its top
 * padding. Positions are worked out for left-to-right layout and mirrored for right-to-left.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun StatusBadgeLayout(
    selecting: Boolean,
    hasStatus: Boolean,
    modifier: Modifier = Modifier,
    selectionSize: DpSize? = null,
    statusSize: DpSize? = null,
    storageSize: DpSize? = null,
    selectionStart: Dp = 6.dp,
    statusStart: Dp = 6.dp,
    storageEnd: Dp = 6.dp,
    selectionTop: Dp = 6.dp,
    statusTop: Dp = 6.dp,
    storageTop: Dp = 6.dp,
    selection: @Composable () -> Unit,
    status: @Composable () -> Unit,
    storage: @Composable () -> Unit
) {
    // The policy is rebuilt only when a size, a padding or a visibility flag changes, so
    // recompositions that keep these values reuse the same instance.
    val measurePolicy = remember(
        selectionSize,
        statusSize,
        storageSize,
        selectionStart,
        statusStart,
        storageEnd,
        selectionTop,
        statusTop,
        storageTop,
        selecting,
        hasStatus
    ) {
        MeasurePolicy { measurables, constraints ->
            val explicitSizes = listOf(
                selectionSize,
                statusSize,
                storageSize
            )
            // An explicit width wins; otherwise the child's max intrinsic width under the parent's
            // max height is used. Index 0 is selection, 1 is status and 2 is storage, matching the
            // three Boxes emitted below.
            val intrinsicWidths = measurables.mapIndexed { index, measurable ->
                explicitSizes[index]?.width?.roundToPx()
                    ?: measurable.maxIntrinsicWidth(constraints.maxHeight)
            }
            // The gap stays a float for the scale math and is rounded only when the status badge
            // is positioned.
            val badgeGap = 2.dp.toPx()
            val selectionStartPx = selectionStart.roundToPx()
            val storageEndPx = storageEnd.roundToPx()
            val topPaddingsPx = listOf(
                selectionTop.roundToPx(),
                statusTop.roundToPx(),
                storageTop.roundToPx()
            )
            // Every badge shares one factor, so they shrink together; the flags keep hidden badges
            // out of the width that must fit.
            val widthScale = statusBadgeScale(
                rowWidth = constraints.maxWidth,
                selectionStart = selectionStartPx,
                storageEnd = storageEndPx,
                gap = badgeGap,
                selectionWidth = intrinsicWidths[0].toFloat(),
                statusWidth = intrinsicWidths[1].toFloat(),
                storageWidth = intrinsicWidths[2].toFloat(),
                selecting = selecting,
                canShowStatus = hasStatus
            )

            // For example, a 40 px base width at scale 0.5 gives a 20 px max width.
            val placeables = measurables.mapIndexed { index, measurable ->
                val scaledWidth = (intrinsicWidths[index] * widthScale).roundToInt()
                    .coerceAtLeast(0)
                // The height comes from the explicit height, or from the min intrinsic height at
                // the unscaled width. It then shrinks by the same factor, so each badge keeps its
                // proportions, and is capped at the parent's max height.
                val baseHeight = explicitSizes[index]?.height?.roundToPx()
                    ?: measurable.minIntrinsicHeight(intrinsicWidths[index])
                val scaledHeight = (baseHeight * widthScale)
                    .roundToInt()
                    .coerceAtLeast(0)
                measurable.measure(
                    Constraints(
                        minWidth = 0,
                        maxWidth = scaledWidth,
                        minHeight = 0,
                        maxHeight = min(scaledHeight, constraints.maxHeight)
                    )
                )
            }

            // The row is as tall as the lowest badge bottom, counting its top padding; the layout
            // call clamps this into the parent's height range.
            val measuredHeight = placeables.indices.maxOf { index ->
                placeables[index].height + topPaddingsPx[index]
            }

            // The status badge follows the selection toggle while selecting, otherwise it uses its own start padding.
            val statusStartPx = if (selecting) {
                // For example, a 12 px start, a 24 px toggle and a 4 px gap put the status badge
                // at x 40.
                selectionStartPx + placeables[0].width + badgeGap.roundToInt()
            } else {
                statusStart.roundToPx()
            }
            // The storage badge is anchored to the end edge; clamping at 0 stops a wide badge from
            // getting a negative x.
            val positions = listOf(
                selectionStartPx,
                statusStartPx,
                (constraints.maxWidth - storageEndPx - placeables[2].width)
                    .coerceAtLeast(0)
            )

            layout(
                constraints.maxWidth,
                measuredHeight.coerceIn(constraints.minHeight, constraints.maxHeight)
            ) {
                placeables.forEachIndexed { index, placeable ->
                    val x = if (layoutDirection == LayoutDirection.Rtl) {
                        // Mirroring: a row 300 px wide with a position of 12 and a badge width of
                        // 24 gives x 264.
                        constraints.maxWidth - positions[index] - placeable.width
                    } else {
                        positions[index]
                    }
                    // The y position is only the top padding; badges are not centered vertically.
                    placeables[index].place(x, topPaddingsPx[index])
                }
            }
        }
    }

    // Three Boxes are always emitted, even when one is empty, so the measurable indices used above
    // never shift.
    Layout(
        content = {
            Box {
                if (selecting) {
                    selection()
                }
            }
            Box {
                if (hasStatus) {
                    status()
                }
            }
            Box {
                // Storage has no visibility flag and is always composed.
                storage()
            }
        },
        modifier = modifier.fillMaxWidth(),
        measurePolicy = measurePolicy
    )
}

/**
 * One scale for every badge so that the start badges, the gaps and the end badge fit the row. A
 * hidden selection or status badge takes no room. Never more than 1, never below 0.
 */
fun statusBadgeScale(
    rowWidth: Int,
    selectionStart: Int,
    storageEnd: Int,
    gap: Number,
    selectionWidth: Number,
    statusWidth: Number,
    storageWidth: Number,
    selecting: Boolean,
    canShowStatus: Boolean,
): Float {
    // Room left after both edge paddings. One gap is taken off only when both selection and status
    // show, and one only when storage has width.
    val available = (rowWidth - selectionStart - storageEnd).toFloat() -
        (if (selecting && canShowStatus) gap.toFloat() else 0f) -
        (if (storageWidth.toFloat() > 0f) gap.toFloat() else 0f)
    val needed = (if (selecting) selectionWidth.toFloat() else 0f) +
        (if (canShowStatus) statusWidth.toFloat() else 0f) + storageWidth.toFloat()
    // With nothing to fit, the scale is 1, which also avoids dividing by zero.
    if (needed <= 0f) return 1f
    // With a row of 100, paddings of 6, gaps of 2 and widths of 30, 40 and 40, available is 84 and
    // needed is 110, giving a scale of about 0.76.
    return (available / needed).coerceIn(0f, 1f)
}
