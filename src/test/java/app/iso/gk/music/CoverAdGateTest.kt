package app.iso.gk.music

import app.iso.gk.ui.viewer.MusicCoverAdSession
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The player's cover ad: one chance per song, when playback walks past the halfway point. */
class CoverAdGateTest {
    private val gate = MusicCoverAdSession.gate

    @Test
    fun oneChancePerSongJustPastHalfwayAndNoneAfterASeekThere() {
        gate.newPlayback()
        assertFalse(gate.opportunity(29_500, 60_000, true, true, false))
        // a finger on the artwork defers it within the window, then it shows once
        assertFalse(gate.opportunity(30_400, 60_000, true, true, true))
        assertTrue(gate.opportunity(30_900, 60_000, true, true, false))
        assertFalse(gate.opportunity(31_400, 60_000, true, true, false))

        gate.newPlayback()
        gate.seek(40_000, 60_000)
        assertFalse(gate.opportunity(40_500, 60_000, true, true, false))

        gate.newPlayback()
        assertFalse(gate.opportunity(29_000, 60_000, true, true, false))
        // a paused or hidden cover at the crossing uses the chance up
        assertFalse(gate.opportunity(30_500, 60_000, false, true, false))
        assertFalse(gate.opportunity(31_000, 60_000, true, true, false))
    }
}
