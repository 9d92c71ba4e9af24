@file:JvmName("FavoriteSongColumnsKt")

package app.obvoto.shared.gestures

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Adjusts columns; each threshold re-bases so one drag crosses multiple settings without losing excess.
 * [onStep] receives the -1 or +1 direction ready for [FavoriteSongColumns.bounded].
 */
@Composable
fun Modifier.favoriteSongColumnDrag(enabled: Boolean, onStep: (Int) -> Unit): Modifier {
    // Called before the early return so the remembered slot stays the same when enabled toggles.
    val current = rememberUpdatedState(onStep)
    if (!enabled) return this
    return pointerInput(Unit) {
        // At density 2 this is 128 px; a 300 px leftward drag sends +1 twice and keeps -44 px.
        val threshold = 64.dp.toPx()
        var accumulated = 0f
        // Only horizontal drags are detected; a rightward drag steps by -1, a leftward one by +1.
        detectHorizontalDragGestures(
            onDragStart = { accumulated = 0f },
            onHorizontalDrag = { change, amount ->
                // Consume so the drag is not handled again further down.
                change.consume()
                accumulated += amount
                while (abs(accumulated) >= threshold) {
                    val direction = if (accumulated > 0f) 1 else -1
                    current.value(-direction)
                    // Removing exactly one threshold keeps the excess toward the next step.
                    accumulated -= direction * threshold
                }
            }
        )
    }
}
