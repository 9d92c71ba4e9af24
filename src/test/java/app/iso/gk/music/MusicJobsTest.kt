package app.iso.gk.music

import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore
import android.view.MotionEvent
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import java.time.Duration
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.R
import app.iso.gk.adapter.LibraryAdapter
import org.robolectric.util.ReflectionHelpers
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.enter
import app.iso.gk.main.FromStart.longTap
import app.iso.gk.main.FromStart.node
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.viewer.MusicLibraryActivity
import app.iso.gk.ui.viewer.MusicPlaybackService
import app.iso.gk.ui.viewer.MusicPlayerActivity
import app.iso.gk.ui.viewer.MusicPlaylists
import app.iso.gk.ui.viewer.MusicQueue
import app.iso.gk.ui.viewer.MusicSongOrder
import app.iso.gk.ui.viewer.MusicTagsActivity
import app.iso.gk.ui.viewer.ViewerMusicBridge
import app.iso.gk.widgets.MusicMiniWidget
import app.iso.gk.widgets.MusicWideWidget
import app.iso.gk.widgets.MusicWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import app.iso.gk.transfer.MediaScanShadow
import org.robolectric.shadows.ShadowChoreographer
import java.io.File

/**
 * The music jobs: App, then MainActivity's Music tab -> album "Blue" -> a song: the player and its playback service.
 * The tab's Compose grid stops recomposing in a JVM that ran another such test: each job is a class (a JVM) of its own.
 */
@RunWith(RobolectricTestRunner::class)
abstract class MusicFromStart {
    protected val app = ApplicationProvider.getApplicationContext<Application>()
    private val songs = listOf("Morning rain" to "Blue", "Night drive" to "Blue", "Red sky" to "Red")

    /** Android binds the media session service the player's controller asks for. */
    protected val service = Robolectric.buildService(MusicPlaybackService::class.java)

    protected fun service() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicPlaybackService::class.java),
            service.create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
    }

    @After
    fun stop() { runCatching { service.destroy() } }

    /** Three real MP3s with their tags (two on album "Blue") and a photo for a cover. */
    protected fun seed(store: TestMediaStore) = songs.forEach { (title, album) ->
        val file = File(storage, "Music/$title.mp3").apply { parentFile?.mkdirs() }
        ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=20", "-metadata", "title=$title",
            "-metadata", "album=$album", "-metadata", "artist=Ann", file.path).inheritIO().start().waitFor()
        val id = store.add(file, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, "audio/mpeg", duration = 20_000)
        store.update(MediaStore.Files.getContentUri("external", id), ContentValues().apply { put("title", title); put("album", album); put("artist", "Ann") }, null, null)
    }.also { store.add(File(storage, "Pictures/cover.jpg"), TestMediaStore.IMAGE, "image/jpeg") }

    /** MainActivity -> Music tab -> album "Blue" -> song [title]: the player the app opens. */
    protected fun play(title: String = "Morning rain"): MusicPlayerActivity {
        val main = album()
        await { main.onScreen()[title] }()
        return FromStart.next(main, MusicPlayerActivity::class.java)
    }

    protected lateinit var main: MainActivity

    /** MainActivity -> Music tab -> album "Blue": its songs sheet. */
    protected fun album(): MainActivity {
        main = FromStart.start {
            // Compose popups poll every frame: frames wait their time, so idles end (see MusicTabTest).
            ShadowChoreographer.setPaused(true)
            seed(this)
        }
        service()
        // The tabs and the album tiles fill in from background work.
        await { main.onScreen()["Music"] }()
        await { main.onScreen()["Blue"] }()
        return main
    }

    protected fun controller() = await { ViewerMusicBridge.music?.takeIf { it.mediaItemCount > 0 } }
}

