/*
 * Runs a folder pair's sync from its list, moves to the Albums tab where the progress dock shows,
 * and stops the run from there. History then lists the run as stopped. The peer is a loopback
 * server socket that takes the connection and never answers, so the run stays in progress until
 * Stop is tapped.
 */
package app.iso.gk.sync

import app.iso.gk.main.FromStart.tap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SyncBannerStopTest {
    @Test
    fun theProgressBannersStopStopsTheRun() {
        ShadowChoreographer.setPaused(true)
        // Kitchen tablet is a silent loopback socket (as in SyncHistoryTest), so the run waits until it is stopped.
        System.setProperty("obvoto.sync.wifi", "10.0.2.1")
        System.setProperty("obvoto.sync.hosts", "10.0.2.2=127.0.0.1")
        val tablet = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        // A nextScheduledAt of Long.MAX_VALUE puts the pair's scheduled run as late as it can be,
        // so the run under test is the one the tap starts.
        val main = startPaired(folderPair("f1", "Trips").copy(nextScheduledAt = Long.MAX_VALUE), port = tablet.localPort)
        main.tap("Kitchen tablet · Expand folder pairs")
        main.tap("Run Sync for Trips")
        main.tap("Albums")
        main.shows("Hide progress")
        main.tap("Stop")
        // The socket closes only after Stop. SyncHistoryTest closes it without Stop and gets
        // "Failed".
        tablet.close()
        main.tap("Sync")
        main.tap("History")
        main.shows("Stopped · Trips")
    }
}
