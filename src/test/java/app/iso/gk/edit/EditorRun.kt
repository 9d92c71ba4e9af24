package app.iso.gk.edit

import android.app.Activity
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import app.iso.gk.viewmodel.SaveVideoViewModel
import org.junit.Assert.assertEquals
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.navHost
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MainActivity
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** What the editor job tests share: media made by ffmpeg, and the user's way from the start to an editor. */
object EditorRun {
    /** A clip (with a tone), photo or song made by ffmpeg under DCIM/Camera (from a lavfi [source]). */
    fun media(name: String, source: String = "testsrc=size=160x120:rate=10:duration=2"): File {
        val file = File(FromStart.storage, "DCIM/Camera/$name").apply { parentFile?.mkdirs() }
        val video = name.endsWith(".mp4")
        val args = when {
            video -> arrayOf("-f", "lavfi", "-i", source, "-f", "lavfi", "-i", "sine", "-shortest", "-g", "5", "-pix_fmt", "yuv420p", "-y", file.path)
            name.endsWith(".m4a") -> arrayOf("-f", "lavfi", "-i", source, "-y", file.path)
            else -> arrayOf("-f", "lavfi", "-i", source, "-frames:v", "1", "-y", file.path)
        }
        assertTrue(ReturnCode.isSuccess(FFmpegKit.executeWithArguments(args).returnCode))
        if (video) describe(file)
        return file
    }

    /**
     * Starts the program with [files] in the Camera album, opens it from the Albums tab, long-presses
     * the first tile, taps the other tiles (multi-select) and taps [action] in the selection sheet.
     */
    fun fromCamera(files: List<File>, action: String): MainActivity {
        val main = FromStart.start {
            files.forEachIndexed { i, file ->
                val video = file.name.endsWith(".mp4")
                // Newest first in the album: the first file gets the latest date.
                add(file, if (video) TestMediaStore.VIDEO else TestMediaStore.IMAGE, if (video) "video/mp4" else "image/jpeg",
                    modified = 1_700_000_000L - i, duration = if (video) (duration(file) * 1000).toLong() else 0)
            }
        }
        main.tap("Camera")
        val album = main.navHost().childFragmentManager.primaryNavigationFragment!!.requireView()
        val tiles = FromStart.await { views(album).filter { it.isLongClickable && it.width > 0 }.takeIf { it.size == files.size } }
        tiles.first().performLongClick()
        tiles.drop(1).forEach { FromStart.idle(); it.performClick() }
        FromStart.idle()
        main.tap(action)
        return main
    }

    /** Taps "Save", then [choice] in the save sheet, and reads back the copy the gallery got. */
    fun saveCopy(screen: Activity, choice: String = "Save copy"): File {
        screen.tap("Save")
        FromStart.await(1000) { screen.onScreen()[choice] }.also { describeRendered(screen) }()
        val saves = ViewModelProvider(screen as ComponentActivity)[SaveVideoViewModel::class.java]
        assertEquals(true, FromStart.await { saves.saveVideo.value })
        return File(screen.cacheDir, "saved-copy.mp4").apply {
            writeBytes(screen.contentResolver.openInputStream(saves.savedUri!!)!!.use { it.readBytes() })
        }
    }

    /** Tells the media retriever about every video the app rendered into its cache. */
    fun describeRendered(screen: Activity) = screen.cacheDir.walk().filter { it.extension == "mp4" && it.length() > 0 }.forEach(::describe)

    /** Types [text] into the first text field on [screen], as the keyboard would. */
    fun type(screen: Activity, text: String) {
        fun field(node: SemanticsNode): SemanticsNode? =
            node.takeIf { SemanticsActions.SetText in it.config } ?: node.children.firstNotNullOfOrNull(::field)
        val node = views(screen.window.decorView).firstNotNullOf { (it as? RootForTest)?.semanticsOwner?.unmergedRootSemanticsNode?.let(::field) }
        node.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        FromStart.idle()
    }

    fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** A finger on [view] at ([x], [y]) moved by ([dx], [dy]) pixels in ten steps. */
    fun dragBy(view: View, dx: Float, dy: Float, x: Float = 10f, y: Float = 10f) =
        drag(view, x / view.width, y / view.height, (x + dx) / view.width, (y + dy) / view.height)

    /** Robolectric's media retriever knows nothing by itself: it is told what ffprobe reads from [file]. */
    fun describe(file: File) {
        val (width, height, seconds) = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
            "stream=width,height:format=duration", "-of", "csv=p=0", file.path).start().inputStream.bufferedReader().readLines()
            .flatMap { it.split(',') }.filter { it.isNotBlank() }
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width)
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height)
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, (seconds.toDouble() * 1000).toLong().toString())
        if (hasAudio(file)) ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
        ShadowMediaMetadataRetriever.addFrame(file.path, 0, Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888))
    }

    /** Width and height of [file]'s picture, read by ffprobe. */
    fun size(file: File): List<Int> = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
        "stream=width,height", "-of", "csv=p=0", file.path).start().inputStream.bufferedReader().readText().trim().split(',').map { it.toInt() }

    /** Whether [file] has a sound track. */
    fun hasAudio(file: File): Boolean = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries",
        "stream=index", "-of", "csv=p=0", file.path).start().inputStream.bufferedReader().readText().isNotBlank()

    /** Seconds of media in [file], read by ffprobe. */
    fun duration(file: File): Double = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path)
        .start().inputStream.bufferedReader().readText().trim().toDouble()

    /** A finger moved across [view] from ([x0], [y0]) to ([x1], [y1]), fractions of its size. */
    fun drag(view: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        val t = SystemClock.uptimeMillis()
        (0..11).forEach { i ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 11 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val f = minOf(i, 10) / 10f
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10L, action, (x0 + (x1 - x0) * f) * view.width, (y0 + (y1 - y0) * f) * view.height, 0))
        }
        FromStart.idle()
    }
}
