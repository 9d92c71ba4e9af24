package app.obvoto.shared.screens

import androidx.compose.ui.graphics.Color

/** Colours of the split pane preferences: toggles, choice chips and the column stepper. */
data class SplitPanePreferencesColors(
    val active: Color,
    val onActive: Color,
    val inactive: Color,
    val onInactive: Color,
    val outline: Color,
    val selected: Color,
    val onSelected: Color,
    val button: Color,
    val onButton: Color,
)
