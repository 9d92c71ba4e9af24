/*
 * Shows a playback-mode control in the viewer. ViewerPlaybackModeButton passes an enum value's
 * short and accessibility labels to ViewerTextAction. ViewerTextAction draws either a compact
 * clickable box or a Material TextButton. Both forms share the same semantics and text style. Each
 * enum value holds three strings: the on-button text, the spoken description and the dialog
 * wording.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun ViewerPlaybackModeButton(
    mode: ViewerPlaybackOption,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
) {
    ViewerTextAction(
        label = mode.shortLabel,
        description = mode.accessibilityLabel,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        compact = compact,
    )
}

@Suppress("LongParameterList")
@Composable
fun ViewerTextAction(
    label: String,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    compact: Boolean,
    tint: Color = Color.White,
    active: Boolean? = null,
) {
    // The lambda is rebuilt only when description or active changes. It always sets the content
    // description. It sets selected only when active is non-null, so a null active leaves the
    // selection state unset rather than false.
    val semantics =
        remember<SemanticsPropertyReceiver.() -> Unit>(description, active) {
            {
                contentDescription = description
                active?.let { selected = it }
            }
        }
    val text = label
    if (compact) {
        // In compact mode, clickable is chained after semantics and given Role.Button, so this
        // plain Box is announced and acts as a button without TextButton's own padding and minimum
        // size.
        Box(
            modifier =
                modifier.semantics(properties = semantics).clickable(
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(text, color = tint, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    } else {
        // Here TextButton handles the click, the button role and the disabled state itself, so
        // only the semantics are added to the modifier.
        TextButton(
            onClick = onClick,
            modifier = modifier.semantics(properties = semantics),
            enabled = enabled,
        ) {
            Text(text, color = tint, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** What the viewer does when a video ends. */
enum class ViewerPlaybackOption(
    val shortLabel: String,
    val accessibilityLabel: String,
    val dialogLabel: String,
) {
    PlayOnce("1×", "Playback: play once", "Play once"),
    LoopOne("Loop", "Playback: loop this video", "Loop this video"),
    Slideshow("Next", "Playback: slideshow, play the next video", "Slideshow"),
}
