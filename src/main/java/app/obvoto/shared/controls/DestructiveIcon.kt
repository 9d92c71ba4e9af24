/*
 * Builds a painter that takes its size and drawing from another painter but forces its own fixed
 * tint.
 */
package app.obvoto.shared.controls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

// Wraps a painter so it always draws tinted red, ignoring any color filter applied from outside.
@Composable
fun trashPainter(source: Painter): Painter = remember(source) {
    // Keyed on source, so a new wrapper is made only when a different painter is passed.
    object : Painter() {
        override val intrinsicSize: Size
            get() = source.intrinsicSize

        override fun DrawScope.onDraw() {
            with(source) {
                // The source is drawn at this painter's full bounds with the fixed tint, so no
                // outer filter reaches it.
                draw(size = size, colorFilter = ColorFilter.tint(Color(0xFFE53935)))
            }
        }

        /**
         * Returning true tells Compose the filter was handled, so the incoming filter is dropped
         * rather than applied.
         */
        override fun applyColorFilter(colorFilter: ColorFilter?): Boolean = true
    }
}