class MusicPlaybackJobTest : MusicFromStart() {
    @Test
    fun aSongPlaysWithItsControlsAndQueue() {
        val player = play()
        val music = controller()
        assertEquals(listOf("Morning rain", "Night drive"), MusicQueue.items.map { it.nameRaw?.substringBefore('.') })
        assertEquals(0, music.currentMediaItemIndex)
        // The song plays as it opens.
        await { music.playWhenReady.takeIf { it } }
        // The button's label follows the player's state a moment later.
        await { player.onScreen()["Pause"] }()
        await { music.playWhenReady.takeIf { !it } }
        await { player.onScreen()["Play"] }()
        await { music.playWhenReady.takeIf { it } }
        player.tap("Next track")
        assertEquals(1, music.currentMediaItemIndex)
        // A double tap goes back a track (a single one restarts the song).
        player.onScreen().entries.first { it.key.startsWith("Restart song; double tap for previous track") }.value.let { it(); it() }
        assertEquals(0, await { music.currentMediaItemIndex.takeIf { it == 0 } })
        // A swipe to the left over the artwork goes to the next track.
        val screen = player.window.decorView.let { it.width / 2f to it.height / 3f }
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to -150f, MotionEvent.ACTION_MOVE to -300f, MotionEvent.ACTION_UP to -300f).forEachIndexed { i, (action, dx) ->
            player.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, i * 20L, action, screen.first + dx, screen.second, 0))
        }
        assertEquals(1, await { music.currentMediaItemIndex.takeIf { it == 1 } })
        player.tap("Shuffle off")
        assertTrue(music.shuffleModeEnabled)
        player.tap(await { player.onScreen().keys.firstOrNull { it.startsWith("Repeat off") } })
        assertEquals(Player.REPEAT_MODE_ONE, music.repeatMode)
        val seek = await { runCatching { player.node("Playback position") }.getOrNull()?.takeIf { it.config.getOrNull(SemanticsActions.SetProgress) != null && music.duration > 0 } }
        seek.config[SemanticsActions.SetProgress].action!!(5_000f)
        assertEquals(5_000L, await { music.currentPosition.takeIf { it in 5_000..5_999 } } / 1000 * 1000)
    }
}

class MusicNotificationJobTest : MusicFromStart() {
    @Test
    fun playbackPostsTheMediaNotificationAndTheThreeMusicWidgetsShowAndControlIt() {
        play()
        val music = controller()
        val notifications = app.getSystemService(NotificationManager::class.java)
        val shown = await { shadowOf(notifications).allNotifications.firstOrNull() ?: shadowOf(service.get()).lastForegroundNotification }
        assertTrue(shown.extras.toString(), "Morning rain" in shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString())
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val ids = listOf(MusicWidget::class.java to R.layout.widget_music, MusicWideWidget::class.java to R.layout.widget_music_wide,
            MusicMiniWidget::class.java to R.layout.widget_music_mini).map { (type, layout) -> widgets.createWidget(type, layout) }
        fun shows(id: Int, song: String) = await { id.takeIf { song in widgets.getViewFor(id).findViewById<TextView>(R.id.widgetSong).text } }
        ids.forEach { shows(it, "Morning rain") }
        widgets.getViewFor(ids[0]).findViewById<View>(R.id.widgetNext).performClick()
        assertEquals(1, await { music.currentMediaItemIndex.takeIf { it == 1 } })
        ids.forEach { shows(it, "Night drive") }
        widgets.getViewFor(ids[2]).findViewById<View>(R.id.widgetPlay).performClick()
        await { music.playWhenReady.takeIf { !it } }
        widgets.getViewFor(ids[1]).findViewById<View>(R.id.widgetPlay).performClick()
        await { music.playWhenReady.takeIf { it } }
    }
}

class MusicPlaylistJobTest : MusicFromStart() {
    @Test
    fun thePlayersPlaylistButtonCreatesAPlaylistAndAddsTheSongAndTheMusicTabChoosesAndDeletesIt() {
        val player = play()
        controller()
        player.tap("Add to playlist")
        player.tap("Create playlist")
        player.enter("Playlist name", "Road")
        player.tap("Create")
        await { player.onScreen()["Road"] }()
        await { player.onScreen()["Song added to Road"] }
        val list = MusicPlaylists.read(app).single()
        assertEquals("Road", list.name)
        assertEquals(listOf(MusicQueue.items[0].uri.toString()), list.uris)
        // Back on the Music tab: the Playlist category chooses the list (its songs sheet), then deletes it.
        player.finish()
        FromStart.idle()
        main.tap("Music Playlist")
        await { main.onScreen()["Road"] }
        main.tap("Road")
        await { main.onScreen()["Morning rain"] }
        main.tap("Close")
        main.longTap("Road")
        main.tap("Delete")
        await { main.onScreen()["Delete playlists?"] }
        main.tap("Delete")
        assertTrue(MusicPlaylists.read(app).isEmpty())
        // A blank name is refused with the dialog's message.
        main.tap("Create playlist")
        main.tap("Next")
        await { main.onScreen()["Enter a playlist name"] }
        assertTrue(MusicPlaylists.read(app).isEmpty())
    }
}

/**
 * Android's media retriever for the tag job: Robolectric's knows only tags a test handed it, so here a song's tags are
 * read from its file with ffprobe, as the platform's decoder reads them (the save reads the written copy back).
 */
