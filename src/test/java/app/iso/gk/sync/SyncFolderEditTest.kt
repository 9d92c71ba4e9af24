/*
 * Renames a stored folder pair through its Options editor, declines the run-now prompt, then
 * removes the pair. After removal the empty-list hint must show and the confirmation must be gone.
 */
package app.iso.gk.sync

import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.enter
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SyncFolderEditTest {
    @Test
    fun aFolderPairIsEditedAndRemovedFromItsOptions() {
        val main = startPaired(folderPair("f1", "Trips"))
        main.tap("Kitchen tablet · Expand folder pairs")
        main.tap("Options for Trips")
        main.tap("Edit")
        // The editor shows the stored pair: the device it pairs with.
        main.shows("Folder on paired device")
        main.shows("Kitchen tablet")
        main.enter("Name", "Trip photos")
        main.tap("Save")
        main.shows("Run sync for Trip photos now?")
        main.tap("Later")
        // The name is read back from the store rather than the screen, so it proves Save persisted
        // it even though the run was declined.
        assertEquals("Trip photos", pairs().single().name)
        main.tap("Remove")
        main.shows("Remove folder from sync?")
        // The first Remove opens the confirmation; this tap is the confirmation's own Remove.
        main.tap("Remove")
        // The lambda is true only once the store's pair list is empty.
        await { pairs().ifEmpty { null } == null }
        main.shows("Add a folder to choose what to sync with this device.")
        // The confirmation closes once the pair is removed.
        assertFalse(main.onScreen().keys.any { it.startsWith("Remove folder from sync?") })
    }
}
