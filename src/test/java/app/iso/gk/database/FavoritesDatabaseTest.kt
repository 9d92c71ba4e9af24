/*
 * Tests favorites three ways: through the started program's screens and FavoritesViewModel,
 * through the favorite and recovery DAOs of the database that DatabaseModule builds, and through
 * AlbumFavorites over a database file that has no tables yet. The screen test drives taps and
 * typing with the FromStart helpers. Before each next step it waits with await until the view
 * model's live values reach the expected shape, because the writes land asynchronously. The
 * recovery test relies on each insert or delete giving a favorite a new revision in its marker,
 * and on recoverMutation accepting only the current revision.
 */
package app.iso.gk.database

import android.app.Activity
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.main.App
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.idle
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.shownFragment
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.FromStart.type
import app.iso.gk.main.TestMediaStore
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.album.AlbumInfoFragment
import app.iso.gk.ui.mainnavigation.FavoritesFragment
import app.iso.gk.utils.AlbumFavorites
import app.iso.gk.viewmodel.FavoritesViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Favorites and their collections kept in the app's GalleryDatabase. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class FavoritesDatabaseTest {
    /**
     * The Robolectric application, typed as App so the test can read its libraryViewModel.
     */
    private val app: App = ApplicationProvider.getApplicationContext()

    /**
     * Waits until the label is among those onScreen reports, then taps it, so a collection row
     * that appears only after a database write is not tapped too early.
     */
    private fun Activity.tapWhenShown(text: String) = tap(await { text.takeIf { it in onScreen() } })

    @Test
    fun favoritesAreKeptAndOrganizedInCollections() {
        val activity = FromStart.start {
            add(File(storage, "DCIM/Camera/p1.jpg"), TestMediaStore.IMAGE, "image/jpeg")
            add(File(storage, "DCIM/Camera/p2.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        }
        val model = ViewModelProvider(activity)[FavoritesViewModel::class.java]
        // Waits for both photos, then sorts by name so p1 is p1.jpg and p2 is p2.jpg, whatever
        // order the library lists them in.
        val (p1, p2) = await { app.libraryViewModel.mediaItems.value?.takeIf { it.size == 2 } }.sortedBy { it.name }
        // Albums tab -> Camera -> select both (what a long press and a tap do) -> Favorite.
        activity.tap("Camera")
        val album = activity.shownFragment<AlbumInfoFragment>()
        // Puts both ids into the album's selection directly, keyed by the id as a string, instead
        // of performing the gestures.
        album.selection.toggle(p1.id.toString()); album.selection.toggle(p2.id.toString())
        // Settles pending work so the selection's effect on the screen is in place before Favorite
        // is tapped.
        idle()
        activity.tap("Favorite")
        await { model.favorites.value?.takeIf { it.size == 2 } }

        // Favorites tab -> Collections sheet: create two, rename one, collapse it.
        activity.tap("Favorites")
        activity.tap("Collections")
        activity.tap("Create collection"); activity.type("Trips"); activity.tap("Create")
        activity.tap("Create collection"); activity.type("Work"); activity.tap("Create")
        // A new collection holds no items, so its row is found as "Trips (0)", and after the
        // rename as "Holidays (0)".
        activity.tapWhenShown("Trips (0)"); activity.tap("Rename"); activity.type("Holidays"); activity.tap("Save")
        activity.tapWhenShown("Holidays (0)"); activity.tap("Collapse")
        // The wait passes only once both the rename and the collapse have landed; made keeps this
        // order, so made[0] is Holidays and made[1] is Work.
        val made = await { model.collections.value?.takeIf { list -> list.map { it.name } == listOf("Holidays", "Work") && list[0].collapsed } }
        // Dragging a handle hands the new order to the sheet's onReorder, the view model's reorderCollections.
        model.reorderCollections(listOf(made[1].id, made[0].id))
        assertEquals(listOf("Work", "Holidays"), await { model.collections.value?.takeIf { it[0].name == "Work" } }.map { it.name })
        activity.tap("Done")

        // Select a favorite in the tab -> Move to collection -> Holidays.
        val tab = activity.shownFragment<FavoritesFragment>()
        tab.adapter.selection!!.toggle(p1.id.toString())
        idle()
        activity.tap("Move to collection")
        activity.tapWhenShown("Holidays (0)")
        // p1's favoriteCollectionId must become Holidays' id; single fails the test if p1 is
        // missing from the favorites or appears more than once.
        assertEquals(made[0].id, await { model.favorites.value?.single { it.id == p1.id }?.favoriteCollectionId })
    }

    @Test
    fun recoveryRestoresAFavoriteOnlyWhileItsMarkerIsUnchanged() = runBlocking {
        val db = DatabaseModule.galleryDatabase(app)
        // Built directly with id 7 and a favorite timestamp of 5, so the restore can be checked by
        // that value.
        val favorite = MediaItemObj(7, Uri.parse("content://media/external/images/media/7"), "p7.jpg", "Camera", "/storage/emulated/0/DCIM/Camera", 10, 1, "image/jpeg")
            .copy(timestampFavorite = 5)
        db.favoriteDAO.insert(favorite)
        // The marker that the insert left for id 7; its revision goes stale at the delete below.
        val marker = db.favoriteRecoveryDAO.mutation(7)!!
        db.favoriteDAO.delete(favorite)
        // The delete gave the favorite a new revision, so the old marker no longer matches.
        assertTrue(runCatching { db.favoriteRecoveryDAO.recoverMutation(7, marker.revision, "restore", favorite) }.isFailure)
        // The refused recovery changed nothing: the delete still stands.
        assertFalse(db.favoriteDAO.isFavorite(7))
        val current = db.favoriteRecoveryDAO.mutation(7)!!
        db.favoriteRecoveryDAO.recoverMutation(7, current.revision, "restore", favorite)
        assertEquals(5L, db.favoriteDAO.find(7)!!.timestampFavorite)
        // Running the same recovery again is a no-op, not a failure.
        db.favoriteRecoveryDAO.recoverMutation(7, current.revision, "restore", favorite)
        // The marker now names the owner passed to the recovery.
        assertEquals("restore", db.favoriteRecoveryDAO.mutation(7)!!.owner)
        db.close()
    }

    @Test
    fun albumFavoritesWorkAfterAFirstStartStoppedBeforeItsTables() {
        // The first start made the file, then stopped before the table-creating transaction.
        val file = app.getDatabasePath("album-metadata-v1.db").apply { parentFile!!.mkdirs() }
        // Creating and closing an empty database leaves the file in place with no tables in it.
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null).close()
        AlbumFavorites.set(app, listOf("/storage/emulated/0/DCIM/Camera"), true)
        // Both set and keys work on that empty file, and keys reads back exactly the one path
        // stored.
        assertEquals(setOf("/storage/emulated/0/DCIM/Camera"), AlbumFavorites.keys(app))
    }
}
