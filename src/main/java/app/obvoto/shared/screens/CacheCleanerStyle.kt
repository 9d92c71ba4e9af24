package app.obvoto.shared.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/** Text style and colours of the cache cleaner screen. */
data class CacheCleanerStyle(
    val text: TextStyle,
    val primary: Color,
    val onPrimary: Color,
    val outline: Color,
)
