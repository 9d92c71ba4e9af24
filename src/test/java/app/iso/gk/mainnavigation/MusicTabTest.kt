/*
 * Checks the Music tab: three tagged tracks are seeded into the media store, two on album Blue and
 * one on Red. The test checks the album grouping and the category labels, then opens Blue and
 * plays "b". It binds the playback service before the player opens, checks the queue and start
 * index, and favours the song through the activity's FavoritesViewModel.
 */
package app.iso.gk.mainnavigation

import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore
import androidx.lifecycle.ViewModelProvider
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.shownFragment
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.mainnavigation.MusicAlbumsFragment
import androidx.media3.session.MediaSessionService
import app.iso.gk.ui.viewer.MusicPlaybackService
import app.iso.gk.ui.viewer.MusicPlayerActivity
import app.iso.gk.ui.viewer.MusicQueue
import app.iso.gk.viewmodel.FavoritesViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File

/** The Music tab's categories, playing an album and favouring the playing song. */
@RunWith(RobolectricTestRunner::class)
class MusicTabTest {
    private fun start() = FromStart.start {
        // The category tooltips' popups poll their place every frame; a running Choreographer moves the
        // clock one frame per vsync and posts the next at once, so idleFor never ends. Frames wait their time.
        ShadowChoreographer.setPaused(true)
        listOf("a" to "Blue", "b" to "Blue", "c" to "Red").forEach { (name, album) ->
            val file = File(storage, "Music/$name.mp3").apply { parentFile?.mkdirs(); writeBytes(ByteArray(64)) }
            insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
                put("_display_name", file.name); put("_data", file.path); put("_size", 64); put("media_type", 2)
                put("mime_type", "audio/mpeg"); put("title", name); put("album", album); put("artist", "Artist")
            })
        }
    }

    @Test
    fun musicTabGroupsTracksIntoAlbumsAndPlaysOne() {
        val activity = start()
        activity.tap("Music")
        val tab = activity.shownFragment<MusicAlbumsFragment>()
        // Waits until both albums are grouped, because grouping happens after the tab first shows.
        val albums = await { tab.adapter.albums.takeIf { it.size == 2 } }
        assertEquals(mapOf("Blue" to 2, "Red" to 1), albums.associate { it.name to it.mediaItems.size })
        // If "Red" never appears, the current keys are kept so that the next assertion's message
        // shows the screen.
        val screen = runCatching { await { activity.onScreen().keys.takeIf { "Red" in it } } }.getOrElse { activity.onScreen().keys }
        assertTrue(screen.toString(), listOf("Music Albums", "Music Tracks", "Blue", "Red").all { it in screen })
        activity.tap("Blue")
        // The screen entry is an action and is invoked here. A failed wait becomes an error that
        // lists the keys on screen.
        runCatching { await { activity.onScreen()["b"] } }.getOrElse { error("no b: " + activity.onScreen().keys) }()
        // The player binds the playback service, as Android would hand it over.
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(MusicPlaybackService::class.java).create().get()
        // Must happen before the player starts, so that its bind finds this service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicPlaybackService::class.java), service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        val player = FromStart.next(activity, MusicPlayerActivity::class.java)
        // The queue is the whole album Blue, ["a", "b"], and index 1 starts it at "b".
        assertEquals(listOf("a", "b"), MusicQueue.items.map { it.name })
        assertEquals(1, player.intent.getIntExtra("queueIndex", -1))
        await { player.takeIf { "b.mp3" in it.onScreen() } }
        player.tap("Add to Favorites")
        // The activity-scoped ViewModel, shared with the tab, receives the favourite.
        val favorites = ViewModelProvider(activity)[FavoritesViewModel::class.java]
        assertEquals(listOf("b"), await { favorites.favorites.value?.takeIf { it.isNotEmpty() } }.map { it.name })
    }
}
