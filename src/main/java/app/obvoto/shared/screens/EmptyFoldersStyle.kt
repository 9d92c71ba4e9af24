package app.obvoto.shared.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/** Text style and colours of the empty-folder cleanup screen. */
data class EmptyFoldersStyle(
    val text: TextStyle,
    val button: Color,
    val onButton: Color,
    val primary: Color,
    val onPrimary: Color,
    val surface: Color,
    val outline: Color,
)
