/*
 * Holds the text styles and colors the backup settings rows are drawn with; toggleHeight is the
 * toggle rows' minimum height, 56.dp unless given.
 */
package app.obvoto.shared.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class BackupSettingsStyle(
    val title: TextStyle,
    val detail: TextStyle,
    val primary: Color,
    val onPrimary: Color,
    val surfaceVariant: Color,
    val onSurfaceVariant: Color,
    val outline: Color,
    val divider: Color,
    val toggleHeight: Dp = 56.dp
)
