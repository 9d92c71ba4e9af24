/*
 * Draws a round badge whose appearance depends only on `selected`, using colors passed in by the
 * caller. The canvas has no size of its own, so the caller's `modifier` must give it one. All
 * geometry goes through one scale factor and the local `xy` mapping. A badge drawn at any size
 * therefore keeps the same proportions.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

// Selection badge drawn on a 24-unit grid scaled to the canvas.
//
// Checked: primary circle with a white ring and a white check mark.
// Unchecked: translucent circle with a white ring.
// Becomes a toggleable checkbox when onCheckedChange is provided.

@Composable
fun SelectionBadge(
    selected: Boolean,
    primary: Color,
    modifier: Modifier = Modifier,
    label: String = "Select",
    onCheckedChange: ((Boolean) -> Unit)? = null,
    enabled: Boolean = true,
    uncheckedFill: Color = Color(0x40000000)
) {
    // With no callback the modifier passes through untouched, so the badge gets no click handling
    // and `label` is ignored.
    val semantics =
        if (onCheckedChange != null) {
            modifier
                .toggleable(
                    value = selected,
                    enabled = enabled,
                    role = Role.Checkbox,
                    onValueChange = onCheckedChange
                )
                .semantics { this.contentDescription = label }
        } else {
            modifier
        }
    Canvas(
        modifier = semantics
    ) {
        // Using the shorter side keeps the badge round on non-square canvases: a 48 by 32 canvas
        // gives scale 32/24 ≈ 1.33.
        val scale = minOf(size.width, size.height) / 24f
        val center = Offset(size.width / 2f, size.height / 2f)

        // Grid point (12, 12) maps to the canvas center. At scale 2, grid point (24, 12) lands 24
        // px right of center.
        fun xy(x: Float, y: Float): Offset = Offset(
            center.x + (x - 12f) * scale,
            center.y + (y - 12f) * scale
        )

        if (selected) {
            drawCircle(
                color = primary,
                center = center,
                radius = scale * 10.25f
            )
            // The ring shares the fill's radius, so half the 1.5-unit stroke lies outside it. Its
            // outer edge reaches 10.25 + 0.75 = 11 units, the same extent as the unchecked fill.
            drawCircle(
                color = Color.White,
                center = center,
                radius = scale * 10.25f,
                style = Stroke(width = scale * 1.5f)
            )
            // The check is a closed six-point outline. It is filled by the default `drawPath`
            // style rather than stroked, so its thickness comes from the point coordinates.
            val path = Path().apply {
                val p0 = xy(10.2f, 16.4f)
                moveTo(p0.x, p0.y)
                for ((x, y) in listOf(6.0f to 12.2f, 7.4f to 10.8f, 10.2f to 13.6f, 16.6f to 7.2f, 18.0f to 8.6f)) {
                    val p = xy(x, y)
                    lineTo(p.x, p.y)
                }
                close()
            }
            drawPath(path = path, color = Color.White)
        } else {
            drawCircle(
                color = uncheckedFill,
                center = center,
                radius = scale * 11f
            )
            // A 2-unit stroke at radius 9.5 spans 8.5 to 10.5 units, so the ring sits inside the
            // 11-unit translucent disc.
            drawCircle(
                color = Color.White,
                center = center,
                radius = scale * 9.5f,
                style = Stroke(width = scale * 2f)
            )
        }
    }
}
