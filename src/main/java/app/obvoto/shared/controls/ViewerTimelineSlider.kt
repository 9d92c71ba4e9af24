/*
 * Renders a seek slider for a viewer timeline and a one-line clipped text label. The slider keeps
 * the incoming fraction within 0..1, forwards drags to onScrub and calls onCommit when a drag
 * finishes. It reports cancelled drags to onCancel by watching its own interaction source. Its
 * custom track is painted in layers: a full inactive line, then the played portion while enabled,
 * then an optional loop band on top.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Material timeline slider with a white thumb, a translucent white track and an optional loop overlay.
 *
 * @param label Accessible name for TalkBack (e.g. "Seek video").
 * @param active Filled portion and loop overlay; defaults to theme primary.
 * @param inactive Full track drawn underneath; defaults to translucent white.
 */
@Composable
fun ViewerTimelineSlider(
    fraction: Float,
    onScrub: (Float) -> Unit,
    onCommit: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    active: Color = MaterialTheme.colorScheme.primary,
    inactive: Color = Color.White.copy(alpha = 0.3f),
    thumbColor: Color = Color.White,
    loop: ClosedFloatingPointRange<Float>? = null,
    onCancel: () -> Unit = {},
    label: String = "Seek video",
) {
    // Remembered so the Slider and the cancel watcher below share one source across
    // recompositions.
    val dragInteractionSource = remember { MutableInteractionSource() }
    // Lets the long-lived collector call the newest onCancel without restarting the effect.
    val currentOnCancel = rememberUpdatedState(onCancel)
    // Keyed on the remembered source, so the collector starts once and runs while the slider stays
    // in composition.
    LaunchedEffect(dragInteractionSource) {
        dragInteractionSource.interactions.collect { interaction ->
            if (interaction is DragInteraction.Cancel) currentOnCancel.value()
        }
    }
    // NaN or infinite input falls back to 0, and finite values are clamped, e.g. 1.4 becomes 1 and
    // -0.2 becomes 0.
    val safeFraction = if (fraction.isFinite()) fraction.coerceIn(0f, 1f) else 0f

    Slider(
        value = safeFraction,
        onValueChange = onScrub,
        modifier = modifier.semantics { contentDescription = label },
        enabled = enabled,
        onValueChangeFinished = onCommit,
        interactionSource = dragInteractionSource,
        thumb = {
            Box(
                Modifier.size(12.dp).background(thumbColor, CircleShape),
            )
        },
        track = {
            Canvas(Modifier.fillMaxWidth().height(6.dp)) {
                // Maps a fraction to a horizontal pixel, mirrored for right-to-left layouts: on a
                // 300px track, 0.25 gives 75 in LTR and 225 in RTL.
                fun xPos(f: Float): Float {
                    val norm = f.coerceIn(0f, 1f)
                    val x = if (layoutDirection == LayoutDirection.Rtl) 1f - norm else norm
                    return size.width * x
                }

                fun drawSegment(fromFrac: Float, toFrac: Float, color: Color, strokeDp: Float) {
                    // Empty or reversed ranges draw nothing, so a zero fraction or a loop whose
                    // start equals its end leaves no mark.
                    if (fromFrac >= toFrac) return
                    drawLine(
                        color = color,
                        start = Offset(xPos(fromFrac), size.height / 2f),
                        end = Offset(xPos(toFrac), size.height / 2f),
                        strokeWidth = strokeDp.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }

                // Drawn first so the later segments paint over it.
                drawSegment(0.0f, 1.0f, inactive, 3f)
                // When disabled, the played portion is hidden, but the loop band below still
                // shows.
                if (enabled) {
                    drawSegment(0.0f, safeFraction, active, 3f)
                }
                if (loop != null) {
                    // At 6dp the band spans the full canvas height, twice the width of the 3dp
                    // lines beneath it. Its ends are clamped by xPos.
                    drawSegment(loop.start, loop.endInclusive, active.copy(alpha = 0.63f), 6f)
                }
            }
        },
    )
}

/**
 * A single-line text label that clips overflow instead of wrapping.
 */
@Composable
fun ViewerSingleLineLabel(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    // BasicText never reads LocalTextStyle, so the style must be supplied explicitly.
    BasicText(
        text = text,
        modifier = modifier,
        style = style,
        softWrap = false,
        maxLines = 1,
    )
}
