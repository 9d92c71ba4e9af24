/*
 * Renders the split-pane settings as one vertical column: a stacked-pane toggle, a left/right pane
 * picker, an album-column control, a visibility toggle per destination and explanatory rows. Every
 * value is read from SplitPanePreferencesState and every change is only reported through the
 * callbacks, so the caller must supply updated state before the controls change. Two private
 * helpers give all toggles and description rows the same styling and colors.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.CenteredStepper
import app.obvoto.shared.controls.ConnectedChoiceTabs
import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsToggleRow

/**
 * These names set the order of the visibility toggles and serve as both labels and the keys
 * checked against state.visible and passed to onVisible.
 */
val splitPaneDestinations = listOf("Favorites", "Albums", "Music", "Files")

@Composable
fun SplitPanePreferencesContent(
    state: SplitPanePreferencesState,
    onSide: (String) -> Unit,
    onStacked: (Boolean) -> Unit,
    onColumns: (Int) -> Unit,
    onVisible: (String, Boolean) -> Unit,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    choiceStyle: TextStyle,
    stepperStyle: TextStyle,
    colors: SplitPanePreferencesColors,
    layoutDescription: String,
    controlsDescription: String,
    modifier: Modifier = Modifier,
    header: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        header?.invoke()
        PreferenceToggle(titleStyle, colors, "Open stacked panes", state.stacked, onStacked)
        PreferenceDescription(titleStyle, detailStyle, "Pane layout", layoutDescription)
        ConnectedChoiceTabs(
            labels = listOf("Left pane", "Right pane"),
            selectedIndex = if (state.side == "right") 1 else 0,
            onSelect = { onSide(if (it == 0) "left" else "right") },
            style = choiceStyle,
            active = colors.active,
            selectedColor = colors.selected,
            onSelected = colors.onSelected,
            outline = colors.outline,
        )
        // Zero columns means the album grid picks its own count.
        val columns = state.columns.coerceIn(0, state.maximumColumns)
        // Turning automatic off always starts from 3 columns, matching the album grid text below.
        PreferenceToggle(titleStyle, colors, "Automatic album columns", columns == 0) { onColumns(if (it) 0 else 3) }
        if (columns > 0) CenteredStepper(
            label = "$columns columns", value = columns, minimum = 1,
            maximum = state.maximumColumns, enabled = true,
            description = "${state.side} pane columns", labelStyle = titleStyle,
            buttonStyle = stepperStyle.copy(color = colors.onButton), buttonColor = colors.button,
            outlineColor = colors.outline, true,
        ) { onColumns((columns + it).coerceIn(1, state.maximumColumns)) }
        PreferenceDescription(titleStyle, detailStyle, "Album grids", "Albums use three columns until you choose a different count for this pane.")
        // Each toggle is checked when its destination appears in state.visible.
        splitPaneDestinations.forEach { destination -> PreferenceToggle(titleStyle, colors, "Show $destination", destination in state.visible) { onVisible(destination, it) } }
        PreferenceDescription(titleStyle, detailStyle, "Pane controls", controlsDescription)
        footer?.invoke()
    }
}

/**
 * Every toggle is enabled and at least 48dp tall.
 */
@Composable
private fun PreferenceToggle(
    style: TextStyle,
    colors: SplitPanePreferencesColors,
    title: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) = SettingsToggleRow(title, checked, true, style, colors.active, colors.onActive, colors.inactive, colors.onInactive, colors.outline, minHeight = 48.dp, onCheckedChange = onChange)

@Composable
private fun PreferenceDescription(titleStyle: TextStyle, detailStyle: TextStyle, title: String, detail: String) {
    // Description rows are disabled with a no-op click, so they only display text.
    SettingsActionRow(title, detail, titleStyle, detailStyle, detailStyle.color, detailStyle.color.copy(alpha = .12f), enabled = false, onClick = {})
}
