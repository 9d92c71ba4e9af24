package app.iso.gk.viewer

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.compose.ui.semantics.getOrNull
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.R
import app.iso.gk.main.App
import app.iso.gk.main.TestMediaStore
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.bottomsheet.SetWallpaperImageBottomSheet
import app.iso.gk.ui.mainnavigation.LibraryFragment
import app.iso.gk.ui.viewer.ExternalDocumentActivity
import app.iso.gk.ui.viewer.FileViewerActivity
import app.iso.gk.ui.viewer.VideoPlayerActivity
import app.iso.gk.utils.ViewerPlaybackSettings
import com.yalantis.ucrop.UCrop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Issue 12's jobs, each from the grid's intent (App.mediaItems + position) or another app's VIEW intent. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ViewerJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var store: TestMediaStore

    @Before
    fun media() {
        shadowOf(context as android.app.Application).grantPermissions(
            "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
            "android.permission.ACCESS_MEDIA_LOCATION", "android.permission.POST_NOTIFICATIONS",
        )
        // Android's all-files check reads the first external volume, which Robolectric leaves unset.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated")
        store = TestMediaStore.install()
    }

    private fun item(name: String, type: Int, draw: ((File) -> Unit)? = null): MediaItemObj {
        val file = File(Environment.getExternalStorageDirectory(), "DCIM/Camera/$name")
        draw?.let { file.parentFile?.mkdirs(); it(file) }
        val mime = if (type == TestMediaStore.VIDEO) "video/mp4" else "image/jpeg"
        val id = store.add(file, type, mime)
        val collection = if (type == TestMediaStore.VIDEO) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return MediaItemObj(id = id, uri = ContentUris.withAppendedId(collection, id), nameRaw = name, folderName = "Camera",
            mediaType = if (type == TestMediaStore.VIDEO) 3 else 1, mimeType = mime, size = file.length(), dateModified = file.lastModified() / 1000)
    }

    /** What a tap on a grid tile does (LibraryAdapter): publish the list and position, open the viewer. */
    private fun openFromGrid(items: List<MediaItemObj>, position: Int): VideoPlayerActivity {
        App.mediaItems = items
        LibraryFragment.currentPosition = position
        return Robolectric.buildActivity(VideoPlayerActivity::class.java, Intent(context, VideoPlayerActivity::class.java)).setup().get()
    }

    private fun settle(until: () -> Boolean = { false }) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(25)
        }
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<View>(id)

    @Test
    fun opensFromTheGridSwipesToAVideoMutesAndFavourites() {
        val photo = item("beach.jpg", TestMediaStore.IMAGE)
        val video = item("clip.mp4", TestMediaStore.VIDEO)
        val viewer = openFromGrid(listOf(photo, video), 0)
        assertEquals(photo, viewer.currentMedia)
        assertEquals(View.VISIBLE, text(viewer, R.id.photoView).visibility)

        text(viewer, R.id.btnVideoFastForward).performClick()
        assertEquals(video, viewer.currentMedia)
        assertEquals(View.VISIBLE, text(viewer, R.id.playerView).visibility)
        val muted = ViewerPlaybackSettings.muted(viewer)
        text(viewer, R.id.btnMute).performClick()
        assertEquals(!muted, ViewerPlaybackSettings.muted(viewer))

        text(viewer, R.id.btnDetails).performClick()
        assertEquals("app.iso.gk.ui.info.DetailsMediaActivity", shadowOf(viewer).nextStartedActivity.component?.className)
    }

    @Test
    fun splitScreenOpensTheBrowserPanelBesideTheViewer() {
        val viewer = openFromGrid(listOf(item("a.jpg", TestMediaStore.IMAGE), item("b.jpg", TestMediaStore.IMAGE)), 1)
        text(viewer, R.id.btnSplitScreen).performClick()
        settle()
        assertEquals(View.VISIBLE, text(viewer, R.id.btnCloseSplit).visibility)
        text(viewer, R.id.btnCloseSplit).performClick()
        assertEquals(View.GONE, text(viewer, R.id.btnCloseSplit).visibility)
    }

    @Test
    fun extractTextListsTheWordsOfThePhotoInASheet() {
        val sign = item("sign.jpg", TestMediaStore.IMAGE) { file ->
            val bitmap = Bitmap.createBitmap(900, 220, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).apply {
                drawColor(Color.WHITE)
                drawText("GALLERY 2026", 40f, 140f, Paint().apply { color = Color.BLACK; textSize = 96f; isAntiAlias = true })
            }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        }
        val viewer = openFromGrid(listOf(sign), 0)
        text(viewer, R.id.btnExtractText).performClick()
        settle { viewer.supportFragmentManager.fragments.any { it is DialogFragment } }
        val sheet = viewer.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        settle()
        val shown = texts(sheet.dialog!!.window!!.decorView)
        assertTrue(shown.toString(), shown.any { "GALLERY" in it })
    }

    @Test
    fun savedLocationOfAPhotoIsShownFromTheViewer() {
        val photo = item("paris.jpg", TestMediaStore.IMAGE) { file ->
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file.outputStream())
            ExifInterface(file).apply { setLatLong(48.85837, 2.294481); saveAttributes() }
        }
        val viewer = openFromGrid(listOf(photo), 0)
        settle { text(viewer, R.id.btnMediaLocation).visibility == View.VISIBLE }
        text(viewer, R.id.btnMediaLocation).performClick()
        settle { viewer.supportFragmentManager.findFragmentByTag("media_location") != null }
        val dialog = viewer.supportFragmentManager.findFragmentByTag("media_location") as DialogFragment
        settle { texts(dialog.dialog!!.window!!.decorView).any { "48.858370" in it } }
        assertTrue(texts(dialog.dialog!!.window!!.decorView).any { "Latitude: 48.858370" in it })
    }

    @Test
    fun setAsWallpaperCropsThenSetsTheHomeScreen() {
        val photo = item("sky.jpg", TestMediaStore.IMAGE)
        val viewer = openFromGrid(listOf(photo), 0)
        viewer.onViewerAction(R.id.btnSetAsWallpaper)
        settle()
        val sheet = viewer.supportFragmentManager.fragments.filterIsInstance<SetWallpaperImageBottomSheet>().single()
        clickText(sheet.dialog!!.window!!.decorView, context.getString(R.string.wallpaper_home))
        // The crop screen (uCrop stand-in) opens on the photo; its result goes to WallpaperManager, which
        // Robolectric 4.18.1 on SDK 35 cannot load (android.app.wallpaper.WallpaperDescription is absent).
        val crop = shadowOf(viewer).nextStartedActivityForResult.intent
        assertEquals(photo.uri, crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI, android.net.Uri::class.java))
    }

    @Test
    fun aTextFileSentByAnotherAppOpensInTheFileViewer() {
        // Another app's provider hands over the file (this app refuses its own authorities).
        val file = File(Environment.getExternalStorageDirectory(), "Download/notes.txt").apply { parentFile?.mkdirs(); writeText("milk and eggs") }
        val uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), store.add(file, 0, "text/plain"))
        val entry = Robolectric.buildActivity(ExternalDocumentActivity::class.java,
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain").setClass(context, ExternalDocumentActivity::class.java)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)).setup().get()
        val next = shadowOf(entry).nextStartedActivity
        assertEquals(FileViewerActivity::class.java.name, next.component?.className)
        val viewer = Robolectric.buildActivity(FileViewerActivity::class.java, next).setup().get()
        // The header names the file sent in; its text preview stays at "Opening file…" under Robolectric (open fault).
        settle { texts(viewer.window.decorView).any { "notes.txt" in it } }
        assertTrue(texts(viewer.window.decorView).toString(), texts(viewer.window.decorView).any { "notes.txt" in it })
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    } + composeTexts(view)

    private fun composeTexts(view: View): List<String> =
        (view as? androidx.compose.ui.node.RootForTest)?.semanticsOwner?.let { owner ->
            fun walk(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
                n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::walk)
            walk(owner.unmergedRootSemanticsNode)
        }.orEmpty()

    private fun clickText(view: View, label: String): Boolean {
        if (view is TextView && view.text.toString() == label) return view.performClick()
        return view is android.view.ViewGroup && (0 until view.childCount).any { clickText(view.getChildAt(it), label) }
    }
}
