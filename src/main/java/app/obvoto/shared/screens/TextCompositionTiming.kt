/*
 * Renders the timing controls for a text's visible range within a composition. There is a pair of
 * boundary cards, plus a range slider with a tick ruler drawn under it. TextTimingCards shows each
 * boundary's time with an edit target and a set-at-playhead target, and passes the tapped
 * TextTimingBoundary to the caller. TextTimingRange clamps the timing into the slider's value
 * range and reports each drag as a single-boundary adjustment. It then draws TextTimingRuler with
 * the same inset, so ticks and the A/B markers line up with the track. The caller owns all state:
 * these composables only read TextCompositionTiming and emit callbacks.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToLong

/** A text's visible range within a composition of durationMillis. */
data class TextCompositionTiming(val startMillis: Long, val endMillis: Long, val durationMillis: Long)

/**
 * The ruler splits the duration into this many equal segments, which gives 13 ticks. Every fourth
 * tick (indices 0, 4, 8 and 12) is major and labelled, so labels fall at 0, one third, two thirds
 * and the full duration.
 */
private const val segmentCount = 12

@Composable
fun TextTimingCards(
    timing: TextCompositionTiming,
    surface: Color,
    textStyle: TextStyle,
    timeLabel: (Long) -> String,
    onEdit: (TextTimingBoundary) -> Unit,
    onCapture: (TextTimingBoundary) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A boundary equal to START shows startMillis, and every other entry shows endMillis.
        // There is one card per entry, each weighted 1f, so the cards share the row width equally.
        TextTimingBoundary.entries.forEach { boundary ->
            val millis = if (boundary == TextTimingBoundary.START) {
                timing.startMillis
            } else {
                timing.endMillis
            }
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(80.dp)
                    .background(surface, RoundedCornerShape(16.dp))
                    .padding(4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The edit target fills the space left beside the fixed 52.dp capture target, and
                // onEdit receives the boundary of this card.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .semantics { contentDescription = boundary.editDescription }
                        .clickable(role = Role.Button) { onEdit(boundary) },
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(
                        text = "${boundary.marker} · ${boundary.title}\n${timeLabel(millis)}",
                        style = textStyle.copy(fontSize = 12.sp, textAlign = TextAlign.Center),
                    )
                }
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(44.dp)
                        .background(textStyle.color.copy(alpha = 0.15f)),
                )
                // The capture target reports only the boundary. Any time value attached to the
                // capture comes from the caller's onCapture.
                Box(
                    modifier = Modifier
                        .width(52.dp)
                        .fillMaxHeight()
                        .semantics { contentDescription = boundary.captureDescription }
                        .clickable(role = Role.Button) { onCapture(boundary) },
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(
                        text = "▶\nSet at\nplayhead",
                        style = textStyle.copy(fontSize = 10.sp, textAlign = TextAlign.Center),
                    )
                }
            }
        }
    }
}

@Composable
fun TextTimingRange(
    timing: TextCompositionTiming,
    enabled: Boolean,
    textStyle: TextStyle,
    accent: Color,
    clockLabel: (Long) -> String,
    trackInset: Dp = 24.dp,
    onAdjustment: (TextTimingBoundary, Long) -> Unit,
    onAdjustmentFinished: () -> Unit,
) {
    // Flooring the duration at 1 keeps valueRange from collapsing: a duration of 0 gives 0f..1f.
    val maximum = timing.durationMillis.coerceAtLeast(1L).toFloat()
    val start = timing.startMillis.toFloat().coerceIn(0f, maximum)
    // The end is clamped to at least the clamped start, so start..end is never inverted. For
    // example, start 5000 and end 3000 in a 10000 duration give 5000f..5000f.
    val end = timing.endMillis.toFloat().coerceIn(start, maximum)
    val colors = SliderDefaults.colors(
        activeTrackColor = accent,
        inactiveTrackColor = accent.copy(alpha = 0.24f),
    )
    // Forcing left-to-right keeps both the slider and the canvas ruler running from 0 at the left,
    // even in right-to-left locales, so the thumbs and ruler positions agree.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            RangeSlider(
                value = start..end,
                onValueChange = { range ->
                    // Report only the thumb that moved the most, ignoring sub-millisecond jitter.
                    val startDelta = kotlin.math.abs(range.start - start)
                    val endDelta = kotlin.math.abs(range.endInclusive - end)
                    when {
                        // The deltas are measured against the clamped start and end, not the raw
                        // timing. START wins ties, and a thumb must move at least 0.5 before it is
                        // reported. For example, start 1000 dragged to 1200.4 reports START with
                        // 1200.
                        startDelta >= 0.5f && startDelta >= endDelta -> {
                            onAdjustment(TextTimingBoundary.START, range.start.roundToLong())
                        }
                        // This branch runs only when the start did not qualify. If neither delta
                        // reaches 0.5, no adjustment is sent for this change.
                        endDelta >= 0.5f -> {
                            onAdjustment(TextTimingBoundary.END, range.endInclusive.roundToLong())
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .padding(horizontal = trackInset - 7.dp),
                enabled = enabled,
                valueRange = 0f..maximum,
                onValueChangeFinished = onAdjustmentFinished,
                startThumb = {
                    TextTimingThumb(TextTimingBoundary.START, accent, enabled)
                },
                endThumb = {
                    TextTimingThumb(TextTimingBoundary.END, accent, enabled)
                },
                track = { state ->
                    SliderDefaults.Track(
                        rangeSliderState = state,
                        modifier = Modifier.height(4.dp),
                        enabled = enabled,
                        colors = colors,
                        drawStopIndicator = null,
                        thumbTrackGapSize = 0.dp,
                    )
                },
            )
            // The ruler receives the unclamped timing, so its A/B markers follow the raw millis
            // rather than the slider's clamped values.
            TextTimingRuler(timing, textStyle, accent, trackInset, trackInset, clockLabel)
        }
    }
}

