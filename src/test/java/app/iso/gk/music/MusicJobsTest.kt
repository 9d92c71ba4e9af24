package app.iso.gk.music

import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.idle
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.viewer.MusicLibraryActivity
import app.iso.gk.ui.viewer.MusicPlaybackService
import app.iso.gk.ui.viewer.MusicPlayerActivity
import app.iso.gk.ui.viewer.MusicPlaylists
import app.iso.gk.ui.viewer.MusicTagsActivity
import app.iso.gk.ui.viewer.ViewerMusicBridge
import app.iso.gk.widgets.MusicMiniWidget
import app.iso.gk.widgets.MusicWidget
import app.iso.gk.widgets.MusicWideWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * Issue 13's jobs from the launcher's Music entry (App, then MusicLibraryActivity): a song -> the player and its
 * playback service. (The Music tab of MainActivity never settles under Robolectric: its first frames keep the looper busy.)
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class MusicJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val songs = listOf("Morning rain" to "Blue", "Night drive" to "Blue", "Red sky" to "Red")

    /** Android binds the media session service the player's controller asks for. */
    private val service = Robolectric.buildService(MusicPlaybackService::class.java)

    @Before
    fun service() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicPlaybackService::class.java),
            service.create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
    }

    @After
    fun stop() { service.destroy() }

    private fun start() = FromStart.start {
        songs.forEach { (title, album) ->
            val file = File(storage, "Music/$title.mp3").apply { parentFile?.mkdirs() }
            ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=20", "-metadata", "title=$title",
                "-metadata", "album=$album", "-metadata", "artist=Ann", file.path).inheritIO().start().waitFor()
            val id = add(file, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, "audio/mpeg", duration = 20_000)
            update(MediaStore.Files.getContentUri("external", id), ContentValues().apply { put("title", title); put("album", album); put("artist", "Ann") }, null, null)
        }
    }

    /** The launcher's Music entry (App, then MusicLibraryActivity) -> song [title]: the player the app opens. */
    private fun play(title: String = "Night drive"): MusicPlayerActivity {
        start().finish()
        val library = Robolectric.buildActivity(MusicLibraryActivity::class.java).setup().get()
        library.tapStarting("♫  $title")
        return FromStart.next(library, MusicPlayerActivity::class.java)
    }

    private fun controller() = await { ViewerMusicBridge.music?.takeIf { it.mediaItemCount > 0 } }

    @Test
    fun aSongPlaysFromTheMusicListWithItsControlsAndQueue() {
        val player = play()
        val music = controller()
        assertEquals(3, music.mediaItemCount)
        assertEquals("Night drive.mp3", music.currentMediaItem?.mediaMetadata?.displayTitle?.toString())
        player.tap("Next track")
        assertEquals(2, music.currentMediaItemIndex)
        player.tap("Shuffle off")
        assertTrue(music.shuffleModeEnabled)
        player.tapStarting("Repeat off")
        assertEquals(Player.REPEAT_MODE_ONE, music.repeatMode)
        player.tap("Play")
        assertTrue(music.playWhenReady)
    }

    @Test
    fun theLauncherMusicListSearchesOpensASongAndOffersOpenAudioFile() {
        start().finish()
        val launcher = app.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)
            .map { it.activityInfo.name }
        assertTrue(MusicLibraryActivity::class.java.name in launcher)
        val library = Robolectric.buildActivity(MusicLibraryActivity::class.java).setup().get()
        await { library.onScreen().keys.firstOrNull { "Red sky.mp3" in it } }
        var search: androidx.appcompat.widget.SearchView? = null
        fun find(v: View) { if (v is androidx.appcompat.widget.SearchView) search = v else if (v is android.view.ViewGroup) (0 until v.childCount).forEach { find(v.getChildAt(it)) } }
        find(library.window.decorView)
        search!!.setQuery("night", false)
        val row = await { library.onScreen().keys.singleOrNull { ".mp3" in it } }
        assertTrue(row, "Night drive.mp3" in row)
        library.tap(row)
        assertEquals(MusicPlayerActivity::class.java.name, shadowOf(library).nextStartedActivity.component?.className)
        library.tap("Open audio file")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(library).nextStartedActivityForResult.intent.action)
    }

    /** Taps the first text on screen that starts with [prefix] (a row's text runs on with its details). */
    private fun android.app.Activity.tapStarting(prefix: String) = tap(await { onScreen().keys.firstOrNull { it.startsWith(prefix) } })
}
