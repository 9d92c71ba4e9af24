package app.iso.gk.sync

import app.iso.gk.main.FromStart.tap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SyncHistoryTest {
    @Test
    fun aRunShowsItsBannerAndHistoryListsIt() {
        val main = startPaired(folderPair("f1", "Trips"))
        main.tap("Kitchen tablet · Expand folder pairs")
        main.tap("Run Sync for Trips")
        // The run's banner, then its summary: Kitchen tablet is not reachable on this host, so it fails.
        main.shows("Sync queued")
        main.tap("History")
        main.shows("Failed · Trips")
        main.shows("Kitchen tablet · ")
    }
}
