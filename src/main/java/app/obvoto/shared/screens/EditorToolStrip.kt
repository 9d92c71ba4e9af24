/*
 * Draws a strip of icon-and-label buttons, one per action, stacked in a column or laid in a row.
 * Clicking a button passes that action's key to onAction. The icon lambda supplies each button's
 * painter from the same key. A button is enabled only when both the strip-wide flag and its
 * action's own flag are true.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.CompactIconAction

@Composable internal fun <T> EditorToolStrip(
    actions: List<EditorToolAction<T>>,
    vertical: Boolean,
    enabled: Boolean,
    onAction: (T) -> Unit,
    disabledAlpha: Float = 0.5f,
    itemWidth: Dp = editorToolWidth,
    itemHeight: Dp = 48.dp,
    icon: @Composable (T) -> Painter,
) {
    // The item list is built once as a lambda so the column and row layouts share it.
    val content: @Composable () -> Unit = {
        actions.forEach { action ->
            key(action.key) {
                // Only the action's own flag sets the fade, so a strip disabled as a whole keeps
                // full-opacity icons and labels; for example, the default disabledAlpha of 0.5
                // applies just when action.enabled is false.
                val labelAlpha = if (action.enabled) 1f else disabledAlpha
                // The click lambda is remembered against onAction and action. Vertical items
                // stretch to the strip's width, while horizontal items take the fixed itemWidth;
                // every item gets itemHeight.
                CompactIconAction(
                    label = action.accessibilityLabel ?: action.label,
                    onClick = remember(onAction, action) { { onAction(action.key) } },
                    onLongClick = action.onLongClick,
                    modifier = (if (vertical) Modifier.fillMaxWidth() else Modifier.width(itemWidth)).height(itemHeight),
                    enabled = enabled && action.enabled,
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Image(
                            painter = icon(action.key),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            colorFilter = ColorFilter.tint(Color.White.copy(alpha = labelAlpha)),
                        )
                        // Semantics are cleared here because the button already carries the
                        // accessibility label, or the plain label when none is given. A custom
                        // labelColor still takes the disabled alpha.
                        BasicText(
                            action.label,
                            Modifier.padding(horizontal = 3.dp).clearAndSetSemantics {},
                            TextStyle((action.labelColor?.copy(alpha = labelAlpha) ?: Color.White.copy(alpha = labelAlpha)), 11.sp, textAlign = TextAlign.Center),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
    if (vertical) Column { content() } else Row { content() }
}

/**
 * Default for itemWidth, used only in the horizontal layout.
 */
internal val editorToolWidth = 66.dp
