/*
 * Counts up to three quick taps near one another and reports when the third lands. A tap resets
 * the count if it moves beyond slop, is held too long, or starts too late or too far after the
 * previous one.
 */
package app.iso.gk.utils

import kotlin.math.abs

class ViewerTapSequence(
    private val slop: Float,
    private val distance: Float,
    private val timeout: Long
) {
    private var x = 0f
    private var y = 0f
    private var valid = false
    private var count = 0
    private var upTime = 0L

    fun down(px: Float, py: Float, time: Long) {
        // Distance is measured from the previous tap's down point and time from its up. For
        // example, with a timeout of 300 and the last up at 1000, a down at 1250 keeps the count,
        // but one at 1400 resets it.
        if (count > 0 && (time - upTime > timeout ||
                abs(px - x) > distance || abs(py - y) > distance)
        ) cancel()
        x = px
        y = py
        valid = true
    }

    fun move(px: Float, py: Float) {
        if (abs(px - x) > slop || abs(py - y) > slop) cancel()
    }

    fun up(px: Float, py: Float, time: Long, held: Long, maxHold: Long): Boolean {
        move(px, py)
        if (!valid || held > maxHold) {
            cancel()
            return false
        }
        valid = false
        upTime = time
        count++
        if (count == 3) {
            cancel()
            return true
        }
        return false
    }

    fun finish(): Int {
        return count.also { cancel() }
    }

    fun cancel() {
        count = 0
        valid = false
    }
}
