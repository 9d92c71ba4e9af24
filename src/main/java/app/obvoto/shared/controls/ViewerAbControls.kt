/*
 * Renders the controls for an A–B loop: a timestamp formatter, a loop toggle button and a bar for
 * the two markers. The start and end values arrive as ready-made display strings, and null means a
 * marker is unset. ViewerAbControls picks one of two layouts depending on whether
 * compactBackground is given. In the compact layout, optional GIF and trim buttons come before one
 * AbTimeChip per marker. These composables hold no state; they only draw the values and pass
 * clicks to the caller's callbacks.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCut
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Formats a position in milliseconds as `mm:ss.SSS`. */
fun viewerAbTimestamp(ms: Long): String {
    // Minutes are never wrapped into hours. For example, 83_456 ms gives seconds 83, minutes 1,
    // wholeSeconds 23 and milliseconds 456, so the result is "01:23.456". 3_600_000 ms gives
    // "60:00.000".
    val seconds = ms / 1_000
    val minutes = seconds / 60
    val wholeSeconds = seconds % 60
    val milliseconds = ms % 1_000
    return "${minutes.toString().padStart(2, '0')}:" +
        "${wholeSeconds.toString().padStart(2, '0')}." +
        milliseconds.toString().padStart(3, '0')
}

/**
 * Passes everything to ViewerTextAction. activeTint is used only while active is true; otherwise
 * the tint is white whatever activeTint holds.
 */
@Composable
fun ViewerAbLoopButton(
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    enabled: Boolean = true,
    activeTint: Color = Color.White,
) = ViewerTextAction(
    label = "A–B",
    description = "A–B loop",
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    compact = compact,
    tint = if (active) activeTint else Color.White,
    active = active,
)

/**
 * A null compactBackground selects the plain text-button row. In that row, onTrim, onGif and
 * trimIcon are ignored. In the compact bar, clearIcon is ignored. trimIcon is drawn only when
 * onTrim is non-null.
 */
@Composable
fun ViewerAbControls(
    start: String?,
    end: String?,
    onStart: () -> Unit,
    onEnd: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    compactBackground: Color? = null,
    onTrim: (() -> Unit)? = null,
    onGif: (() -> Unit)? = null,
    trimIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.ContentCut, contentDescription = null, Modifier.size(18.dp))
    },
    clearIcon: @Composable ((onClear: () -> Unit) -> Unit)? = null,
) {
    // Without a compact background the markers are shown as plain text buttons.
    if (compactBackground == null) {
        Row(
            modifier,
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onStart) {
                // An unset marker reads "A · Set"; a set one reads, for example, "A · 01:23.456".
                Text("A · ${start ?: "Set"}", color = Color.White)
            }
            TextButton(onClick = onEnd) {
                Text("B · ${end ?: "Set"}", color = Color.White)
            }
            // The caller's icon receives onClear so it can wire up the click itself. When
            // clearIcon is null, this layout has no clear control at all.
            clearIcon?.invoke(onClear)
        }
    } else {
        // The fixed 30.dp height is what every child's fillMaxHeight fills, so all the buttons and
        // chips line up at the same height.
        Row(
            modifier.height(30.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The GIF button appears only when onGif is non-null, and it sits left of the trim
            // button.
            onGif?.let {
                Box(
                    Modifier
                        .width(34.dp)
                        .fillMaxHeight()
                        .background(compactBackground, RoundedCornerShape(6.dp))
                        .clickable(role = Role.Button, onClick = it)
                        .semantics { contentDescription = "Create GIF from selected A–B range" },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("GIF", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            onTrim?.let {
                Box(
                    Modifier
                        .width(30.dp)
                        .fillMaxHeight()
                        .background(compactBackground, RoundedCornerShape(6.dp))
                        .clickable(role = Role.Button, onClick = it)
                        .semantics { contentDescription = "Trim selected A–B range" },
                    contentAlignment = Alignment.Center,
                ) { trimIcon() }
            }
            // onClear takes no marker argument, so clearing from chip A or chip B calls the same
            // callback.
            AbTimeChip("A", start, compactBackground, onStart, onClear)
            AbTimeChip("B", end, compactBackground, onEnd, onClear)
        }
    }
}

/**
 * Each chip offers two ways to clear: a long press on the label, or a tap on the separate × box.
 */
@Composable
private fun AbTimeChip(
    marker: String,
    time: String?,
    background: Color,
    onSet: () -> Unit,
    onClear: () -> Unit,
) {
    Row(
        Modifier.fillMaxHeight().background(background, RoundedCornerShape(6.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tap sets the marker, long press clears it.
        Box(
            Modifier
                .fillMaxHeight()
                .combinedClickable(role = Role.Button, onClick = onSet, onLongClick = onClear)
                .semantics {
                    contentDescription = "$marker: ${time ?: "not set"}; tap to set or clear"
                }
                .padding(start = 6.dp, end = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The text shows the marker alone when unset, such as "A". When set it shows, for
            // example, "A 00:01.250". Because it stays on one line, the chip widens instead of
            // wrapping.
            Text(
                text = if (time == null) marker else "$marker $time",
                color = Color.White,
                fontSize = 12.sp,
                softWrap = false,
                maxLines = 1,
            )
        }
        // The × box is a fixed 24.dp wide, so its tap target does not change with the label's
        // length.
        Box(
            Modifier
                .width(24.dp)
                .fillMaxHeight()
                .clickable(role = Role.Button, onClick = onClear)
                .semantics { contentDescription = "Clear A–B loop from $marker" },
            contentAlignment = Alignment.Center,
        ) { Text("×", color = Color.White, fontSize = 16.sp) }
    }
}
