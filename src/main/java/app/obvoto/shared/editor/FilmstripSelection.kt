package app.obvoto.shared.editor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Legal range for [handle] among [boundaries]: it stays between its neighbours, keeping
 * [minimumGap] from the previous one and [minimumSection] from the next one for even handles,
 * and the reverse for odd handles. A handle without a previous neighbour may go down to 0, one
 * without a next neighbour up to 1. Null when the range would be empty.
 */
internal fun filmstripHandleBounds(
    boundaries: List<Float>,
    handle: Int,
    minimumSection: Float,
    minimumGap: Float = 0f,
): ClosedFloatingPointRange<Float>? {
    val above = if (handle % 2 == 0) minimumGap else minimumSection
    val below = if (handle % 2 == 0) minimumSection else minimumGap
    // A first handle has no previous neighbour, so the lower bound falls back to 0; a last
    // handle's upper bound falls back to 1 the same way. With boundaries 0.2, 0.5, 0.7, handle 1,
    // minimumSection 0.1 and minimumGap 0.05: lower 0.3, upper 0.65.
    val lower = boundaries.getOrNull(handle - 1)?.plus(above) ?: 0f
    val upper = boundaries.getOrNull(handle + 1)?.minus(below) ?: 1f
    return if (lower <= upper) lower..upper else null
}

/**
 * The index of the center nearest to [x], or null when there is none or it lies farther than
 * [touchRadius] away.
 */
internal fun nearestFilmstripHandle(x: Float, centers: List<Float>, touchRadius: Float): Int? {
    // On a tie, minByOrNull keeps the first match, so the lower index wins.
    val handle = centers.indices.minByOrNull { abs(x - centers[it]) } ?: return null
    return handle.takeIf { abs(x - centers[handle]) <= touchRadius }
}

/**
 * [count] source-frame timestamps (ms) that sample a [durationMs] clip evenly. Computed per sample —
 * `durationMs / count * i` for the whole part plus `durationMs % count * i / count` for the remainder
 * — so the arithmetic never leaves `Long` yet stays exact (the non-overflowing form of
 * `durationMs * i / count`, which wraps once `durationMs * i` passes `Long.MAX_VALUE`).
 */
internal fun filmstripSampleTimes(durationMs: Long, count: Int): List<Long> {
    if (durationMs <= 0L || count <= 0) return emptyList()
    return List(count) { index ->
        val part = durationMs / count * index
        // The remainder is below count, so remainder * index stays under count squared and cannot
        // wrap. For 10 ms and 3 samples this gives 0, 3 + 0 and 6 + 0.
        val remainder = durationMs % count * index / count
        part + remainder
    }
}

/**
 * The horizontal pixel range — left-inclusive, right-exclusive, within a row [width] px wide — that
 * thumbnail [index] should paint when [count] thumbnails tile the row edge to edge. The products are
 * carried in 64 bits so they can't wrap.
 */
internal fun filmstripThumbnailBounds(width: Int, index: Int, count: Int): IntRange =
    ((width.toLong() * index) / count).toInt()..<((width.toLong() * (index + 1)) / count).toInt()

/**
 * Paint the thumbnail strip edge to edge, each frame stretched across its share of the row.
 * Missing frames leave their share empty.
 */
internal fun DrawScope.drawFilmstripThumbnails(images: List<ImageBitmap?>) {
    val width = size.width.toInt()
    val height = size.height.toInt()
    if (width <= 0 || height <= 0) return
    images.forEachIndexed { index, image ->
        if (image == null) return@forEachIndexed
        // Neighbouring ranges share their edge, so 100 px and 3 frames give 0..<33, 33..<66 and
        // 66..<100, with no gap or overlap.
        val bounds = filmstripThumbnailBounds(width = width, index = index, count = images.size)
        // A range is empty when the row has fewer pixels than frames, and that frame is skipped.
        if (bounds.isEmpty()) return@forEachIndexed
        drawImage(
            image = image,
            dstOffset = IntOffset(bounds.first, 0),
            dstSize = IntSize(bounds.last - bounds.first + 1, height),
        )
    }
}

internal fun DrawScope.drawFilmstripSelection(
    selections: List<FilmstripSelection>,
    progress: Float,
    handleWidth: Float,
    borderWidth: Float,
    progressWidth: Float,
    border: Color,
    shade: Color,
    playhead: Color,
) {
    val usable = size.width - handleWidth
    if (usable <= 0f || size.height <= borderWidth * 2f || selections.isEmpty()) return
    fun shadeBetween(startX: Float, endX: Float) {
        if (endX <= startX || shade.alpha <= 0f) return
        drawRect(
            color = shade,
            topLeft = Offset(startX, borderWidth),
            size = Size(endX - startX, size.height - borderWidth * 2f),
        )
    }
    shadeBetween(handleWidth, selections.first().startX)
    selections.zipWithNext().forEach { (previous, next) ->
        shadeBetween(previous.endX + handleWidth, next.startX)
    }
    shadeBetween(selections.last().endX + handleWidth, usable)

    selections.forEach { selection ->
        // Top and bottom border lines spanning the selection.
        listOf(borderWidth / 2f, size.height - borderWidth / 2f).forEach { y ->
            drawLine(
                color = border,
                start = Offset(selection.startX + handleWidth - 1f, y),
                end = Offset(selection.endX + 1f, y),
                strokeWidth = borderWidth,
            )
        }
        listOf(selection.startX, selection.endX).forEach { edge ->
            val x = edge + handleWidth / 2f
            // The inset is capped at a quarter of the height, so the grip line keeps at least half
            // of a short strip.
            val inset = minOf(5.dp.toPx(), size.height / 4f)
            drawLine(
                color = border,
                start = Offset(x, inset),
                end = Offset(x, size.height - inset),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }

    // Progress is clamped so an out-of-range value still puts the playhead on the strip.
    val playheadX = FilmstripAxis(size.width, handleWidth).center(progress.coerceIn(0f, 1f))
    // The ball is centred one radius down, so its top touches the strip's top edge.
    val ball = 6.dp.roundToPx().toFloat()
    drawLine(
        color = playhead,
        start = Offset(playheadX, 0f),
        end = Offset(playheadX, size.height),
        strokeWidth = progressWidth,
    )
    drawCircle(
        color = playhead,
        radius = ball,
        center = Offset(playheadX, ball),
    )
}

/** One kept range on the strip, between two handle windows' left edges in pixels, in either order. */
internal class FilmstripSelection(a: Float, b: Float) {
    val startX = minOf(a, b)
    val endX = maxOf(a, b)
}

/**
 * Callbacks for the live filmstrip: each start is always followed by its end, and handle moves
 * report the handle index and its new time fraction.
 */
class FilmstripLiveControls(
    val onHandleStart: () -> Unit,
    val onHandleMove: (edge: Int, value: Float) -> Unit,
    val onHandleEnd: () -> Unit,
    val onSeekStart: () -> Unit,
    val onSeekEnd: () -> Unit,
)
