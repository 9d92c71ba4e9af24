/*
 * Attaches two pointer-input handlers: one follows a single touch from press to release, the other
 * reacts to wheel scroll events. Both use ViewerEdgeAdjustment.bandWidth to split the width into a
 * left band for brightness, a right band for volume and a middle with no level control. Touch
 * movement is classified by ViewerEdgeGesture into an axis: horizontal gestures navigate on
 * release, and vertical ones in a band report new levels. Callbacks and levels are read through
 * rememberUpdatedState so the long-running coroutines see current values without restarting.
 */
package app.obvoto.shared.gestures

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * Horizontal swipes and wheel scrolls navigate between items; vertical drags and wheel scrolls
 * in the left or right edge band adjust brightness or volume.
 */
@Composable
fun Modifier.musicArtworkNavigation(
    mediaKey: Any?,
    brightness: Float = 1f,
    volume: Float = 1f,
    onBrightness: ((Float) -> Unit)? = null,
    onVolume: ((Float) -> Unit)? = null,
    onNavigate: (Int) -> Unit,
): Modifier {
    // The pointerInput blocks are keyed only on mediaKey or Unit, so without these holders they
    // would keep the lambdas and levels captured when they started.
    val navigate by rememberUpdatedState(onNavigate)
    val currentBrightness by rememberUpdatedState(brightness)
    val currentVolume by rememberUpdatedState(volume)
    val adjustBrightness by rememberUpdatedState(onBrightness)
    val adjustVolume by rememberUpdatedState(onVolume)
    // Changing mediaKey restarts this handler and drops any gesture in progress.
    return this.pointerInput(mediaKey) {
        awaitEachGesture {
            // Using the Initial pass with requireUnconsumed=false lets this handler see the press
            // before children, even if one already consumed it.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            val originX = down.position.x
            val originY = down.position.y
            val bandWidth = ViewerEdgeAdjustment.bandWidth(size.width / 2f, density)
            val control = when {
                originX <= bandWidth -> adjustBrightness
                originX >= size.width - bandWidth -> adjustVolume
                else -> null
            }
            // A middle press also takes the volume branch, but there control is null so startLevel
            // goes unused.
            val startLevel = if (originX <= bandWidth) currentBrightness else currentVolume
            // The threshold is the larger of twice touch slop and 18dp; with an 8px slop at
            // density 2 that is max(16, 36) = 36px.
            val edgeGesture = ViewerEdgeGesture(
                threshold = maxOf(viewConfiguration.touchSlop * 2, 18.dp.toPx()),
                tapSlop = viewConfiguration.touchSlop,
            )
            var done = false
            while (!done) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val tracked = event.changes.firstOrNull { it.id == down.id }
                // A second pressed pointer cancels the gesture.
                val otherPressed = event.changes.any { it.id != down.id && it.pressed }
                // The gesture is cancelled if the tracked pointer disappears, a second finger is
                // down, or another handler consumed it.
                if (tracked == null || otherPressed || tracked.isConsumed) {
                    edgeGesture.cancel()
                    done = true
                } else {
                    // Deltas are measured from the original press, so drag gets the total travel,
                    // not per-event steps.
                    val deltaX = tracked.position.x - originX
                    val deltaY = tracked.position.y - originY
                    edgeGesture.update(deltaX, deltaY)
                    if (edgeGesture.axis == ViewerEdgeGesture.Axis.HORIZONTAL) {
                        tracked.consume()
                        if (!tracked.pressed) {
                            // A swipe ending left of its start gives +1; one ending right of it
                            // gives -1.
                            navigate(if (tracked.position.x < originX) 1 else -1)
                        }
                    }
                    if (control != null && edgeGesture.axis != ViewerEdgeGesture.Axis.HORIZONTAL) {
                        if (edgeGesture.axis == ViewerEdgeGesture.Axis.VERTICAL) {
                            tracked.consume()
                            control(ViewerEdgeAdjustment.drag(startLevel, deltaY, size.height.toFloat()))
                        } else if (tracked.pressed && kotlin.math.abs(deltaY) > viewConfiguration.touchSlop) {
                            tracked.consume()
                        }
                    }
                    if (!tracked.pressed) {
                        done = true
                    }
                }
            }
        }
    }.pointerInput(Unit) {
        // Created once per handler, so its state carries across scroll events.
        val wheelNavigation = ViewerWheelNavigation()
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.type == PointerEventType.Scroll) {
                    val change = event.changes.firstOrNull()
                    if (change != null && !change.isConsumed) {
                        val delta = change.scrollDelta
                        val bandWidth = ViewerEdgeAdjustment.bandWidth(size.width / 2f, density)
                        val control = when {
                            change.position.x <= bandWidth -> adjustBrightness
                            change.position.x >= size.width - bandWidth -> adjustVolume
                            else -> null
                        }
                        // A band scroll adjusts only when vertical motion dominates; a delta of
                        // (1, -3) at the left edge calls wheel(brightness, 3).
                        if (control != null && kotlin.math.abs(delta.y) > kotlin.math.abs(delta.x)) {
                            val current = if (change.position.x <= bandWidth) currentBrightness else currentVolume
                            control(ViewerEdgeAdjustment.wheel(current, -delta.y))
                        } else {
                            // The vertical sign is flipped, the horizontal one is not, and a
                            // result of 0 navigates nowhere.
                            val direction = wheelNavigation.direction(
                                verticalScroll = -delta.y,
                                horizontalScroll = delta.x,
                                timestamp = change.uptimeMillis,
                            )
                            if (direction != 0) {
                                navigate(direction)
                            }
                        }
                        // Every change is consumed once handled, even when no navigation followed.
                        event.changes.forEach { it.consume() }
                    }
                }
            }
        }
    }
}
