/*
 * Shows the split-viewer controls in one of two forms and builds a settings list for the same
 * split actions. When a compact background colour is given, the actions appear as a narrow column
 * of 48dp icon tiles inside a rounded, tinted container; otherwise they appear as a column of text
 * buttons. Every control only calls a callback the caller supplies, so layout and swap state live
 * with the caller. The settings list turns each ViewerSplitSettingAction into a titled row and
 * passes that action to a single onAction handler.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.SettingsActionRow

@Composable
fun ViewerSplitControls(
    stacked: Boolean,
    onSavedSplits: () -> Unit,
    onToggleLayout: () -> Unit,
    onSwap: () -> Unit,
    swapEnabled: Boolean = true,
    compactBackground: Color? = null,
    swapIcon: @Composable () -> Unit = {
        SplitGlyph(symbol = "⇄")
    },
) {
    // The text names the layout a tap switches to, not the current one: when stacked is true it
    // offers side-by-side panels. It is the accessibility label in compact mode and the visible
    // label in text mode.
    val layoutDescription = if (stacked) {
        "Switch to side-by-side panels"
    } else {
        "Switch to stacked panels"
    }
    // A non-null background picks compact mode; null falls through to plain text buttons.
    if (compactBackground != null) {
        Column(
            modifier = Modifier
                .width(48.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(compactBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CompactSplitAction(
                label = "Save or open saved split",
                onClick = onSavedSplits,
            ) {
                SplitGlyph(symbol = "☆")
            }
            CompactSplitAction(
                label = layoutDescription,
                onClick = onToggleLayout,
            ) {
                // The same arrow glyph is turned 90 degrees when stacked is true, so its direction
                // reflects the current layout.
                SplitGlyph(
                    symbol = "⇅",
                    modifier = Modifier.rotate(if (stacked) 90f else 0f),
                )
            }
            // When swapEnabled is false the tile stops taking clicks, but swapIcon is still drawn.
            CompactSplitAction(
                label = "Swap left and right media",
                enabled = swapEnabled,
                onClick = onSwap,
            ) {
                swapIcon()
            }
        }
    } else {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // In text mode the saved-splits button shows only the star glyph, with no text label.
            TextButton(onClick = onSavedSplits) {
                SplitGlyph(symbol = "☆")
            }
            TextButton(onClick = onToggleLayout) {
                Text(layoutDescription)
            }
            TextButton(onClick = onSwap, enabled = swapEnabled) {
                Text("Swap")
            }
        }
    }
}

@Composable
private fun CompactSplitAction(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    icon: @Composable () -> Unit,
) {
    // Each tile is a 48dp square tap target. The glyph inside is plain text, so the label is set
    // as the content description to give screen readers a meaningful name. With mergeDescendants
    // false, the glyph's own text is not merged into this node.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = false) {
                contentDescription = label
            },
        contentAlignment = Alignment.Center,
    ) {
        icon()
    }
}

@Composable
internal fun SplitGlyph(
    symbol: String,
    modifier: Modifier = Modifier,
) {
    // The colour is fixed to white and does not follow the theme, unlike the settings rows below.
    Text(
        text = symbol,
        modifier = modifier,
        color = Color.White,
        fontSize = 26.sp,
    )
}

@Composable
fun ViewerSplitSettingsActions(
    stacked: Boolean,
    onAction: (ViewerSplitSettingAction) -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val primaryText = MaterialTheme.typography.bodyLarge.copy(color = colorScheme.onSurface)
    val secondaryText = MaterialTheme.typography.bodySmall.copy(color = colorScheme.onSurfaceVariant)
    val dividerColor = colorScheme.onSurfaceVariant.copy(alpha = 0.12f)
    // The order of this list is the order of the rows on screen. Only the Layout subtitle depends
    // on stacked, and it names the current layout ("Stacked" or "Side by side"), unlike the toggle
    // label above.
    val actions = listOf(
        Triple(
            ViewerSplitSettingAction.PanePreferences,
            "Pane preferences",
            "Columns · Navigation buttons",
        ),
        Triple(
            ViewerSplitSettingAction.ToggleLayout,
            "Layout",
            if (stacked) "Stacked" else "Side by side",
        ),
        Triple(
            ViewerSplitSettingAction.SwapMedia,
            "Swap media",
            "Exchange the media in both panes",
        ),
        Triple(
            ViewerSplitSettingAction.StarredSplits,
            "Starred splits",
            "Save or open a split",
        ),
        Triple(
            ViewerSplitSettingAction.CloseSplit,
            "Close split view",
            "Return to one viewer",
        ),
    )

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        actions.forEach { (action, title, subtitle) ->
            SettingsActionRow(
                title = title,
                detail = subtitle,
                titleStyle = primaryText,
                detailStyle = secondaryText,
                chevronColor = colorScheme.onSurfaceVariant,
                dividerColor = dividerColor,
                onClick = remember(onAction, action) { { onAction(action) } },
            )
        }
    }
}
