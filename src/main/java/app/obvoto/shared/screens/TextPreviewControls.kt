/*
 * Three stateless composables make up the text preview's controls: a time label with a seek
 * slider, a play/pause button, and a speed row. The caller owns position, playing state and rate,
 * passes them in each time, and applies the values these controls report through their callbacks.
 * The speed row proposes new rates but does not store or bound them.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.ViewerIconButton
import app.obvoto.shared.controls.ViewerSingleLineLabel
import app.obvoto.shared.controls.ViewerTimelineSlider

@Composable
internal fun TextPreviewTimeline(
    position: TextPreviewPosition,
    enabled: Boolean,
    timeLabel: (Long) -> String,
    textStyle: TextStyle,
    accent: Color,
    onSeek: (Long) -> Unit,
) {
    // Coercing to at least 1 keeps the fraction below from dividing by zero; a zero duration is
    // labelled as timeLabel(1).
    val duration = position.durationMillis.coerceAtLeast(1L)
    // Worked example: currentMillis 30000 with duration 120000 gives the slider 0.25; dragging to
    // 0.5 calls onSeek(60000).
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The fixed 112 dp width keeps the slider's start in place as the label's digits change.
        Box(Modifier.width(112.dp).heightIn(min = 40.dp), contentAlignment = Alignment.Center) {
            ViewerSingleLineLabel(
                "${timeLabel(position.currentMillis)} / ${timeLabel(duration)}",
                textStyle.copy(fontSize = 12.sp),
            )
        }
        // The slider works on a 0..1 fraction of the duration; seeks map it back to milliseconds.
        ViewerTimelineSlider(
            (position.currentMillis.toDouble() / duration).toFloat(),
            { onSeek((it.toDouble() * duration).toLong()) },
            {},
            Modifier.weight(1f).padding(horizontal = 8.dp),
            enabled,
            accent,
            accent.copy(alpha = 0.24f),
            accent,
            label = "Text preview timeline",
        )
    }
}

/**
 * Only the content description follows playing; the caller must pass the matching play or pause
 * artwork.
 */
@Composable
internal fun TextPreviewPlayButton(
    playing: Boolean,
    artwork: Painter,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    ViewerIconButton(
        painter = artwork,
        contentDescription = if (playing) "Pause text preview" else "Play text preview",
        enabled = enabled,
        iconSize = 44.dp,
        onClick = onClick,
    )
}

/**
 * Each button reports a candidate rate to onRateChange, unbounded, so any minimum or maximum rate
 * is up to the caller.
 */
@Composable
internal fun TextPreviewSpeed(
    rate: Float,
    enabled: Boolean,
    textStyle: TextStyle,
    background: Color,
    onRateChange: (Float) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        BasicText(
            "Playback speed · preview only",
            style = textStyle.copy(fontSize = 13.sp),
            modifier = Modifier.padding(8.dp),
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Declared inside the Row, so Modifier.weight resolves against that Row; the three
            // buttons and the centre label each get weight 1, which makes four equal columns.
            @Composable
            fun command(symbol: String, label: String, value: Float) {
                Box(
                    Modifier
                        .weight(1f)
                        .padding(2.dp)
                        .heightIn(min = 48.dp)
                        .background(background, RoundedCornerShape(16.dp))
                        .semantics { contentDescription = label }
                        .clickable(enabled = enabled, role = Role.Button) { onRateChange(value) },
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(symbol, style = textStyle.copy(fontSize = 12.sp))
                }
            }
            // Both steps are relative to the current rate: at 1.0, Slower sends 0.75 and Faster
            // sends 1.25.
            command("≪", "Slower text preview", rate - 0.25f)
            Box(
                Modifier.weight(1f).semantics { contentDescription = "Preview playback speed" },
                contentAlignment = Alignment.Center,
            ) { BasicText("${rate}×", style = textStyle.copy(fontSize = 14.sp)) }
            command("×", "Reset text preview speed", 1f)
            command("≫", "Faster text preview", rate + 0.25f)
        }
    }
}
