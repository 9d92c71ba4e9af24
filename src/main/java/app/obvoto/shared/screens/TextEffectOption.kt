/*
 * Names a text effect with optional artwork and a symbol defaulting to "Aa".
 */
package app.obvoto.shared.screens

import androidx.compose.ui.graphics.ImageBitmap

data class TextEffectOption(
    val name: String,
    val artwork: ImageBitmap? = null,
    val symbol: String = "Aa",
    val symbolAlpha: Float = 1f,
)
