package app.iso.gk.sync

import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.billing.ProAccess
import app.iso.gk.billing.ProStatus
import app.iso.gk.billing.verifiedGrant
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.tap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SyncScreenTest {
    @Test
    fun syncScreenShowsStoredStateAddsAndReordersFolderPairs() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Pro (set by this test alone) allows more than one folder pair, so there is an order to change.
        ProAccess.publish(verifiedGrant(ProStatus.ACTIVE, 86_400_000L, 0L, SystemClock.elapsedRealtime()))
        val main = startPaired(folderPair("f1", "Trips"))
        main.tap("Kitchen tablet · Expand folder pairs")
        main.shows("Options for Trips")
        main.tap("+ Add folder pair")
        main.tap("Use the obvoTo Sync folder")
        main.tap("Save")
        await { pairs().takeIf { it.size == 2 } }
        main.shows("Folder shared")
        main.tap("OK")
        // A drag of the handles ends in this call, which the screen's reorder list makes on drop.
        DeviceSync.reorderFolders(app, "pair-1", pairs().map { it.id }.reversed())
        assertEquals("f1", pairs().last().id)
        // Each page shows what the store holds.
        main.tap("Devices")
        main.shows("1 of 10 paired devices")
        main.shows("Wi-Fi / hotspot · nearby · 2 folders")
        main.tap("History")
        main.shows("No sync history yet.")
        main.tap("About")
        main.shows("How Device Sync works")
    }
}
