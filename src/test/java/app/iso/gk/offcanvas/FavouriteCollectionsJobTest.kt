/*
 * Runs a user job from a fresh MainActivity holding three images in two folders. It opens
 * Favorites, then Collections, creates a collection named "Trips", and waits for that name to
 * show. The last button is clicked with press, which looks for Compose nodes on every shown
 * window, dialogs included.
 */
package app.iso.gk.offcanvas

import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.FromStart.type
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** A favourite collection made from the Favorites tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class FavouriteCollectionsJobTest {
    /**
     * Two folders with images give the library something to list before the Favorites tab is
     * opened.
     */
    private fun start(): MainActivity = FromStart.start {
        add(File(storage, "DCIM/Camera/a.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "DCIM/Camera/b.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "Pictures/Screenshots/c.jpg"), TestMediaStore.IMAGE, "image/jpeg")
    }

    @Test
    fun favouriteCollectionIsCreatedFromTheFavoritesTab() {
        val activity = start()
        activity.tap("Favorites")
        activity.tap("Collections")
        activity.tap("Create collection")
        activity.type("Collection name", "Trips")
        activity.press("Create")
        // takeIf gives null until "Trips" is among the on-screen labels, so await keeps checking
        // rather than failing at once.
        await { activity.onScreen().takeIf { "Trips" in it } }
    }
}
