/*
 * With one stored pair and one paired device, the free edition refuses a second pair and a second
 * device and leads its Pro setting to Subscribe.
 */
package app.iso.gk.sync

import app.iso.gk.main.FromStart.tap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SyncLimitsTest {
    @Test
    fun freeEditionHoldsOneFolderPairAndOneDeviceAndOffersPro() {
        val main = startPaired(folderPair("f1", "Trips"))
        main.tap("Kitchen tablet · Expand folder pairs")
        main.tap("+ Add folder pair")
        main.tap("Use the obvoTo Sync folder")
        main.shows("Free sync supports one folder pair total. Upgrade to Pro to add more.")
        // The store still holds the single pair, so the refusal is more than a message.
        assertEquals(1, pairs().size)
        main.tap("OK")
        main.tap("Devices")
        main.shows("Free sync supports one paired device. Upgrade to Pro to add another.")
        main.tap("Settings")
        main.tap("Private server notifications · Pro")
        main.shows("Subscribe")
    }
}
