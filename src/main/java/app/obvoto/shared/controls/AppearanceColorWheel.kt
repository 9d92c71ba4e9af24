/*
 * Draws a round hue and saturation picker with a brightness slider underneath and reports each
 * picked color through a callback. The picker's state is held in one remembered WheelColor. Taps,
 * drags and slider moves all pass through choose, which updates that state, records the emitted
 * ARGB and calls the newest callback. A color coming in from outside rebuilds the state only when
 * its ARGB differs from the last emitted value.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.ranges.coerceAtMost

@Composable
fun AppearanceColorWheel(color: Color, onColor: (Color) -> Unit, compact: Boolean = false) {
    val wheel = remember { mutableStateOf(WheelColor.from(color)) }
    val lastEmitted = remember { mutableIntStateOf(color.toArgb()) }
    // The pointerInput(Unit) blocks never restart, so they read the callback through this state to
    // reach the latest onColor.
    val currentOnColor = rememberUpdatedState(onColor)
    // Only resync from outside when the color isn't the one this wheel just emitted, so the hue is kept.
    LaunchedEffect(color) {
        val argb = color.toArgb()
        if (argb != lastEmitted.intValue) {
            wheel.value = WheelColor.from(color, wheel.value.hue)
            lastEmitted.intValue = argb
        }
    }
    val brightness = wheel.value.brightness
    // Seven stops run through hues 0, 60, 120, 180, 240, 300 and then 0 again, because it % 6
    // wraps index 6 back to 0 and closes the sweep. The list is rebuilt only when brightness
    // changes.
    val hueStops = remember(brightness) { (0..6).map { Color.hsv((it % 6) * 60f, 1f, wheel.value.brightness) } }
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(240.dp)
            .semantics { contentDescription = "Primary color wheel" }
            .pointerInput(Unit) { detectTapGestures { choosePoint(wheel, lastEmitted, currentOnColor, it, Offset(size.width / 2f, size.height / 2f), minOf(size.width, size.height) / 2f) } }
            .pointerInput(Unit) { detectDragGestures { change, _ -> change.consume(); choosePoint(wheel, lastEmitted, currentOnColor, change.position, Offset(size.width / 2f, size.height / 2f), minOf(size.width, size.height) / 2f) } }) {
            val radius = size.minDimension / 2f
            val edge = Color(wheel.value.brightness, wheel.value.brightness, wheel.value.brightness)
            drawCircle(brush = Brush.sweepGradient(hueStops), radius = radius)
            // The center is gray at the current brightness and fades to transparent at the rim, so
            // saturation rises outward.
            drawCircle(brush = Brush.radialGradient(listOf(edge, edge.copy(alpha = 0f)), radius = radius), radius = radius)
            // The screen's y axis points down, so the angle grows clockwise, the same direction
            // atan2 uses in choosePoint.
            val angle = wheel.value.hue * PI / 180
            val distance = radius * wheel.value.saturation
            val point = center + Offset(cos(angle).toFloat() * distance, sin(angle).toFloat() * distance)
            // The marker is filled with the incoming color parameter, not the wheel state.
            drawCircle(color = color, radius = 10.dp.toPx(), center = point)
            // The ring is black around lighter fills and white otherwise, so it stays visible.
            drawCircle(color = if (color.luminance() > 0.179) Color.Black else Color.White, radius = 11.dp.toPx(), center = point, style = Stroke(2.dp.toPx()))
        }
    }
    Text("Brightness", style = if (compact) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.labelLarge)
    Slider(
        value = wheel.value.brightness,
        onValueChange = { choose(wheel, lastEmitted, currentOnColor, wheel.value.copy(brightness = it)) },
        modifier = Modifier.fillMaxWidth().then(if (compact) Modifier.height(36.dp) else Modifier).semantics { contentDescription = "Color brightness" })
}

private fun choose(
    wheel: MutableState<WheelColor>,
    lastEmitted: MutableIntState,
    onColor: State<(Color) -> Unit>,
    color: WheelColor,
) {
    wheel.value = color
    val rgb = color.rgb()
    // The ARGB is recorded before the callback, so when the caller passes this color back in, the
    // LaunchedEffect sees a match and keeps the hue.
    lastEmitted.intValue = rgb.toArgb()
    onColor.value(rgb)
}

private fun choosePoint(
    wheel: MutableState<WheelColor>,
    lastEmitted: MutableIntState,
    onColor: State<(Color) -> Unit>,
    position: Offset,
    center: Offset,
    radius: Float,
) {
    // A zero-size area would make the division below meaningless.
    if (radius <= 0f) return
    val delta = position - center
    // atan2 returns -180 to 180 degrees, and adding 360 before the modulo maps this to 0 up to
    // 360. For example, a point straight above the center gives -90, which becomes 270.
    val hue = ((atan2(delta.y, delta.x) * 180 / PI).toFloat() + 360f) % 360f
    // Touches past the rim or in the canvas corners are clamped to 1. With a radius of 100, a
    // distance of 150 gives 1.
    val saturation = (hypot(delta.x.toDouble(), delta.y.toDouble()).toFloat() / radius).coerceAtMost(1f)
    // Brightness is carried over from the current state.
    choose(wheel, lastEmitted, onColor, wheel.value.copy(hue = hue, saturation = saturation))
}
