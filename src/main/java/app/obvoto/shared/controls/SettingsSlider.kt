/*
 * Wraps the Material 3 slider with a round thumb and a track drawn on a canvas, while the caller
 * keeps owning the value. The incoming value is clamped before both the slider and the track use
 * it, so the drawn fill always matches the slider position. While enabled, the thumb and the
 * filled part use the active color; when disabled, both use the inactive color. The range is
 * checked on every composition.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** Material slider with a custom thumb and track; the value stays owned by the caller and is clamped to the range. */
@Composable
fun SettingsSlider(label: String, value: Float, onValueChange: (Float) -> Unit, modifier: Modifier = Modifier, valueRange: ClosedFloatingPointRange<Float> = 0f..1f, steps: Int = 0, enabled: Boolean = true, activeTrackColor: Color = MaterialTheme.colorScheme.primary, inactiveTrackColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = .24f), onValueChangeFinished: (() -> Unit)? = null) {
    // Fails with IllegalArgumentException unless the range is finite and has positive width, which
    // keeps the division on the fraction line from being by zero.
    require(valueRange.start.isFinite() && valueRange.endInclusive.isFinite() && valueRange.endInclusive > valueRange.start)
    // For example, 1.3 in 0..1 becomes 1.0.
    val sanitized = value.coerceIn(valueRange.start, valueRange.endInclusive)
    Slider(value = sanitized, onValueChange = onValueChange, modifier = modifier.fillMaxWidth().heightIn(48.dp).semantics { contentDescription = label }, enabled = enabled, valueRange = valueRange, steps = steps, onValueChangeFinished = onValueChangeFinished, thumb = { Box(Modifier.size(20.dp).background(if (enabled) activeTrackColor else inactiveTrackColor, CircleShape)) }, track = { Canvas(Modifier.fillMaxWidth().height(4.dp)) {
        // For example, range 10..20 with value 15 gives 0.5.
        val fraction = (sanitized - valueRange.start) / (valueRange.endInclusive - valueRange.start)
        // In right-to-left layouts the fill starts at the right edge.
        val rtl = layoutDirection == LayoutDirection.Rtl
        val start = if (rtl) size.width else 0f
        val end = if (rtl) 0f else size.width
        // The full inactive line is drawn first, then the active segment on top of it; the stroke
        // width equals the 4dp canvas height.
        drawLine(inactiveTrackColor, Offset(start, size.height / 2f), Offset(end, size.height / 2f), size.height, StrokeCap.Round)
        // For example, in RTL with width 200 and fraction 0.25, the fill ends at 200 +
        // (-200)(0.25) = 150.
        drawLine(if (enabled) activeTrackColor else inactiveTrackColor, Offset(start, size.height / 2f), Offset(start + (end - start) * fraction, size.height / 2f), size.height, StrokeCap.Round)
    } })
}