/**
 * Draws a 3.dp by 22.dp bar inside a 14.dp by 32.dp box. The bar is dimmed to 0.38 alpha when
 * disabled, and the box carries a handle description built from the boundary's edit description.
 */
@Composable
private fun TextTimingThumb(
    boundary: TextTimingBoundary,
    accent: Color,
    enabled: Boolean,
) {
    Box(
        modifier = Modifier
            .size(width = 14.dp, height = 32.dp)
            .semantics {
                contentDescription = "${boundary.editDescription} handle"
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(width = 3.dp, height = 22.dp)
                .background(
                    accent.copy(alpha = if (enabled) 1f else 0.38f),
                    RoundedCornerShape(2.dp),
                ),
        )
    }
}

@Composable
private fun TextTimingRuler(
    timing: TextCompositionTiming,
    style: TextStyle,
    accent: Color,
    startInset: Dp,
    endInset: Dp,
    clockLabel: (Long) -> String,
) {
    val measurer = rememberTextMeasurer()
    Canvas(
        modifier = Modifier.fillMaxWidth().height(38.dp),
    ) {
        // The drawable span runs from startInset to the canvas width minus endInset. Its width is
        // floored at 1px so the x positions stay defined on very narrow canvases.
        val start = startInset.toPx()
        val end = size.width - endInset.toPx()
        val width = (end - start).coerceAtLeast(1f)
        val duration = timing.durationMillis.coerceAtLeast(1L)

        repeat(segmentCount + 1) { index ->
            val x = start + width * index / segmentCount
            val major = index % 4 == 0
            drawLine(
                color = style.color.copy(alpha = 0.31f),
                start = Offset(x, 0f),
                end = Offset(x, (if (major) 8 else 4).dp.toPx()),
            )
            if (major) {
                drawRulerLabel(
                    measurer = measurer,
                    text = clockLabel(duration * index / segmentCount),
                    x = x,
                    top = 32.dp,
                    style = style.copy(color = style.color.copy(alpha = 0.75f)),
                )
            }
        }

        val markerStyle = style.copy(color = accent, fontWeight = FontWeight.Bold)
        // The marker position is the fraction startMillis / duration, computed in Double and
        // mapped onto the span. For example, 2500 of 10000 over a 400px span starting at 60 gives
        // x = 160.
        drawRulerLabel(
            measurer = measurer,
            text = "A",
            x = start + width * (timing.startMillis.toDouble() / duration).toFloat(),
            top = 16.dp,
            style = markerStyle,
        )
        drawRulerLabel(
            measurer = measurer,
            text = "B",
            x = start + width * (timing.endMillis.toDouble() / duration).toFloat(),
            top = 16.dp,
            style = markerStyle,
        )
    }
}

/**
 * Measures the text as a single line and centres it on x. The left edge is clamped to the canvas,
 * so edge labels stay fully visible. A label wider than the canvas is pinned to left 0.
 */
private fun DrawScope.drawRulerLabel(
    measurer: TextMeasurer,
    text: String,
    x: Float,
    top: Dp,
    style: TextStyle,
) {
    val result = measurer.measure(text = text, style = style, maxLines = 1)
    val left = (x - result.size.width / 2f)
        .coerceIn(0f, (size.width - result.size.width).coerceAtLeast(0f))
    // top is where the first baseline lands, not the top of the text. Subtracting firstBaseline
    // from it gives the draw origin, so the labels at 32.dp and the markers at 16.dp share
    // baselines within the 38.dp canvas.
    val baseline = top.toPx() - result.firstBaseline
    drawText(result, topLeft = Offset(left, baseline))
}
