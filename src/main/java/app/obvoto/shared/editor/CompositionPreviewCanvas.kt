/*
 * Fits an adjustable picture-in-picture grid's output frame into an available area and draws it.
 * previewViewport scales the output size uniformly to fit the space minus a gutter. It then
 * converts each item's slot and media rectangles into preview pixels, with the media placed
 * relative to its own slot. CompositionPreviewCanvas uses that viewport: an outer layout centers a
 * canvas of the viewport's size on the stage color. An inner layout places one clipped box per
 * pane at its slot and lays the decoration over the whole canvas on top.
 */
package app.obvoto.shared.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

fun AdjustablePipGrid.previewViewport(
    availableWidth: Int,
    availableHeight: Int,
    gutter: Int,
): CompositionPreviewViewport {
    // Zero or negative space returns a default viewport rather than scaling into nothing.
    if (availableWidth <= 0 || availableHeight <= 0) return CompositionPreviewViewport()
    val (width, height) = outputSize()
    // The smaller ratio keeps the whole frame visible: a 1920x1080 output in 1000x1000 with gutter
    // 40 gives min(960/1920, 960/1080) = 0.5, a 960x540 canvas.
    val scale = minOf(
        (availableWidth - gutter).coerceAtLeast(1).toFloat() / width,
        (availableHeight - gutter).coerceAtLeast(1).toFloat() / height,
    )
    val mediaRects = rectangles(width, height)
    val slots = slots(width, height)
    return CompositionPreviewViewport(
        width = (width * scale).roundToInt().coerceAtLeast(1),
        height = (height * scale).roundToInt().coerceAtLeast(1),
        scale = scale,
        panes = items.mapNotNull { item ->
            val slot = slots[item.id] ?: return@mapNotNull null
            // Items missing from either map are dropped, so there can be fewer panes than items.
            val media = mediaRects[item.id] ?: return@mapNotNull null
            // Odd quarter turns swap the media's width and height.
            val rotatedTrimmedWidth = if (item.quarterTurns % 2 == 0) media.width else media.height
            val rotatedTrimmedHeight = if (item.quarterTurns % 2 == 0) media.height else media.width
            // Media becomes slot-relative, resized to its rotated extents and shifted to keep its
            // center; 400x200 media at the slot origin with one quarter turn becomes 200x400 at
            // x=100, y=-100.
            val localMedia = PipRect(
                x = media.x - slot.x + (media.width - rotatedTrimmedWidth) / 2,
                y = media.y - slot.y + (media.height - rotatedTrimmedHeight) / 2,
                width = rotatedTrimmedWidth,
                height = rotatedTrimmedHeight,
            )
            // Each quarter turn adds -90 degrees, so three turns give -270.
            CompositionPreviewPane(
                id = item.id,
                slot = slot.scaledForPreview(scale),
                media = localMedia.scaledForPreview(scale),
                rotationDegrees = item.quarterTurns * -90f,
            )
        },
    )
}

/**
 * Each field rounds on its own, so neighbouring scaled rectangles can gap or overlap by a pixel;
 * sizes never drop below 1.
 */
private fun PipRect.scaledForPreview(scale: Float): PipRect = PipRect(
    (x * scale).roundToInt(),
    (y * scale).roundToInt(),
    (width * scale).roundToInt().coerceAtLeast(1),
    (height * scale).roundToInt().coerceAtLeast(1),
)

@Composable
fun CompositionPreviewCanvas(
    viewport: CompositionPreviewViewport,
    stageColor: Color,
    media: @Composable (CompositionPreviewPane) -> Unit,
    decoration: @Composable () -> Unit = {},
) {
    Layout(
        content = {
            Layout(
                content = {
                    viewport.panes.forEach { pane ->
                        key(pane.id) {
                            Box(
                                propagateMinConstraints = true,
                                modifier = Modifier.clipToBounds(),
                            ) {
                                // Clipping keeps media that is larger or offset, such as rotated
                                // media at a negative y, inside its slot.
                                media(pane)
                            }
                        }
                    }
                    Box(propagateMinConstraints = true) { decoration() }
                },
                measurePolicy = remember(viewport) {
                    // Children are the panes in viewport order followed by the decoration box, so
                    // measurable i matches pane i and last() is the decoration.
                    MeasurePolicy { measurables, constraints ->
                        val maxWidth = constraints.maxWidth
                        val maxHeight = constraints.maxHeight
                        val panePlaceables = viewport.panes.mapIndexed { index, pane ->
                            measurables[index].measure(Constraints.fixed(pane.slot.width, pane.slot.height))
                        }
                        // These max sizes are the fixed canvas size chosen by the outer policy, so
                        // the decoration covers the canvas exactly.
                        val decorationPlaceable = measurables.last().measure(Constraints.fixed(maxWidth, maxHeight))

                        layout(maxWidth, maxHeight) {
                            panePlaceables.forEachIndexed { index, placeable ->
                                val slot = viewport.panes[index].slot
                                placeable.place(slot.x, slot.y)
                            }
                            // Decoration is drawn above all panes.
                            decorationPlaceable.place(0, 0, zIndex = 1f)
                        }
                    }
                },
                modifier = Modifier
                    .background(Color.Black)
                    .clipToBounds(),
            )
        },
        measurePolicy = remember(viewport) {
            MeasurePolicy { measurables, constraints ->
                val maxWidth = constraints.maxWidth
                val maxHeight = constraints.maxHeight
                // The viewport is clamped to the incoming bounds instead of overflowing them.
                val width = viewport.width.coerceIn(0, maxWidth)
                val height = viewport.height.coerceIn(0, maxHeight)
                val canvas = measurables.single().measure(Constraints.fixed(width, height))
                layout(maxWidth, maxHeight) {
                    // Integer halving centers the canvas, and an odd leftover pixel goes to the
                    // right or bottom edge.
                    canvas.place((maxWidth - width) / 2, (maxHeight - height) / 2)
                }
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .background(stageColor)
            .clipToBounds(),
    )
}
