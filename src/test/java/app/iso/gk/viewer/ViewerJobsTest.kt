package app.iso.gk.viewer

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.exifinterface.media.ExifInterface
import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.idle
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.FromStart.texts
import app.iso.gk.main.FromStart.type
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MovePickerActivity
import app.iso.gk.ui.info.DetailsMediaActivity
import androidx.navigation.fragment.NavHostFragment
import app.iso.gk.ui.viewer.PaneMediaViewerFragment
import app.iso.gk.ui.viewer.SplitPaneSettings
import app.iso.gk.ui.viewer.VideoPlayerActivity
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.ViewerPlaybackMode
import app.iso.gk.utils.ViewerPlaybackSettings
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.io.File

/** The viewer jobs: Albums tab -> "Camera" -> a tile of its grid -> the viewer, and what the viewer offers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ViewerJobsTest {
    private fun camera(name: String) = File(storage, "DCIM/Camera/$name").apply { parentFile?.mkdirs() }

    /** A real clip (ffmpeg) so that the player knows its length. */
    private fun clip(name: String) = camera(name).also {
        ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=20", "-pix_fmt", "yuv420p", it.path)
            .inheritIO().start().waitFor()
    }

    /** Starts the program on [seed], opens the Camera album from the Albums tab and taps its grid tile [index]. */
    private fun openFromAlbum(index: Int = 0, seed: TestMediaStore.() -> Unit): VideoPlayerActivity {
        val main = FromStart.start(seed)
        main.tapStarting("Camera")
        val grid = await { tiles(main.window.decorView).takeIf { it.size > index } }
        grid[index].performClick()
        return FromStart.next(main, VideoPlayerActivity::class.java)
    }

    @Test
    fun opensAPhotoFromTheGridZoomsSwipesToTheVideoPlaysMutesChangesModeAndLoopsAToB() {
        val viewer = openFromAlbum {
            add(camera("2_beach.jpg"), TestMediaStore.IMAGE, "image/jpeg", modified = 2_000)
            add(clip("1_clip.mp4"), TestMediaStore.VIDEO, "video/mp4", modified = 1_000, duration = 20_000)
        }
        assertEquals("2_beach.jpg", viewer.currentMedia?.nameRaw)
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.photoView).visibility)

        // Zoom: More actions -> Zoom -> the slider to 150 % (2.5x); "Reset view" goes back to 1x.
        viewer.tap("More actions")
        viewer.tap("Zoom")
        slide(viewer, 150f)
        assertEquals(2.5f, viewer.viewerControls().zoom(), 0.05f)
        viewer.tap("Reset zoom")
        idle()
        assertEquals(1f, viewer.viewerControls().zoom(), 0.05f)

        // Swipe: the right edge zone moves to the next media, the clip.
        viewer.tap("Next media; double tap to forward 10 seconds")
        assertEquals("1_clip.mp4", viewer.currentMedia?.nameRaw)
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.playerView).visibility)
        val player = viewer.findViewById<androidx.media3.ui.PlayerView>(R.id.playerView).player!!
        await { player.duration.takeIf { it > 0 } }

        // Play: the clip starts as it is shown.
        assertTrue(player.playWhenReady)

        // Mute.
        val muted = ViewerPlaybackSettings.muted(viewer)
        viewer.tap(viewer.getString(if (muted) R.string.unmute else R.string.mute))
        assertEquals(!muted, ViewerPlaybackSettings.muted(viewer))
        assertEquals(if (muted) 1f else 0f, player.volume, 0.01f)

        // Playback mode: the mode button's dialog -> "Play once".
        viewer.findViewById<View>(R.id.btnPlaybackMode).performClick()
        viewer.tapStarting("Play once")
        assertEquals(ViewerPlaybackMode.PLAY_ONCE, ViewerPlaybackMode.get(viewer))

        // A-B loop: A and B set while the clip plays; playback then stays between them.
        viewer.findViewById<View>(R.id.btnAbLoop).performClick()
        idle()
        viewer.tap("A: not set; tap to set or clear")
        viewer.tap("B: not set; tap to set or clear")
        val marks = viewer.onScreen().keys.filter { it.startsWith("A: 00:") || it.startsWith("B: 00:") }
        assertEquals(marks.toString(), 2, marks.size)
        val b = marks[1].substringAfter("B: 00:").substringBefore(";").toDouble() * 1000
        idle()
        assertTrue("${player.currentPosition} past $marks", player.currentPosition <= b + 500)
    }

    @Test
    fun favouritesShowsDetailsAndMovesFromTheViewer() {
        val viewer = openFromAlbum {
            add(camera("2_a.jpg"), TestMediaStore.IMAGE, "image/jpeg", modified = 2_000)
            add(camera("1_b.jpg"), TestMediaStore.IMAGE, "image/jpeg", modified = 1_000)
            add(File(storage, "Pictures/Trips/t.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        }
        val shown = viewer.currentMedia!!
        viewer.tap("Favorite")
        await { viewer.findViewById<View>(R.id.btnFavorite).isSelected.takeIf { it } }

        viewer.tap("Details")
        val details = FromStart.next(viewer, DetailsMediaActivity::class.java)
        assertTrue(details.onScreen().keys.toString(), shown.nameRaw!!.substringBeforeLast('.') in details.onScreen())

        // Move: the picker lists the albums; "Trips" takes the photo and the viewer moves on to the next one.
        viewer.tap("Move")
        pick(viewer, "Trips", move = true)
        await(1000) { File(storage, "Pictures/Trips/${shown.nameRaw}").takeIf { it.isFile } }
        await { viewer.currentMedia?.takeIf { it.id != shown.id } }
    }

    @Test
    fun deletesToTheRecycleBinMovesOnAndCopiesIntoAnotherAlbum() {
        val viewer = openFromAlbum {
            add(camera("2_a.jpg"), TestMediaStore.IMAGE, "image/jpeg", modified = 2_000)
            add(camera("1_b.jpg"), TestMediaStore.IMAGE, "image/jpeg", modified = 1_000)
            add(File(storage, "Pictures/Trips/t.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        }
        // Notifications were allowed earlier, so the delete starts at once; the photo goes to the bin, the viewer moves on.
        shadowOf(viewer.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        viewer.tap("Delete")
        await { viewer.currentMedia?.takeIf { it.nameRaw == "1_b.jpg" } }
        assertTrue(File(RecycleBinUtil.recycleBinDirectory, "2_a.jpg").isFile)
        assertFalse(camera("2_a.jpg").exists())

        // Copy: "Trips" gets a copy, the photo stays where it is and on screen.
        viewer.tap("Copy")
        pick(viewer, "Trips", move = false)
        await(1000) { File(storage, "Pictures/Trips/1_b.jpg").takeIf { it.isFile } }
        assertTrue(camera("1_b.jpg").isFile)
        assertEquals("1_b.jpg", viewer.currentMedia?.nameRaw)
    }

    @Test
    fun renamesTheShownPhotoFromMoreActions() {
        lateinit var store: TestMediaStore
        val viewer = openFromAlbum { store = this; add(camera("a.jpg"), TestMediaStore.IMAGE, "image/jpeg") }
        viewer.tap("More actions")
        viewer.tap("Rename")
        viewer.type("beach.jpg")
        viewer.tap("OK")
        // The rename runs in the background; the index then holds the photo under its new name.
        await { store.name(viewer.currentMedia!!.id).takeIf { it == "beach.jpg" } }
    }

    private fun TestMediaStore.name(id: Long) = query(android.provider.MediaStore.Files.getContentUri("external"),
        arrayOf("_display_name"), "_id = $id", null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    /** The move picker the viewer started: taps [album] in its albums sheet and hands its result back. */
    private fun pick(viewer: VideoPlayerActivity, album: String, move: Boolean) {
        // Notifications were allowed earlier, so the transfer starts at once.
        shadowOf(viewer.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val started = shadowOf(viewer).nextStartedActivityForResult
        val picker = FromStart.next(viewer, MovePickerActivity::class.java)
        picker.tapStarting(album)
        if (move) {
            // The system asks the user to let the app change the photo; the user allows it.
            val consent = await(1000) { shadowOf(picker).lastIntentSenderRequest }
            picker.activityResultRegistry.dispatchResult(consent.requestCode, android.app.Activity.RESULT_OK, android.content.Intent())
        }
        await(1000) { picker.isFinishing.takeIf { it } }
        shadowOf(viewer).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
    }

    @Test
    fun splitScreenOpensTheBrowserPanelBesideTheViewerAndItsSettingsStackThePanes() {
        var second = 0L
        lateinit var store: TestMediaStore
        val viewer = openFromAlbum {
            store = this
            add(camera("a.jpg"), TestMediaStore.IMAGE, "image/jpeg", modified = 2_000)
            second = add(camera("b.jpg"), TestMediaStore.IMAGE, "image/jpeg", modified = 1_000)
        }
        viewer.tap("Split screen")
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.btnCloseSplit).visibility)
        // The right pane browses: Albums -> Camera -> the photo opens in the pane's own viewer.
        val browser = viewer.supportFragmentManager.findFragmentByTag("viewer.browser") as NavHostFragment
        val right = viewer.findViewById<View>(R.id.viewerBrowserHost)
        // (Robolectric draws no frames: onScreen() lays out the split's panes as a frame would.)
        right.tap(await { viewer.onScreen(); right.texts().firstOrNull { it.startsWith("Camera") } })
        await { viewer.onScreen(); tiles(right).getOrNull(1) }.performClick()
        val pane = await { browser.childFragmentManager.primaryNavigationFragment as? PaneMediaViewerFragment }
        // The pane's "More actions" opens the viewer's sheets for the pane: Zoom to 150 % zooms the pane's photo...
        pane.requireView().tap("More actions")
        viewer.tap("Zoom")
        slide(viewer, 150f)
        assertEquals(2.5f, pane.viewerControls().zoom(), 0.05f)
        assertEquals(1f, viewer.viewerControls().zoom(), 0.05f)
        viewer.tap("Close")
        // ... and Share sends the pane's photo.
        pane.requireView().tap("More actions")
        viewer.tap("Share")
        val shared = shadowOf(viewer).nextStartedActivity
        assertEquals("a.jpg", viewer.currentMedia?.nameRaw)
        assertEquals(second, android.content.ContentUris.parseId(shared.getParcelableExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri::class.java)!!))
        // Favorite marks the pane's photo, not the viewer's; Details opens the pane's photo.
        pane.requireView().tap("More actions")
        viewer.tap("Favorite")
        await { pane.ui!!.btnFavorite.isSelected.takeIf { it } }
        assertFalse(viewer.findViewById<View>(R.id.btnFavorite).isSelected)
        pane.requireView().tap("More actions")
        viewer.tap("Details")
        val details = FromStart.next(viewer, DetailsMediaActivity::class.java)
        assertTrue(details.onScreen().keys.toString(), "b" in details.onScreen() && "a" !in details.onScreen())
        // Rename renames the pane's photo.
        pane.requireView().tap("More actions")
        viewer.tap("Rename")
        viewer.type("c.jpg")
        viewer.tap("OK")
        await { store.name(second).takeIf { it == "c.jpg" } }
        // Its settings sheet: "Layout" turns side by side into stacked panes, and keeps it for later splits.
        viewer.tap("Settings")
        assertTrue("Side by side" in viewer.onScreen())
        viewer.tap("Layout")
        assertTrue(SplitPaneSettings.stacked(viewer))
        viewer.tap("Settings")
        assertTrue("Stacked" in viewer.onScreen())
        viewer.onBackPressedDispatcher.onBackPressed()
        idle()

        viewer.tap("Close split view")
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.btnCloseSplit).visibility)
    }

    @Test
    fun extractTextListsTheWordsOfThePhotoInASheet() {
        val viewer = openFromAlbum {
            val file = camera("sign.jpg")
            val bitmap = Bitmap.createBitmap(900, 220, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).apply {
                drawColor(Color.WHITE)
                drawText("GALLERY 2026", 40f, 140f, Paint().apply { color = Color.BLACK; textSize = 96f; isAntiAlias = true })
            }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            add(file, TestMediaStore.IMAGE, "image/jpeg")
        }
        viewer.tap("Extract text")
        await { viewer.onScreen().keys.firstOrNull { "GALLERY" in it } }
    }

    @Test
    fun savedLocationOfAPhotoIsShownFromTheViewer() {
        shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions("android.permission.ACCESS_MEDIA_LOCATION")
        val viewer = openFromAlbum {
            val file = camera("paris.jpg")
            file.outputStream().use { Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            ExifInterface(file).apply { setLatLong(48.85837, 2.294481); saveAttributes() }
            add(file, TestMediaStore.IMAGE, "image/jpeg")
        }
        await { viewer.findViewById<View>(R.id.btnMediaLocation).takeIf { it.visibility == View.VISIBLE } }
        viewer.tap("Saved location")
        await { viewer.onScreen().keys.firstOrNull { "Latitude: 48.858370" in it } }
    }

    @Test
    fun setAsWallpaperCropsThePhotoAndSetsTheHomeTheLockOrBothScreens() {
        val viewer = openFromAlbum { add(camera("sky.jpg"), TestMediaStore.IMAGE, "image/jpeg") }
        val wallpapers = WallpaperShadow
        val screens = listOf(WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK)
        for ((label, set) in listOf(R.string.wallpaper_home to listOf(WallpaperManager.FLAG_SYSTEM),
            R.string.wallpaper_lock to listOf(WallpaperManager.FLAG_LOCK), R.string.wallpaper_home_lock to screens)) {
            val before = screens.associateWith { wallpapers.bitmap(it) }
            viewer.tap("More actions")
            viewer.tap("Set as wallpaper")
            viewer.tap(viewer.getString(label))
            // The crop screen (uCrop stand-in) opens on the photo at 9:16; its result goes to WallpaperManager.
            val started = shadowOf(viewer).nextStartedActivityForResult
            assertEquals(viewer.currentMedia?.uri, started.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI, android.net.Uri::class.java))
            val crop = FromStart.next(viewer, UCropActivity::class.java)
            await { crop.onScreen()["Crop"] }()
            await(1000) { crop.isFinishing.takeIf { it } }
            shadowOf(viewer).receiveResult(started.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
            val shown = await(1000) { wallpapers.bitmap(set.first()).takeIf { it !== before[set.first()] } }
            assertEquals(36 to 64, shown.width to shown.height)
            for (screen in screens) assertEquals(screen in set, wallpapers.bitmap(screen) !== before[screen])
        }
    }

    @Test
    fun pinsThePhotoAndHidesTheControlsAfterTheDelay() {
        val viewer = openFromAlbum { add(camera("a.jpg"), TestMediaStore.IMAGE, "image/jpeg") }
        viewer.tap("Pin")
        await { viewer.findViewById<View>(R.id.btnPinMedia).takeIf { it.isSelected } }
        assertTrue("Unpin" in viewer.onScreen())
        assertTrue(MediaArrivals.identity(viewer.currentMedia!!) in PinStore.media(viewer))
        // "Hide after" is 10 s unless the user changes it; the viewer's window has the focus, as on a device.
        val root = org.robolectric.util.ReflectionHelpers.callInstanceMethod<Any>(viewer.window.decorView, "getViewRootImpl")
        org.robolectric.util.ReflectionHelpers.callInstanceMethod<Any>(root, "windowFocusChanged",
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.topToolbar).visibility)
    }

    @Test
    fun theFifteenthMediaChangeAsksForTheViewerAdAndTheViewerGoesOnAfterNoFill() {
        val viewer = openFromAlbum {
            add(camera("2_a.jpg"), TestMediaStore.IMAGE, "image/jpeg", modified = 2_000)
            add(camera("1_b.jpg"), TestMediaStore.IMAGE, "image/jpeg", modified = 1_000)
        }
        repeat(15) { viewer.tap("Next media; double tap to forward 10 seconds") }
        await { ShadowLog.getLogsForTag("ViewerNativeAds").firstOrNull { "Native ad unavailable" in it.msg } }
        assertEquals("1_b.jpg", viewer.currentMedia?.nameRaw)
        viewer.tap("Next media; double tap to forward 10 seconds")
        assertEquals("2_a.jpg", viewer.currentMedia?.nameRaw)
    }

    /** Drags the slider on the top sheet to [value] (a slider takes no tap). */
    private fun slide(viewer: VideoPlayerActivity, value: Float) {
        fun find(n: SemanticsNode): SemanticsNode? =
            n.takeIf { it.config.getOrNull(SemanticsActions.SetProgress) != null } ?: n.children.firstNotNullOfOrNull(::find)
        fun roots(v: View): List<RootForTest> = listOfNotNull(v as? RootForTest) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
        fun dialogs(fm: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.DialogFragment> =
            fm.fragments.flatMap { listOfNotNull(it as? androidx.fragment.app.DialogFragment) + dialogs(it.childFragmentManager) }
        val windows = dialogs(viewer.supportFragmentManager).mapNotNull { it.dialog?.window?.decorView }
        val node = windows.flatMap(::roots).firstNotNullOf { find(it.semanticsOwner.unmergedRootSemanticsNode) }
        node.config[SemanticsActions.SetProgress].action!!(value)
        idle()
    }

    /** Taps the first text on screen that starts with [prefix] (a row's text runs on with its details). */
    private fun android.app.Activity.tapStarting(prefix: String) = tap(await { onScreen().keys.firstOrNull { it.startsWith(prefix) } })
}

/** The grid's tiles (the collection hosts each tile's view, tagged with its position), in order. */
internal fun tiles(view: View): List<View> = when {
    view.getTag(R.id.albumLoopIdentity) is Int -> listOf(view)
    view is ViewGroup -> (0 until view.childCount).flatMap { tiles(view.getChildAt(it)) }
    else -> emptyList()
}.sortedBy { it.getTag(R.id.albumLoopIdentity) as Int }
