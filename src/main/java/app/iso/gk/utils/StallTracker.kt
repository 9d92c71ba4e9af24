/*
 * Reports each stall once: poll returns true the first time the app is in the foreground and not
 * debugging with ageMs at or above the threshold. It then returns false until a poll that is not
 * stalled resets it.
 */
package app.iso.gk.utils

class StallTracker(private val thresholdMs: Long = 5_000L) {
    private var reported = false

    fun poll(ageMs: Long, foreground: Boolean, debugging: Boolean): Boolean {
        if (!foreground || ageMs < thresholdMs || debugging) {
            reported = false
            return false
        }
        if (reported) return false
        reported = true
        return true
    }
}