@Implements(MediaMetadataRetriever::class)
class TagReadingShadow : ShadowMediaMetadataRetriever() {
    private var tags = emptyMap<String, String>()

    @Implementation
    public override fun setDataSource(context: Context, uri: Uri) {
        val path = if (uri.scheme == "file") uri.path else context.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
        tags = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format_tags", "-of", "default=nw=1", path).start()
            .inputStream.bufferedReader().readLines().associate { it.removePrefix("TAG:").substringBefore('=').lowercase() to it.substringAfter('=') }
    }

    @Implementation
    public override fun extractMetadata(keyCode: Int): String? = when (keyCode) {
        MediaMetadataRetriever.METADATA_KEY_TITLE -> tags["title"]
        MediaMetadataRetriever.METADATA_KEY_ARTIST -> tags["artist"]
        MediaMetadataRetriever.METADATA_KEY_ALBUM -> tags["album"]
        else -> null
    }
}

/** The save reads the song's tags and waits for the media scanner's answer: the shadows above and MediaScanShadow give them. */
@Config(shadows = [MediaScanShadow::class, TagReadingShadow::class])
class MusicTagsJobTest : MusicFromStart() {
    @Test
    fun thePlayersEditTagsRetitlesASongAndTheMusicTabSetsAnAlbumsNameAndCoverInItsFiles() {
        val player = play()
        controller()
        player.tap("Edit tags")
        val tags = FromStart.next(player, MusicTagsActivity::class.java)
        await { tags.onScreen()["Save tags"] }
        tags.enter("Name / title", "Dawn")
        tags.tap("Save tags")
        await { tags.isFinishing.takeIf { it } }
        assertEquals("Dawn", tag("Morning rain", "title"))
        // An album's tags and cover: Music tab -> hold "Blue" -> "Edit album" / "Set album cover", written to both its songs.
        player.finish()
        FromStart.idle()
        main.longTap("Blue")
        main.tap("Edit album")
        val album = FromStart.next(main, MusicTagsActivity::class.java)
        await { album.onScreen()["Save tags"] }
        album.enter("Album name", "Skies")
        album.tap("Save tags")
        await { album.isFinishing.takeIf { it } }
        assertEquals(listOf("Skies", "Skies"), listOf("Morning rain", "Night drive").map { tag(it, "album") })
        main.longTap("Blue")
        main.tap("Set album cover")
        val cover = FromStart.next(main, MusicTagsActivity::class.java)
        await { cover.onScreen()["Save tags"] }
        cover.tap("Choose cover from Music Library")
        await { cover.onScreen()["Pictures"] }()
        // The photo tiles show no text: pick as a held tile does, through the picker's grid adapter.
        val grid = ReflectionHelpers.getField<LibraryAdapter>(cover.supportFragmentManager.findFragmentByTag("song-cover-picker"), "media")
        grid.onPickMedia!!(await { grid.currentList.firstOrNull { it.mediaType == TestMediaStore.IMAGE } })
        FromStart.idle()
        cover.tap("Save tags")
        await { cover.isFinishing.takeIf { it } }
        val picture = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries", "stream=codec_name", "-of", "csv=p=0",
            File(storage, "Music/Night drive.mp3").path).start().inputStream.bufferedReader().readText().trim()
        assertEquals("mjpeg", picture)
    }

    private fun tag(song: String, name: String) = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format_tags=$name", "-of", "csv=p=0",
        File(storage, "Music/$song.mp3").path).start().inputStream.bufferedReader().readText().trim()
}

class MusicJobsTest : MusicFromStart() {
    @Test
    fun theLauncherMusicListSearchesOpensASongAndOpensAnAudioFile() {
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_AUDIO")
        seed(TestMediaStore.install())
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
        val pick = shadowOf(library).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        // The document the user picks opens in the player.
        val song = Uri.fromFile(File(storage, "Music/Red sky.mp3"))
        shadowOf(library).receiveResult(pick, android.app.Activity.RESULT_OK, Intent().setData(song))
        val opened = shadowOf(library).nextStartedActivity
        assertEquals(MusicPlayerActivity::class.java.name to song, opened.component?.className to opened.data)
        service()
        Robolectric.buildActivity(MusicPlayerActivity::class.java, opened).setup()
        assertEquals(song.toString(), await { ViewerMusicBridge.music?.currentMediaItem }.mediaId)
    }
}

