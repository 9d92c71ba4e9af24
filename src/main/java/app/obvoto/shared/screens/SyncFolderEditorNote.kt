package app.obvoto.shared.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * Informational note text with its style and padding.
 */
data class SyncFolderEditorNote(
    val text: String,
    val style: TextStyle,
    val padding: PaddingValues = PaddingValues(0.dp),
)
