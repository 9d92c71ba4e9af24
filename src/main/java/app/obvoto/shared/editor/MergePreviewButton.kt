/*
 * Renders a round icon control: the modifier is clipped to a circle and filled with 10% white, and
 * the icon is tinted white inside CompactIconAction, which receives the label, click handler and
 * enabled flag.
 */
package app.obvoto.shared.editor

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp

import app.obvoto.shared.controls.CompactIconAction

@Composable
fun MergePreviewButton(icon: Painter, label: String, iconSize: Dp, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true,) {
    // Clip precedes background so the fill is round.
    CompactIconAction(label, onClick, modifier.clip(CircleShape).background(Color.White.copy(alpha = .10f)), enabled) {
        // The icon drops to 38% opacity when disabled.
        Image(icon, null, Modifier.size(iconSize), colorFilter = ColorFilter.tint(Color.White.copy(if (enabled) 1f else .38f)))
    }
}
