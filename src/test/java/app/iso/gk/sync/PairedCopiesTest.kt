package app.iso.gk.sync

import app.iso.gk.main.FromStart.tap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Two paired copies of the app, each started from App + MainActivity, reach each other's sync server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PairedCopiesTest {
    @Test
    fun eachCopyReachesTheOtherOverThePairedWire() {
        val (a, b) = startBothCopies()
        // Each copy's presence check authenticates with the pair key on the other's server (a ping).
        a.tap("Devices")
        a.shows("Connected · ready to sync")
        b.tap("Devices")
        b.shows("Connected · ready to sync")
    }
}
