/*
 * Lays out merge clips as a horizontal strip of proportionally sized rounded blocks separated by
 * gaps, and turns pointer gestures on it into select, trim and seek callbacks. mergeClipSpans
 * produces the pixel spans that both the gesture handler and the Canvas use, so hit-testing
 * matches what is drawn. mergeScrubPosition maps an x coordinate to a clip and offset, while
 * trimEdge and dragTrim turn a press near an edge and its drag distance into a trimmed clip.
 * During a gesture the trim preview and scrub position live in local state that the Canvas draws
 * from, and callbacks fire on release. The one exception is onScrubbingChanged, which reports when
 * scrubbing starts and when it ends.
 */
package app.obvoto.shared.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * Millisecond floor that dragTrim passes as the last argument of trim.
 */
internal const val MERGE_QUICK_TRIM_MIN_MS: Long = 300

internal fun mergeClipSpans(
    width: Float,
    gap: Float,
    clips: List<MergeTimelineClip>,
): List<MergeClipSpan> {
    // Caps the gap so the clips.size + 1 gaps never exceed the width. For example, with width 100,
    // gap 30 and 3 clips, the gap becomes 25 and usable is then floored to 1.
    val effectiveGap = gap.coerceAtMost(width / (clips.size + 1))
    val usable = (width - effectiveGap * (clips.size + 1)).coerceAtLeast(1f)
    // Floored at 1 so all-zero lengths do not divide by zero below.
    val total = clips.sumOf { it.length }.coerceAtLeast(1L)
    // Each span starts one gap after the previous right edge. For example, width 110, gap 5 and
    // clips of 1000 and 3000 ms give spans 5..28.75 and 33.75..105, leaving a final 5 px gap.
    var left = effectiveGap
    return clips.map { clip ->
        val length = usable * clip.length / total
        MergeClipSpan(left = left, right = left + length).also {
            left = it.right + effectiveGap
        }
    }
}

/**
 * Returns null when there are no clips. An x inside a gap maps to the following clip at 0 ms, and
 * an x past the last span clamps to the end of the last clip. With the spans above, x = 31 gives
 * clip 1 at 0 ms, and x = 120 gives clip 1 at 3000 ms.
 */
internal fun mergeScrubPosition(
    x: Float,
    spans: List<MergeClipSpan>,
    clips: List<MergeTimelineClip>,
): MergeScrubPosition? = if (clips.isEmpty()) {
    null
} else {
    val clipIndex = spans
        .indexOfFirst { x <= it.right }
        .takeIf { it >= 0 }
        ?: clips.lastIndex
    val span = spans[clipIndex]
    // The width is floored at 1 px so that a zero-width span cannot divide by zero.
    val fraction = ((x - span.left) / span.width.coerceAtLeast(1f)).coerceIn(0f, 1f)
    MergeScrubPosition(
        clipIndex = clipIndex,
        positionMs = (fraction * clips[clipIndex].length).toLong(),
    )
}

/**
 * Returns -1 for the left edge, 1 for the right edge and 0 for neither. The threshold never
 * exceeds a third of the width, so even a narrow clip keeps a middle zone. For example, a 30 px
 * span with a 16 px handle gets a 10 px threshold.
 */
internal fun MergeClipSpan.trimEdge(x: Float, handleWidth: Float): Int {
    val threshold = minOf(handleWidth, width / 3)
    return when {
        abs(x - left) < threshold -> -1
        abs(x - right) < threshold -> 1
        else -> 0
    }
}

/**
 * Converts pixels to milliseconds by dividing by pixels-per-ms, with the divisor floored to avoid
 * dividing by zero. For example, a 200 px span holding 4000 ms gives 0.05 px/ms, so a 10 px drag
 * becomes 200 ms.
 */
internal fun MergeTimelineClip.dragTrim(edge: Int, distance: Float, span: MergeClipSpan): MergeTimelineClip =
    trim(edge, (distance / (span.width / length).coerceAtLeast(0.000001f)).toLong(), MERGE_QUICK_TRIM_MIN_MS)

