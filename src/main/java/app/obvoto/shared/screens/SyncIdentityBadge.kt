package app.obvoto.shared.screens

import androidx.compose.ui.graphics.Color

/** A one-line device badge; border and text share the colour. */
data class SyncIdentityBadge(val label: String, val color: Color)
