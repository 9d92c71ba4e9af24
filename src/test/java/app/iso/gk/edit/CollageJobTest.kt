package app.iso.gk.edit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.exifinterface.media.ExifInterface
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.node
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.edit.MergeActivity
import app.iso.gk.ui.edit.PipCompositionActivity
import app.obvoto.shared.editor.previewViewport
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Albums tab -> Camera -> select three items -> Create video -> Video in video: one large center spot is chosen from
 * the layout menu, the blue center photo is replaced by a red one and its column narrowed at its border; the collage
 * replaces the timeline and saves.
 */
@RunWith(RobolectricTestRunner::class)
class CollageJobTest {
    @Test
    fun collageOfThreeItems() {
        val green = "color=c=green:size=160x120:rate=10:duration=2"
        val items = listOf(EditorRun.media("a.mp4", green), EditorRun.media("b.mp4", green), EditorRun.media("c.jpg", "color=c=blue:size=160x120"))
        val main = EditorRun.fromCamera(items, "Create video")
        FromStart.await { shadowOf(main).peekNextStartedActivity() }
        val merge = FromStart.next(main, MergeActivity::class.java)
        FromStart.await { merge.onScreen()["Video in video"] }()
        val collage = FromStart.next(merge, PipCompositionActivity::class.java)
        val save = ArrayList<View>().also { collage.window.decorView.findViewsWithText(it, "Save", View.FIND_VIEWS_WITH_TEXT) }.first()
        FromStart.await { save.takeIf { it.isEnabled } }
        collage.tap("Layout")
        collage.tap("One large center spot")
        // A tap in the middle of the stage selects the center pane; its guide replaces the media.
        val stage = (collage.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).let { it.getChildAt(it.childCount - 1) }
        EditorRun.dragBy(stage, 0f, 0f, stage.width / 2f, stage.height / 2f)
        collage.tap("Replace media 3")
        val red = EditorRun.media("red.jpg", "color=c=red:size=160x120")
        shadowOf(collage).receiveResult(shadowOf(collage).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(red)))
        FromStart.await { collage.grid.items.find { it.group == 0 }?.takeIf { it.id == 4L } }
        // The border between the left column and the center, dragged right by 6% of the preview.
        val handle = collage.node("Resize columns").boundsInRoot
        val root = EditorRun.views(collage.window.decorView).first { it is RootForTest }
        EditorRun.dragBy(root, 0.06f * collage.grid.previewViewport(stage.width, stage.height, 0).width, 0f, handle.center.x, handle.center.y)
        collage.tap("Play media 1")
        assertTrue(EditorRun.views(collage.window.decorView).any { it is PlayerView && it.player?.currentMediaItem != null })
        collage.tap("Pause media 1")
        collage.tap("Save")
        val result = FromStart.await(1000) { shadowOf(collage).resultIntent?.takeIf { it.hasExtra("pip_result") } }
        // Red across 34% of the width (the 40% center, narrowed) and taller than a stacked spot (84 of 252 rows); no blue.
        val (width, height) = EditorRun.size(File(result.getStringExtra("pip_result")!!))
        val rgb = ProcessBuilder("ffmpeg", "-v", "error", "-ss", "0.5", "-i", result.getStringExtra("pip_result"), "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-")
            .start().inputStream.readBytes().map { it.toInt() and 0xFF }
        fun red(x: Int, y: Int) = (y * width + x) * 3 in rgb.indices && rgb[(y * width + x) * 3] > 180 && rgb[(y * width + x) * 3 + 2] < 80
        val row = (0 until width).filter { red(it, height / 2) }
        assertTrue(row.size in 10 until width * 37 / 100)
        assertTrue((0 until height).count { red(row[row.size / 2], it) } > 100)
        assertEquals(0, (0 until width * height).count { rgb[it * 3 + 2] > 180 && rgb[it * 3] < 80 && rgb[it * 3 + 1] < 80 })
        shadowOf(merge).receiveResult(collage.intent, Activity.RESULT_OK, result)
        assertTrue(EditorRun.duration(EditorRun.saveCopy(merge)) >= 1.9)
    }

    /** A camera photo stored 400x200 with a quarter-turn EXIF tag is shown upright, so its pane is portrait. */
    @Test
    fun turnedPhotoIsPortrait() {
        val photo = EditorRun.media("turned.jpg", "color=c=red:size=400x200")
        ExifInterface(photo).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}") }.saveAttributes()
        val main = EditorRun.fromCamera(listOf(EditorRun.media("a.mp4"), photo), "Create video")
        FromStart.await { shadowOf(main).peekNextStartedActivity() }
        val merge = FromStart.next(main, MergeActivity::class.java)
        FromStart.await { merge.onScreen()["Video in video"] }()
        val collage = FromStart.next(merge, PipCompositionActivity::class.java)
        val item = FromStart.await { collage.grid.items.find { !it.video } }
        assertEquals(listOf(200, 400), listOf(item.width, item.height))
    }
}
