/*
 * Builds icon buttons for a viewer: a clipped box whose background lights up on hover or focus,
 * whose ripple reacts only to presses, and whose icon fades when disabled. One
 * MutableInteractionSource is shared by clickable, the hover and focus state reads, and a wrapper
 * source that passes only press interactions to the ripple. The play/pause and mute buttons are
 * thin wrappers that pick an icon, a default label and, for mute, the selected state.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.Flow

/**
 * With the defaults, a 44dp icon sits centred in a 48dp touch target; a null selected leaves the
 * selected semantics unset.
 */
@Composable
fun ViewerIconButton(
    painter: Painter,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    iconSize: Dp = 44.dp,
    tint: Color = Color.White,
    hoverColor: Color = Color.White.copy(alpha = 0.2f),
    rippleColor: Color = Color.White,
    targetSize: Dp = 48.dp,
    selected: Boolean? = null,
    disabledAlpha: Float = 0.38f,
    shape: Shape = CircleShape,
) {
    // Remembered so the same source survives recomposition; clickable reports its interactions
    // here, and the hover and focus reads below depend on that.
    val interactionSource = remember { MutableInteractionSource() }
    // Filters the same source's interactions so the ripple never draws hover or focus states,
    // leaving those to the background tint alone.
    val pressOnlySource = remember {
        object : InteractionSource {
            override val interactions: Flow<PressInteraction> = PressInteractionFilter(interactionSource.interactions)
        }
    }
    // Hovered and focused together still show one hoverColor, not a stronger tint.
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    // Clip comes before background and indication, so both the highlight and the ripple stay
    // inside the shape.
    Box(
        modifier = modifier
            .size(targetSize)
            .clip(shape)
            .background(if (hovered || focused) hoverColor else Color.Transparent)
            .indication(pressOnlySource, ripple(color = rippleColor))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false) {
                // The inner Icon has a null description, so this label is the button's only
                // description.
                this.contentDescription = contentDescription
                // Only callers that pass a value, such as the mute button, expose a selected
                // state.
                if (selected != null) {
                    this.selected = selected
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Disabled alpha scales the tint's own alpha: opaque white gives 1.0 × 0.38 = 0.38, and a
        // tint at 0.5 gives 0.19.
        Icon(
            painter = painter,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = if (enabled) tint else tint.copy(alpha = tint.alpha * disabledAlpha),
        )
    }
}

/**
 * Playing swaps both the icon and the default label: true shows pauseIcon labelled Pause, false
 * shows playIcon labelled Play.
 */
@Composable
fun ViewerPlayPauseButton(
    playing: Boolean,
    playIcon: Painter,
    pauseIcon: Painter,
    onClick: () -> Unit,
    label: String = if (playing) "Pause" else "Play",
    tint: Color = Color.White,
    hoverColor: Color = Color.White.copy(alpha = 0.2f),
    rippleColor: Color = Color.White,
) {
    ViewerIconButton(
        painter = if (playing) pauseIcon else playIcon,
        contentDescription = label,
        onClick = onClick,
        tint = tint,
        hoverColor = hoverColor,
        rippleColor = rippleColor,
    )
}

/**
 * One artwork serves both states, so muted changes only the default label and the selected
 * semantics.
 */
@Composable
fun ViewerMuteButton(
    muted: Boolean,
    artwork: Painter,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = if (muted) "Unmute" else "Mute",
    enabled: Boolean = true,
    tint: Color = Color.White,
    hoverColor: Color = Color.White.copy(alpha = 0.2f),
    rippleColor: Color = Color.White,
    iconSize: Dp = 24.dp,
    targetSize: Dp = 48.dp,
) {
    // Muted is never null, so the selected state is always set here.
    ViewerIconButton(
        painter = artwork,
        contentDescription = label,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        iconSize = iconSize,
        tint = tint,
        hoverColor = hoverColor,
        rippleColor = rippleColor,
        targetSize = targetSize,
        selected = muted,
    )
}
