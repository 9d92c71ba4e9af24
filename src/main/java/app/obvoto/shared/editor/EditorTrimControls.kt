/*
 * Builds Compose controls for a video editor's trim panel: a toolbar with close and done actions
 * around caller-supplied center content, a tappable timestamp button, and rows of those buttons
 * for a trim range or for cutout section boundaries. Every timestamp shown is formatted by
 * TrimTimeStep.label, and taps go back only through the caller's callbacks. Cutout buttons pass
 * their list index. Each time button merges its content into one accessibility node whose
 * description is the caller's label.
 */
package app.obvoto.shared.editor

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.CompactIconAction

/**
 * Lays out the close action on the left, the center content in the remaining width, and a text
 * done action on the right that can pulse to draw attention.
 */
@Composable
fun EditorVideoPanelToolbar(
    closeLabel: String,
    doneLabel: String,
    closeIcon: Painter,
    onClose: () -> Unit,
    onDone: () -> Unit,
    pulseDone: Boolean,
    modifier: Modifier = Modifier,
    centerInToolbar: Boolean = false,
    center: @Composable () -> Unit,
) {
    // When pulseDone is false, no infinite transition is created and scale stays null, so the done
    // text is drawn at its normal size.
    val scale = if (pulseDone) {
        rememberInfiniteTransition(label = "Video edit Done").animateFloat(
            initialValue = 1f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                keyframes {
                    // Each 1300 ms cycle beats twice, to 1.12 at 260 ms and 1.08 at 780 ms, with a
                    // return to 1 after each beat. It then rests at 1 from 1040 ms to the end
                    // before repeating; the initial and target values of 1 make each loop start
                    // and end at rest.
                    durationMillis = 1_300
                    1.12f at 260
                    1f at 520
                    1.08f at 780
                    1f at 1040
                }
            ),
            label = "Done scale",
        )
    } else null

    Row(
        modifier = modifier.padding(start = 8.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompactIconAction(
            label = closeLabel,
            onClick = onClose,
            modifier = Modifier.width(40.dp).height(48.dp),
            icon = {
                Image(
                    painter = closeIcon,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    colorFilter = ColorFilter.tint(Color.White),
                )
            },
        )
        // Shifts the center area 32dp right of the close button when requested.
        if (centerInToolbar) Spacer(Modifier.width(32.dp))
        // weight(1f) gives the center slot all the width the two actions leave free.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            center()
        }
        // The text inside has its semantics cleared, so the done action is described by its label
        // rather than by the text a second time.
        CompactIconAction(
            label = doneLabel,
            onClick = onDone,
            modifier = Modifier.widthIn(min = 64.dp).height(38.dp),
            icon = {
                BasicText(
                    text = doneLabel,
                    modifier = Modifier
                        .padding(horizontal = 8.dp)
                        .graphicsLayer {
                            // Read in the layer so the pulse doesn't recompose the text
                            val value = scale?.value ?: 1f
                            // Both axes use the same factor, so the text scales uniformly. Scaling
                            // in the graphics layer leaves the measured layout unchanged, and the
                            // row does not shift as the text pulses.
                            scaleX = value
                            scaleY = value
                        }
                        .clearAndSetSemantics { },
                    style = MaterialTheme.typography.labelLarge.copy(color = Color.White),
                    maxLines = 1,
                )
            },
        )
    }
}

/**
 * Shows a formatted timestamp, optionally with a caption, as a clickable button whose accessible
 * description is label.
 */
@Composable
fun EditorTrimTimeButton(
    timestamp: Long,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    caption: String? = null,
    stacked: Boolean = false,
    color: Color = MaterialTheme.colorScheme.primary,
    style: TextStyle = MaterialTheme.typography.labelLarge,
    horizontalPadding: Dp = 8.dp,
) {
    val time = TrimTimeStep.label(timestamp)
    // heightIn keeps the touch target at least 48dp tall even with small text styles.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = label }
            .padding(horizontal = horizontalPadding),
        contentAlignment = Alignment.Center,
    ) {
        // With caption "1 Start", stacked puts the time on a second line and allows two lines.
        // Unstacked, they share one line separated by a space.
        BasicText(
            text = if (caption == null) time else "${caption}${if (stacked) "\n" else " "}$time",
            style = style.copy(color = color, textAlign = TextAlign.Center),
            maxLines = if (stacked) 2 else 1,
        )
    }
}

/**
 * Shows the trim start button, the duration text and the end button in one row. A null start or
 * end removes that button.
 */
@Composable
fun EditorTrimBoundarySummary(
    start: Long?,
    end: Long?,
    duration: String,
    durationLabel: String,
    startLabel: String,
    endLabel: String,
    onStart: () -> Unit,
    onEnd: () -> Unit,
    modifier: Modifier = Modifier,
) = BoxWithConstraints(modifier) {
    // Rows narrower than 226dp drop the boundary font from 12sp to 10sp so both times still fit.
    val bodySize = if (maxWidth < 226.dp) 10.sp else 12.sp
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
        start?.let {
            EditorTrimTimeButton(
                it,
                startLabel,
                onStart,
                Modifier.weight(1f),
                horizontalPadding = 2.dp,
                style = MaterialTheme.typography.bodySmall.copy(fontSize = bodySize),
                color = Color.White,
            )
        }
        // With no start button, the duration text takes weight(1f) and fills the width the end
        // button leaves. Otherwise it takes its own width, at least 44dp, between the two
        // equal-weight buttons.
        BasicText(
            duration,
            Modifier
                .widthIn(min = 44.dp)
                .then(if (start == null) Modifier.weight(1f) else Modifier)
                .semantics { contentDescription = "$durationLabel: $duration" },
            style = MaterialTheme.typography.bodyMedium.copy(
                color = Color.White,
                textAlign = TextAlign.Center,
            ),
        )
        end?.let {
            EditorTrimTimeButton(
                it,
                endLabel,
                onEnd,
                Modifier.weight(1f),
                horizontalPadding = 2.dp,
                style = MaterialTheme.typography.bodySmall.copy(fontSize = bodySize),
                color = Color.White,
            )
        }
    }
}

/**
 * Treats times as alternating start and end boundaries of cutout sections and renders one
 * equal-width button per entry.
 */
@Composable
fun EditorCutoutBoundaries(
    times: List<Long>,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) = Row(modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
    // index / 2 + 1 and index parity pair the entries: 0 gives 1 Start, 1 gives 1 End, 2 gives 2
    // Start, 3 gives 2 End. An odd count leaves the last section with only a Start.
    times.forEachIndexed { index, timestamp ->
        val section = index / 2 + 1
        val caption = "$section ${if (index % 2 == 0) "Start" else "End"}"
        // The accessible label becomes "Section 1 Start", and onSelect receives the index into
        // times rather than the section number.
        EditorTrimTimeButton(
            timestamp,
            "Section $caption",
            { onSelect(index) },
            Modifier.weight(1f),
            caption,
            stacked = true,
            horizontalPadding = 2.dp,
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
            color = Color.White,
        )
    }
}
