/*
 * Pairs a filter's display label with an optional preview image, which is null when none.
 */
package app.obvoto.shared.screens

import androidx.compose.ui.graphics.ImageBitmap

data class EditorFilterOption(
    val label: String,
    val preview: ImageBitmap? = null,
)
