/*
 * Runs one touch swipe at a time on this element, tracking only the first finger. Each move passes
 * that finger's offset from the down point to an AdjacentTabGesture, and the moves it claims are
 * consumed. On release, the latest onSelect receives the neighbour index if the gesture commits.
 */
package app.obvoto.shared.gestures

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Schimbă tabul cu vecinul său la un swipe orizontal cu un singur deget.
 * `index` = tabul curent, `count` = numărul de taburi, `pass` = faza în care
 * se citesc evenimentele; `onSelect` primește indexul tabului vecin la eliberare.
 */
@Composable
fun Modifier.adjacentTabSwipe(
    index: Int,
    count: Int,
    pass: PointerEventPass = PointerEventPass.Main,
    onSelect: (Int) -> Unit,
): Modifier {
    // Lets the remembered handler call the newest onSelect without being rebuilt.
    val onSelectNow = rememberUpdatedState(onSelect)
    val gestureKey = remember(count, index, pass, onSelectNow) {
        PointerInputEventHandler {
            // Fewer than two tabs, or an index outside -1..count-1, disables swiping entirely.
            if (count < 2 || index !in -1..<count) return@PointerInputEventHandler
            awaitEachGesture {
                // A down that a child already consumed still starts tracking.
                val down = awaitFirstDown(requireUnconsumed = false, pass = pass)
                // Mouse-ul nu declanșează schimbarea de tab.
                if (down.type == PointerType.Mouse) return@awaitEachGesture
                // Density scales the thresholds: at density 2 a swipe is claimed past 48 px and
                // commits at 128 px.
                val gesture = AdjacentTabGesture(index, count, viewConfiguration.touchSlop, density)
                if (!gesture.active) return@awaitEachGesture
                while (true) {
                    val event = awaitPointerEvent(pass)
                    val tracked = event.changes.firstOrNull { it.id == down.id }
                        ?: return@awaitEachGesture
                    // Un al doilea deget apăsat încheie gestul.
                    if (event.changes.any { it.id != down.id && it.pressed }) return@awaitEachGesture
                    // A change consumed by another handler ends tracking.
                    if (tracked.isConsumed) return@awaitEachGesture
                    // Measured from the down point, so the distance adds up over the whole swipe.
                    val dx = tracked.position.x - down.position.x
                    if (!tracked.pressed) {
                        // With index 2 and dx = -80 at density 1, tab 3 is selected. Releasing
                        // short of the commit distance or in the opposite direction selects
                        // nothing.
                        gesture.finish(dx)?.let { target ->
                            // Eliberarea se consumă înainte de selecția tabului.
                            tracked.consume()
                            onSelectNow.value(target)
                        }
                        return@awaitEachGesture
                    }
                    // Returns false and cancels after 400 ms, or when vertical movement beyond the
                    // touch slop outweighs horizontal.
                    if (gesture.move(
                            dx,
                            tracked.position.y - down.position.y,
                            tracked.uptimeMillis - down.uptimeMillis,
                        )
                    ) {
                        tracked.consume()
                    }
                    if (!gesture.active) return@awaitEachGesture
                }
            }
        }
    }
    // Uses the same keys as the remembered handler, so input restarts when the tab position
    // changes.
    return pointerInput(index, count, pass, block = gestureKey)
}
