package app.obvoto.shared.gestures

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import app.iso.gk.utils.GridPinchSteps

/**
 * A two-finger pinch that reports grid-column steps, counted by [GridPinchSteps], to [onStep].
 */
fun Modifier.columnPinch(onStep: (steps: Int) -> Unit): Modifier = columnPinch(
    resolve = { _: Offset -> Unit },
    onStep = { _: Unit, steps: Int -> onStep(steps) },
)

/**
 * One pinch for one column setting out of several: each gesture resolves its target once, via
 * [resolve], which is handed the pointers' centroid when two or more are first down together;
 * [onStep] then receives that same [T] with each non-zero step count. Events are read on [pass].
 */
fun <T> Modifier.columnPinch(
    resolve: (Offset) -> T,
    pass: PointerEventPass = PointerEventPass.Main,
    onStep: (arm: T, steps: Int) -> Unit,
): Modifier = composed {
    // These hold the latest lambdas, so the gesture loop, restarted only when pass changes, never
    // calls a stale resolve or onStep.
    val targetAt by rememberUpdatedState(resolve)
    val action by rememberUpdatedState(onStep)
    pointerInput(pass) {
        awaitEachGesture {
            // Starts even when a child has already consumed the down.
            awaitFirstDown(requireUnconsumed = false)
            // A fresh counter per gesture, begun at the same 1 that factor starts from.
            val pinch = GridPinchSteps()
            pinch.begin(1f)
            // This gesture's own zoom factor, starting at 1 for every gesture.
            var factor = 1f
            var owner: T? = null
            var resolved = false
            while (true) {
                val event = awaitPointerEvent(pass)
                val pointersDown = event.changes.count { it.pressed }
                if (pointersDown >= 2) {
                    // The target is chosen once, at the first event with two fingers pressed;
                    // later centroid moves never retarget.
                    if (!resolved) {
                        owner = targetAt(event.calculateCentroid(useCurrent = true))
                        resolved = true
                    }
                    // Per-event zooms multiply into the zoom since the gesture began.
                    factor *= event.calculateZoom()
                    val steps = pinch.update(factor)
                    val arm = owner
                    // A null target gets no steps.
                    if (steps != 0 && arm != null) action(arm, steps)
                    // Claim the multi-finger event so nothing beneath reacts to it.
                    event.changes.forEach { it.consume() }
                }
                // Only lifting every finger ends the gesture; dropping to one finger pauses
                // stepping without resetting factor.
                if (event.changes.none { it.pressed }) break
            }
        }
    }
}
