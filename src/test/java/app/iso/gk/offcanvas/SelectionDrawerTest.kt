/*
 * Tests the selection drawer two ways. One test drives the Albums tab: holding an album tile opens
 * the drawer with a count, range mode plus Select all grows it, and Cancel closes it. The other
 * calls GallerySelection directly to check that a range never grows from an anchor the user has
 * deselected.
 */
package app.iso.gk.offcanvas

import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.utils.GallerySelection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The selection drawer as the Albums tab opens it: count, groups, range mode, actions, cancel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SelectionDrawerTest {
    @Test
    fun drawerCountsTheSelectionSelectsARangeAndCancels() {
        // Three folders give three album tiles: one held, then all selected.
        val activity = FromStart.start {
            add(File(storage, "DCIM/Camera/a.jpg"), TestMediaStore.IMAGE, "image/jpeg")
            add(File(storage, "Pictures/Screenshots/b.jpg"), TestMediaStore.IMAGE, "image/jpeg")
            add(File(storage, "Alpha/c.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        }
        activity.holdView("Camera")
        // The message lists every label on screen, so a wrong count shows what the drawer really
        // says.
        assertTrue(activity.onScreen().keys.toString(), "1 Albums" in activity.onScreen())
        activity.tap("Range selection")
        activity.tap("Alpha")
        activity.tap("Select all")
        // Select all takes every album, so the count goes from 1 to the 3 folders added above.
        assertTrue(activity.onScreen().keys.toString(), "3 Albums" in activity.onScreen())
        activity.tap("Cancel")
        // Cancel closes the drawer, so its controls leave the screen.
        assertFalse("Range selection" in activity.onScreen())
    }

    @Test
    fun aRangeNeverStartsFromADeselectedAnchor() {
        val keys = listOf("a", "b", "c", "d", "e", "f")
        val selection = GallerySelection()
        selection.startRange("a")
        selection.toggle("b")
        // d becomes the pending anchor, then its circle deselects it.
        selection.selectRange("d", keys)
        selection.toggle("d")
        selection.selectRange("f", keys)
        // Expected a, b, f: if the deselected d still anchored the range, d and e would join f.
        assertEquals(listOf("a", "b", "f"), selection.keys)
    }
}
