/*
 * Turns raw touch events on a view into single, double or triple tap callbacks, using
 * ViewerTapSequence with the system slops and timeouts. A triple fires at once on the third up.
 * One or two taps are reported by a delayed runnable, and each new down removes it first, so it
 * runs only after a pause.
 */
package app.iso.gk.utils

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import java.lang.Runnable

class ViewerTripleTap(
    private val view: View,
    private val single: () -> Unit,
    private val double: () -> Unit = single,
    private val triple: () -> Unit
) {
    private val configuration = ViewConfiguration.get(view.context)
    private val sequence = ViewerTapSequence(
        configuration.scaledTouchSlop.toFloat(),
        configuration.scaledDoubleTapSlop.toFloat(),
        ViewConfiguration.getDoubleTapTimeout().toLong()
    )
    private val finish = Runnable {
        // A count of 0, left by a cancelled or rejected tap, matches no branch. Two accepted taps
        // followed by silence for the double-tap timeout give 2 and call double.
        when (sequence.finish()) {
            1 -> single()
            2 -> double()
        }
    }

    fun cancel() {
        view.removeCallbacks(finish)
        sequence.cancel()
    }

    fun onTouch(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                view.removeCallbacks(finish)
                sequence.down(event.rawX, event.rawY, event.eventTime)
            }

            MotionEvent.ACTION_UP -> {
                val accepted = sequence.up(
                    event.rawX,
                    event.rawY,
                    event.eventTime,
                    event.eventTime - event.downTime,
                    ViewConfiguration.getLongPressTimeout().toLong()
                )
                if (accepted) triple() else view.postDelayed(
                    finish,
                    ViewConfiguration.getDoubleTapTimeout().toLong()
                )
            }

            MotionEvent.ACTION_MOVE -> sequence.move(event.rawX, event.rawY)
            // A second finger cancels the sequence and any pending callback.
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_DOWN -> cancel()
        }
    }
}
