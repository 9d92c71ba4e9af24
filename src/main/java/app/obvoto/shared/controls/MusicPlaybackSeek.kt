/*
 * Shows a seek slider for one item that keeps its own dragged position while the user drags,
 * passing it to onPreview, and calls onSeek only when the drag finishes. While a dragged value
 * exists it replaces the incoming position. Finishing the drag clears that value and the preview,
 * so the slider follows the external position again.
 */
package app.obvoto.shared.controls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
fun MusicPlaybackSeek(
    itemKey: String,
    position: Double,
    duration: Double,
    onSeek: (Double) -> Unit,
    modifier: Modifier = Modifier,
    onPreview: (Double?) -> Unit = {},
) {
    // Keyed by itemKey, so a drag still in progress is dropped when the shown item changes.
    val draggedPosition = remember(itemKey) { mutableStateOf<Double?>(null) }
    // Lets the dispose block call the latest onPreview rather than the one captured when the
    // effect started.
    val previewCallback by rememberUpdatedState(onPreview)
    // Clear any pending preview when the item changes or this leaves the composition.
    DisposableEffect(itemKey) {
        onDispose {
            previewCallback(null)
        }
    }
    // Non-finite or non-positive durations become 0.0. For example, a NaN duration gives 0.0,
    // which disables the slider.
    val sanitizedDuration =
        if (!duration.isFinite() || duration <= 0.0) {
            0.0
        } else {
            duration
        }
    val requestedPosition = draggedPosition.value ?: position
    val sanitizedPosition =
        when {
            // A NaN or infinite position shows as 0.0. Other values are clamped, so position 250
            // with duration 200 shows 200.
            !requestedPosition.isFinite() -> 0.0
            else -> requestedPosition.coerceIn(0.0, sanitizedDuration)
        }
    val updateDraggedPosition =
        remember(draggedPosition, onPreview) {
            { nextPosition: Float ->
                draggedPosition.value = nextPosition.toDouble()
                onPreview(draggedPosition.value)
            }
        }
    val finishDrag =
        remember(draggedPosition, onSeek, sanitizedDuration, onPreview) {
            {
                // Clamped again because the duration may change during the drag. When no dragged
                // value exists, no seek is sent.
                draggedPosition.value?.let { value ->
                    onSeek(value.coerceIn(0.0, sanitizedDuration))
                }
                draggedPosition.value = null
                onPreview(null)
            }
        }
    SettingsSlider(
        label = "Playback position",
        value = sanitizedPosition.toFloat(),
        onValueChange = updateDraggedPosition,
        modifier = modifier,
        valueRange = 0f..sanitizedDuration.toFloat().coerceAtLeast(1f),
        enabled = sanitizedDuration > 0.0,
        onValueChangeFinished = finishDrag,
    )
}
