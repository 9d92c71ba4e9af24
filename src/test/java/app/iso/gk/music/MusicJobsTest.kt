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
    fun aSongPlaysFromTheMusicTabWithItsControlsAndQueue() {
        val player = play()
        val music = controller()
        assertEquals(3, music.mediaItemCount)
        assertEquals("Night drive.mp3", music.currentMediaItem?.mediaMetadata?.displayTitle?.toString())
        player.tap("Next track")
        assertEquals(2, music.currentMediaItemIndex)
        player.tapStarting("Restart song")
        assertEquals(0, music.currentPosition / 1000)
        player.tap("Shuffle off")
        assertTrue(music.shuffleModeEnabled)
        player.tapStarting("Repeat off")
        assertEquals(Player.REPEAT_MODE_ONE, music.repeatMode)
        player.tap("Play")
        assertTrue(music.playWhenReady)
    }

    @Test
    fun playbackRunsInTheServiceWithANotificationAndTheWidgetsShowAndControlIt() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val ids = listOf(MusicWidget::class.java to R.layout.widget_music, MusicWideWidget::class.java to R.layout.widget_music_wide,
            MusicMiniWidget::class.java to R.layout.widget_music_mini).map { (type, layout) -> widgets.createWidget(type, layout) }
        val player = play()
        val music = controller()
        player.tap(if (music.isPlaying) "Pause" else "Play")
        val notes = app.getSystemService(NotificationManager::class.java)
        val title = music.currentMediaItem?.mediaMetadata?.displayTitle.toString()
        await { shadowOf(notes).allNotifications.firstOrNull { it.extras.getCharSequence("android.title").toString() == title } }
        for (id in ids) await { widgets.getViewFor(id).findViewById<TextView>(R.id.widgetSong).takeIf { it.text.toString() == title } }
        // The widget's play button pauses what the service plays.
        widgets.getViewFor(ids[0]).findViewById<View>(R.id.widgetPlay).performClick()
        await { music.playWhenReady.takeIf { !it } }
    }

    @Test
    fun aSongGoesIntoANewPlaylistFromThePlayer() {
        val player = play()
        player.tap("Add to playlist")
        player.tap("Create playlist")
        type(player, "Road trip")
        player.tap("Create")
        player.tapStarting("Road trip")
        val list = MusicPlaylists.read(app).single()
        assertEquals("Road trip", list.name)
        assertEquals(1, list.uris.size)
    }

    @Test
    fun aSongsTagsAreEditedFromThePlayer() {
        val player = play()
        player.tap("Edit tags")
        val tags = FromStart.next(player, MusicTagsActivity::class.java)
        val song = await { songs.map { it.first }.firstOrNull { it in tags.onScreen() } }
        type(tags, "Night ride", song)
        tags.tap("Save tags")
        await { tags.isFinishing.takeIf { it } }
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format_tags=title", "-of", "csv=p=0", File(storage, "Music/$song.mp3").path)
            .start().inputStream.bufferedReader().readText().trim()
        assertEquals("Night ride", probe)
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

    /** Types [text] into the Compose text field showing [current] (or the first one). */
    private fun type(activity: android.app.Activity, text: String, current: String? = null) {
        fun find(n: SemanticsNode): SemanticsNode? = n.takeIf {
            it.config.getOrNull(SemanticsActions.SetText) != null &&
                (current == null || it.config.getOrNull(SemanticsProperties.EditableText)?.text == current)
        } ?: n.children.firstNotNullOfOrNull(::find)
        fun roots(v: View): List<RootForTest> = listOfNotNull(v as? RootForTest) +
            ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
        fun dialogs(fm: androidx.fragment.app.FragmentManager): List<android.app.Dialog> =
            fm.fragments.flatMap { listOfNotNull((it as? androidx.fragment.app.DialogFragment)?.dialog) + dialogs(it.childFragmentManager) }
        val windows = (dialogs((activity as androidx.fragment.app.FragmentActivity).supportFragmentManager).reversed() +
            org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed()).mapNotNull { it.window?.decorView } + activity.window.decorView
        val node = windows.flatMap(::roots).firstNotNullOf { find(it.semanticsOwner.unmergedRootSemanticsNode) }
        node.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }

    /** Taps the first text on screen that starts with [prefix] (a row's text runs on with its details). */
    private fun android.app.Activity.tapStarting(prefix: String) = tap(await { onScreen().keys.firstOrNull { it.startsWith(prefix) } })
}
