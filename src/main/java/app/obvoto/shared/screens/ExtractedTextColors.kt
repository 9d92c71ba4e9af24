package app.obvoto.shared.screens

import androidx.compose.ui.graphics.Color

/** Colours of the extracted-text sheet. */
data class ExtractedTextColors(
    val text: Color,
    val secondaryText: Color,
    val card: Color,
    val outline: Color,
    val primary: Color,
    val onPrimary: Color,
    val handle: Color,
)
