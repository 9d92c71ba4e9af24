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
class SyncHistoryTest {
    @Test
    fun aRunShowsItsProgressAndBannerAndHistoryListsIt() {
        // The progress dock animates while a sync runs; its frames then follow the test's clock.
        ShadowChoreographer.setPaused(true)
        // Kitchen tablet's address leads to a loopback socket (the README's test settings) that
        // takes the connection and never answers, so the run keeps going until it is closed.
        System.setProperty("obvoto.sync.wifi", "10.0.2.1")
        System.setProperty("obvoto.sync.hosts", "10.0.2.2=127.0.0.1")
        val tablet = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        val main = startPaired(folderPair("f1", "Trips").copy(nextScheduledAt = Long.MAX_VALUE), port = tablet.localPort)
        main.tap("Kitchen tablet · Expand folder pairs")
        main.tap("Run Sync for Trips")
        main.shows("Preparing Trips")
        main.shows("Stop Sync for Trips")
        // The dock shows the running sync on every tab.
        main.tap("Albums")
        main.shows("Hide progress")
        main.shows("Counting files")
        tablet.close()
        main.shows("Sync queued")
        // The run then fails, and History lists it.
        main.tap("Sync")
        main.tap("History")
        main.shows("Failed · Trips")
        main.shows("Kitchen tablet · ")
    }
}
