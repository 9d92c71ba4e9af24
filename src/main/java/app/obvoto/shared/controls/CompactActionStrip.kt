/*
 * Lays out a row of icon actions in fixed-size slots and provides one icon action that handles
 * click, optional long click, hover and focus highlighting, and accessibility semantics.
 * CompactActionStrip hands each item a size modifier through its content lambda, and that modifier
 * can be passed to CompactIconAction so the clickable area matches the slot. CompactIconAction
 * feeds one interaction source both to its clickable modifier and to its hover and focus state
 * reads, so the highlight tracks the same events that drive the indication.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

/**
 * A compact icon row.
 *
 * Every action is placed at a fixed compact stride beginning at the
 * leading edge.
 */
@Composable
fun <T> CompactActionStrip(
    actions: List<T>,
    actionKey: (T) -> Any,
    modifier: Modifier = Modifier,
    targetSize: Dp = 48.dp,
    targetWidth: Dp = targetSize,
    content: @Composable (T, Modifier) -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Keying by actionKey keeps each item's remembered state, such as its interaction source,
        // with that item when the list is reordered or shortened, so keys should be distinct.
        actions.forEach { action ->
            key(actionKey(action)) {
                // Width and height are set separately. For example, targetSize 40.dp with the
                // default width gives a 40 by 40 slot, and targetWidth 64.dp gives 64 by 40.
                // Content that ignores this modifier is not sized.
                content(action, Modifier.size(width = targetWidth, height = targetSize))
            }
        }
    }
}

/**
 * A unified icon action whose touch target is confined to its explicit [modifier].
 *
 * Hover and focus paint [hoverColor] behind the icon when it is specified.
 */
@Composable
fun CompactIconAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    active: Boolean? = null,
    hoverColor: Color = Color.Unspecified,
    rippleColor: Color = Color.Unspecified,
    onLongClick: (() -> Unit)? = null,
    icon: @Composable () -> Unit,
) {
    val configuration = LocalViewConfiguration.current
    // Drops the minimum touch target so the clickable area never grows beyond the modifier.
    val confinedConfiguration = remember(configuration) {
        // Delegation keeps every other value from the current configuration and replaces only the
        // minimum touch target.
        object : ViewConfiguration by configuration {
            override val minimumTouchTargetSize: DpSize = DpSize.Zero
        }
    }
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    // A highlight appears only when hoverColor is given, and either hover or focus is enough to
    // show it.
    val showHover = hoverColor != Color.Unspecified && (hovered || focused)
    // An unspecified rippleColor falls back to the ambient indication.
    val actionIndication = if (rippleColor == Color.Unspecified) {
        LocalIndication.current
    } else {
        ripple(color = rippleColor)
    }

    // Only composables inside this block see the confined configuration, so the surrounding layout
    // keeps its own.
    CompositionLocalProvider(LocalViewConfiguration provides confinedConfiguration) {
        // The long-click variant is used only when a handler is supplied.
        val actionModifier = if (onLongClick == null) {
            Modifier.clickable(
                interactionSource = interactionSource,
                indication = actionIndication,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
        } else {
            Modifier.combinedClickable(
                interactionSource = interactionSource,
                indication = actionIndication,
                enabled = enabled,
                role = Role.Button,
                onLongClick = onLongClick,
                onClick = onClick,
            )
        }
        // The background comes before the clickable modifier, so the highlight fills the
        // modifier's bounds and the indication draws over it. The icon's own semantics merge into
        // this single node.
        Box(
            modifier = modifier
                .background(if (showHover) hoverColor else Color.Transparent)
                .then(actionModifier)
                .semantics(mergeDescendants = true) {
                    contentDescription = label
                    // A null value leaves selected unset, so the action is not exposed as
                    // selectable at all, while false reports it as not selected.
                    if (active != null) selected = active
                },
            contentAlignment = Alignment.Center,
        ) {
            icon()
        }
    }
}