@Composable
internal fun MergeClipTimeline(
    clips: List<MergeTimelineClip>,
    active: Int,
    position: Long,
    palette: MergeTimelinePalette,
    modifier: Modifier = Modifier,
    trimIndex: Int = -1,
    trimPreview: MergeTimelineClip? = null,
    onSelect: ((Int) -> Unit)? = null,
    onTrim: ((Int, MergeTimelineClip) -> Unit)? = null,
    onSeek: ((MergeScrubPosition) -> Unit)? = null,
    onScrubbingChanged: (Boolean) -> Unit = {},
) {
    val measurer = rememberTextMeasurer()
    // These holders let the long-lived pointer coroutine, which restarts only when a callback's
    // nullness changes, always call the newest lambdas.
    val currentOnSelect = rememberUpdatedState(onSelect)
    val currentOnTrim = rememberUpdatedState(onTrim)
    val currentOnSeek = rememberUpdatedState(onSeek)
    val currentOnScrubbingChanged = rememberUpdatedState(onScrubbingChanged)
    // Both states are keyed on clips, so a new clip list drops any stale trim preview or scrub
    // position.
    val preview = remember(clips) { mutableStateOf<Pair<Int, MergeTimelineClip>?>(null) }
    val scrub = remember(clips) { mutableStateOf<MergeScrubPosition?>(null) }
    val inputModifier =
        if (onSelect == null && onTrim == null && onSeek == null) {
            Modifier
        } else {
            Modifier.pointerInput(clips, onSelect != null, onTrim != null, onSeek != null) {
                awaitEachGesture {
                    // Drag state is cleared however the gesture ends, including cancellation.
                    try {
                        val down = awaitFirstDown()
                        // The spans are computed at press time with the same 5 dp gap the Canvas
                        // uses.
                        val spans = mergeClipSpans(size.width.toFloat(), 5.dp.toPx(), clips)
                        // A press in a gap matches no clip and is ignored.
                        val index = spans.indexOfFirst { down.position.x in it.left..it.right }
                        if (index >= 0) {
                            val span = spans[index]
                            val clip = clips[index]
                            // Edge grabbing is allowed only for a trimmable clip when onTrim is
                            // set. Otherwise a drag scrubs instead.
                            val trimEdge = if (clip.trimmable && currentOnTrim.value != null) {
                                span.trimEdge(down.position.x, 16.dp.toPx())
                            } else {
                                0
                            }
                            // A mouse gets a much smaller slop than touch.
                            val slop = if (down.type == PointerType.Mouse) {
                                2.dp.toPx()
                            } else {
                                viewConfiguration.touchSlop
                            }
                            var dragged = false
                            while (true) {
                                val event = awaitPointerEvent()
                                // The gesture stops if the original pointer vanishes from the
                                // event or was consumed elsewhere.
                                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                if (change.isConsumed) break
                                // A second pressed pointer ends the gesture.
                                if (event.changes.any { it.id != down.id && it.pressed }) break
                                if (change.pressed) {
                                    val dx = change.position.x - down.position.x
                                    val dy = change.position.y - down.position.y
                                    // A mostly vertical drag before any trim or scrub ends the gesture.
                                    if (preview.value == null && scrub.value == null && abs(dy) > slop && abs(dy) > abs(dx)) break
                                    // Once a trim or scrub has begun, every later move updates it,
                                    // even inside the slop.
                                    if (abs(dx) > slop || preview.value != null || scrub.value != null) {
                                        dragged = true
                                        if (trimEdge != 0) {
                                            change.consume()
                                            // The preview is always recomputed from the original
                                            // clip and the total dx since the press, not from
                                            // incremental steps.
                                            preview.value = index to clip.dragTrim(trimEdge, dx, span)
                                        } else if (currentOnSeek.value != null) {
                                            change.consume()
                                            // Scrubbing start is reported once, on the first scrub
                                            // update.
                                            if (scrub.value == null) currentOnScrubbingChanged.value(true)
                                            scrub.value = mergeScrubPosition(change.position.x, spans, clips)
                                        }
                                    }
                                } else {
                                    val pending = preview.value?.second
                                    when {
                                        pending != null -> {
                                            change.consume()
                                            // A trim is committed only if it changed the clip.
                                            if (pending != clip) currentOnTrim.value?.invoke(index, pending)
                                        }
                                        // This branch commits the last scrub position, or seeks
                                        // directly on a tap that is not on a trim edge.
                                        scrub.value != null || (!dragged && trimEdge == 0 && currentOnSeek.value != null) -> {
                                            change.consume()
                                            val position = scrub.value ?: mergeScrubPosition(change.position.x, spans, clips)
                                            if (position != null) currentOnSeek.value?.invoke(position)
                                        }
                                        // A horizontal drag that neither trimmed nor scrubbed is
                                        // not a tap, so it selects nothing. A tap on a trim edge
                                        // lands here and selects.
                                        !dragged -> {
                                            change.consume()
                                            currentOnSelect.value?.invoke(index)
                                        }
                                    }
                                    // Release ends the gesture.
                                    break
                                }
                            }
                        }
                    } finally {
                        // Scrubbing end is reported only if a start was reported, which keeps the
                        // true/false calls paired.
                        preview.value = null
                        if (scrub.value != null) {
                            scrub.value = null
                            currentOnScrubbingChanged.value(false)
                        }
                    }
                }
            }
        }
    Canvas(modifier = modifier.then(inputModifier)) {
        // An 8 dp margin is kept above and below the blocks, while the playhead spans the full
        // height.
        val top = 8.dp.toPx()
        val bottom = size.height - top
        if (bottom <= top) return@Canvas
        val scrubbingPosition = scrub.value
        // While scrubbing, the playhead follows the finger before onSeek has run.
        val displayedActive = scrubbingPosition?.clipIndex ?: active
        val displayedPosition = scrubbingPosition?.positionMs ?: position
        val spans = mergeClipSpans(size.width, 5.dp.toPx(), clips)
        spans.forEachIndexed { index, unspannedSpan ->
            val sourceClip = clips[index]
            val isActive = index == displayedActive
            val contentColor = if (isActive) palette.playhead else palette.label
            // The in-gesture preview takes precedence over trimPreview supplied for trimIndex.
            val active = preview.value?.takeIf { it.first == index }?.second
            val preset = trimPreview.takeIf { index == trimIndex }
            val displayedClip = active ?: preset
            // Each trimmed edge shifts from the fixed source span by its millisecond change at the
            // source's scale. For example, at 0.05 px/ms a start moved 400 ms later shifts the
            // left edge 20 px right.
            val millisecondWidth = unspannedSpan.width / sourceClip.length
            val left = unspannedSpan.left +
                ((displayedClip?.startMs ?: sourceClip.startMs) - sourceClip.startMs) * millisecondWidth
            val right = unspannedSpan.right +
                ((displayedClip?.endMs ?: sourceClip.endMs) - sourceClip.endMs) * millisecondWidth
            // Floored at zero in case the edges cross.
            val width = (right - left).coerceAtLeast(0f)
            val displayClip = displayedClip ?: sourceClip
            val fill = if (isActive) palette.active else palette.inactive
            drawRoundRect(
                color = fill,
                topLeft = Offset(left, top),
                size = Size(width, bottom - top),
                cornerRadius = CornerRadius(4.dp.toPx()),
            )
            if (isActive) {
                // The position is read as an offset into the displayed clip and clamped to its
                // bounds.
                val fraction = (displayedPosition.toFloat() / displayClip.length).coerceIn(0f, 1f)
                val x = left + fraction * width
                drawLine(contentColor, Offset(x, 0f), Offset(x, size.height), 3.dp.toPx())
                drawCircle(contentColor, 4.dp.toPx(), Offset(x, 4.dp.toPx()))
            }
            // Saving and restoring the canvas and size confines the clip region to this block's
            // text, even if drawing throws.
            val previousSize = drawContext.size
            drawContext.canvas.save()
            try {
                drawContext.transform.clipRect(left, top, right, bottom, ClipOp.Intersect)
                val label = measurer.measure(
                    text = "${index + 1}",
                    style = TextStyle(color = contentColor, fontSize = 12.sp),
                )
                // The number is centred horizontally in the trimmed block and vertically in the
                // whole canvas.
                drawText(label, topLeft = Offset(left + (width - label.size.width) / 2f, (size.height - label.size.height) / 2f))
                // The duration is truncated to whole seconds and shown as m:ss. For example, 75500
                // ms becomes "1:15".
                val seconds = displayClip.length / 1000
                val duration = measurer.measure(
                    text = "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}",
                    style = TextStyle(color = contentColor, fontSize = 9.sp),
                )
                drawText(duration, topLeft = Offset(right - 7.dp.toPx() - duration.size.width, bottom - duration.size.height))
            } finally {
                drawContext.canvas.restore()
                drawContext.size = previousSize
            }
            if (sourceClip.trimmable) {
                // The inset is capped at a quarter of the block height so short blocks still get a
                // visible handle.
                val inset = minOf(5.dp.toPx(), (bottom - top) / 4f)
                val handleWidth = 3.dp.toPx()
                // The offset is capped at half the width so both handles stay inside a narrow
                // block, and they meet at zero width.
                val handleCenterOffset = minOf(handleWidth, width / 2f)
                listOf(left + handleCenterOffset, right - handleCenterOffset).forEach { x ->
                    drawLine(
                        color = contentColor,
                        start = Offset(x, top + inset),
                        end = Offset(x, bottom - inset),
                        strokeWidth = handleWidth,
                        cap = StrokeCap.Round,
                    )
                }
            }
        }
    }
}

/** A clip's horizontal extent on the timeline, in pixels. */
internal data class MergeClipSpan(val left: Float, val right: Float) {
    val width: Float get() = right - left
}

/** Where a scrub landed: which clip, and how far into it. */
internal data class MergeScrubPosition(val clipIndex: Int, val positionMs: Long)

/** Timeline colours: clip fills, the clip label colour and the active clip's playhead. */
internal data class MergeTimelinePalette(
    val active: Color,
    val inactive: Color,
    val label: Color,
    val playhead: Color,
)