/**
 * The Music tab's album sheet sorts its songs; each row pins, favours,
 * adds to a playlist and edits tags; a reordered playlist's tile plays from its first shown row.
 */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MusicTabTrackActionsTest : MusicFromStart() {
    /** Holds a finger on the Compose row showing [text] until a drag starts, moves it past the row showing [below] and lifts it. */
    private fun dragRow(text: String, below: String) {
        fun roots(v: View): List<View> = listOfNotNull(v.takeIf { it is RootForTest }) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty())
        fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::nodes)
        fun row(v: View, text: String) = nodes((v as RootForTest).semanticsOwner.unmergedRootSemanticsNode).lastOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        val (view, row) = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").flatMap(::roots).reversed().firstNotNullOf { v -> row(v, text)?.let { v to it } }
        val pitch = row(view, below)!!.boundsInRoot.center.y - row.boundsInRoot.center.y
        val x = row.boundsInRoot.center.x
        val y = row.boundsInRoot.center.y
        val time = SystemClock.uptimeMillis()
        fun send(action: Int, dy: Float) = MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, 1,
            arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER }),
            arrayOf(MotionEvent.PointerCoords().apply { this.x = x; this.y = y + dy }), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
            .also { view.dispatchTouchEvent(it) }.recycle()
        send(MotionEvent.ACTION_DOWN, 0f)
        // Compose times the long press in real time.
        repeat(8) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        (1..20).forEach { send(MotionEvent.ACTION_MOVE, pitch * it / 12f); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(32)) }
        send(MotionEvent.ACTION_UP, pitch * 20 / 12f)
        FromStart.idle()
    }

    @Test
    fun theAlbumSheetSortsItsSongsAndEachRowPinsFavoursAddsToAPlaylistAndEditsTags() {
        val main = album()
        val rows = { main.onScreen().keys.filter { it == "Morning rain" || it == "Night drive" } }
        assertEquals(listOf("Morning rain", "Night drive"), await { rows().takeIf { it.size == 2 } })
        // A held row is dragged below the next one, and the album keeps that order.
        dragRow("Morning rain", "Night drive")
        assertEquals(listOf("Night drive", "Morning rain"), await { rows().takeIf { it.first() == "Night drive" } })
        main.tap("Sort songs")
        main.tap("Title Z–A")
        assertEquals(listOf("Night drive", "Morning rain"), rows())
        main.tap("Pin · Night drive")
        await { main.onScreen()["Unpin · Night drive"] }
        // A favourite takes the song out of the pins (the app keeps the two apart).
        main.tap("Favorite · Night drive")
        await { main.onScreen()["Remove favorite · Night drive"] }
        main.tap("Add to playlist · Night drive")
        main.tap("Create playlist")
        main.enter("Playlist name", "Road")
        main.tap("Create")
        // The new list starts empty; choosing it adds the song.
        await { main.onScreen()["Road"] }()
        val road = await { MusicPlaylists.read(app).singleOrNull()?.takeIf { it.uris.isNotEmpty() } }
        assertEquals("Road", road.name)
        assertEquals(1, road.uris.size)
        main.tap("Add to playlist · Morning rain")
        main.tap("Road")
        await { MusicPlaylists.read(app).single().takeIf { it.uris.size == 2 } }
        main.tap("Song settings · Night drive")
        main.tap("Rename")
        assertEquals(MusicTagsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // Each row's play button plays its song in the album's own order.
        main.tap("Play · Night drive")
        assertEquals(listOf("Night drive", "Morning rain"), MusicQueue.items.map { it.nameRaw?.substringBefore('.') })
        assertEquals(0, controller().currentMediaItemIndex)
        // The dragged order was saved for the album's songs (MusicSongOrder), whatever order they come in.
        assertEquals(MusicQueue.items, MusicSongOrder.apply(app, MusicQueue.items.reversed()))
        // Playlist Road holds Night drive, then Morning rain; its rows, dragged, show Morning rain first, and Play on
        // its tile starts there.
        main.tap("Close")
        main.tap("Music Playlist")
        main.tap(await { main.onScreen().keys.firstOrNull { it == "Road" } })
        dragRow("Night drive", "Morning rain")
        await { rows().takeIf { it.first() == "Morning rain" } }
        main.tap("Close")
        shadowOf(main).clearNextStartedActivities()
        main.tap("Play Road")
        assertEquals(listOf("Morning rain", "Night drive"), MusicQueue.items.map { it.nameRaw?.substringBefore('.') })
        FromStart.next(main, MusicPlayerActivity::class.java)
        await { controller().currentMediaItem?.mediaId?.takeIf { it == MusicQueue.items[0].uri.toString() } }
    }
}
