/*
 * One clickable action; description defaults to label, and tint stays null unless set.
 */
package app.obvoto.shared.screens

import androidx.compose.ui.graphics.Color

data class SyncPairCommand(
    val label: String,
    val enabled: Boolean = true,
    val description: String = label,
    val tint: Color? = null,
    val onClick: () -> Unit,
)
