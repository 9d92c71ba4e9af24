package app.obvoto.shared.screens

import androidx.compose.ui.graphics.Color

/** A tint swatch of the colour filter. */
data class EditorFilterColor(val label: String, val color: Color, val selected: Boolean)
