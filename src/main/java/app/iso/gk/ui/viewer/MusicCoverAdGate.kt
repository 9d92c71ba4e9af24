/*
 * Grants at most one opportunity per playback, around the media midpoint: newPlayback resets state
 * and increments generation, seek and suspendSampling break sampling continuity, and opportunity
 * is polled with the current position.
 */
package app.iso.gk.ui.viewer

class MusicCoverAdGate {
    private var previous = -1L
    private var consumed = false
    private var pending = false
    var generation = 0L
        private set

    fun newPlayback() { generation++; previous = -1L; consumed = false; pending = false }
    fun suspendSampling() { previous = -1L; pending = false }
    fun seek(position: Long, duration: Long) {
        pending = false
        if (duration > 0 && position >= duration / 2) consumed = true
        previous = position
    }
    fun opportunity(position: Long, duration: Long, playing: Boolean, eligible: Boolean, touching: Boolean): Boolean {
        if (duration <= 0 || position < 0) return false
        val half = duration / 2
        // With a duration of 60000 the midpoint is 30000: a step from 29500 to 30200 counts as a
        // crossing, while a jump of more than 2000 ms does not count.
        val crossed = previous in 0 until half && position >= half && position - previous <= 2_000
        if (previous < 0 && position >= half) consumed = true
        previous = position
        if (consumed) return false
        if (crossed) if (playing && eligible) pending = true else consumed = true
        if (!pending) return false
        // An opportunity that is still pending ends up consumed once it becomes ineligible or the
        // position passes 5 seconds beyond the midpoint.
        if (!eligible || position > half + 5_000) { pending = false; consumed = true; return false }
        return (playing && !touching).also { if (it) { pending = false; consumed = true } }
    }
}
