package app.iso.gk.database

import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.MainActivity
import app.iso.gk.viewmodel.FavoritesViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Issue 3, job 2: favorites and their collections kept in the app's GalleryDatabase. */
@RunWith(RobolectricTestRunner::class)
class FavoritesDatabaseTest {
    private val app: App = ApplicationProvider.getApplicationContext()

    private fun media(id: Long) = MediaItemObj(id, Uri.parse("content://media/external/images/media/$id"), "p$id.jpg", "Camera", "/storage/emulated/0/DCIM/Camera", 10, 1, "image/jpeg")

    private fun <T> await(read: () -> T?): T {
        repeat(300) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            read()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }

    @Test
    fun favoritesAndCollectionsAreKeptInTheDatabase() = runBlocking {
        ShadowEnvironment.addExternalDir("emulated")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val model = ViewModelProvider(activity)[FavoritesViewModel::class.java]
        model.favorites.observeForever {}; model.collections.observeForever {}
        model.toggleFavorite(media(1)); model.toggleFavorite(media(2))
        await { model.favorites.value?.takeIf { it.size == 2 } }

        val trips = model.createCollection("Trips")
        val work = model.createCollection("Work")
        model.renameCollection(trips, "Holidays")
        model.reorderCollections(listOf(work)); model.collapseCollection(trips, true)
        val collections = await { model.collections.value?.takeIf { it.size == 2 && it.last().collapsed } }
        assertEquals(listOf("Work", "Holidays"), collections.map { it.name })

        model.moveToCollection(listOf(1L), trips)
        assertEquals(trips, await { model.favorites.value?.single { it.id == 1L }?.favoriteCollectionId })
        // Deleting a collection detaches its favorites instead of dropping them.
        model.deleteCollection(trips)
        assertEquals(listOf("Work"), await { model.collections.value?.takeIf { it.size == 1 } }.map { it.name })
        assertNull(await { model.favorites.value?.takeIf { it.size == 2 } }.single { it.id == 1L }.favoriteCollectionId)

        model.toggleFavorite(media(2))
        assertEquals(listOf(1L), await { model.favorites.value?.takeIf { it.size == 1 } }.map { it.id })
    }

    @Test
    fun recoveryRestoresAFavoriteOnlyWhileItsMarkerIsUnchanged() = runBlocking {
        val db = DatabaseModule.galleryDatabase(app)
        val favorite = media(7).copy(timestampFavorite = 5)
        db.favoriteDAO.insert(favorite)
        val marker = db.favoriteRecoveryDAO.mutation(7)!!
        db.favoriteDAO.delete(favorite)
        // The delete gave the favorite a new revision, so the old marker no longer matches.
        assertTrue(runCatching { db.favoriteRecoveryDAO.recoverMutation(7, marker.revision, "restore", favorite) }.isFailure)
        assertFalse(db.favoriteDAO.isFavorite(7))
        val current = db.favoriteRecoveryDAO.mutation(7)!!
        db.favoriteRecoveryDAO.recoverMutation(7, current.revision, "restore", favorite)
        assertEquals(5L, db.favoriteDAO.find(7)!!.timestampFavorite)
        // Running the same recovery again is a no-op, not a failure.
        db.favoriteRecoveryDAO.recoverMutation(7, current.revision, "restore", favorite)
        assertEquals("restore", db.favoriteRecoveryDAO.mutation(7)!!.owner)
        db.close()
    }
}
