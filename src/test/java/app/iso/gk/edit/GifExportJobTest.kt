/*
 * Takes a clip from the Camera album through the video editor's GIF tool into the merge screen.
 * There both edges of the clip are dragged along the playback bar to mark an A-B range, and the
 * GIF screen saves that range to the gallery. The bytes read back from the gallery's URI must
 * start with the GIF signature, and ffprobe measures how long they last.
 */
package app.iso.gk.edit

import androidx.lifecycle.ViewModelProvider
import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.FromStart.texts
import app.iso.gk.ui.edit.GifExportActivity
import app.iso.gk.ui.edit.GifExportModel
import app.iso.gk.ui.edit.MergeActivity
import app.iso.gk.ui.edit.MergePlaybackPanel
import app.iso.gk.ui.edit.VideoEditActivity
import app.iso.gk.viewmodel.EditVideoViewModel
import app.iso.gk.viewmodel.MergeVideoViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Albums tab -> Camera -> long-press a clip -> Edit video -> GIF: the A-B range becomes a GIF in the gallery. */
@RunWith(RobolectricTestRunner::class)
class GifExportJobTest {
    @Test
    fun gifFromAnABRange() {
        // A four-second clip; the drags below move its edges to about 0.25 and 0.7 of the bar,
        // near 1 s and 2.8 s.
        val main = EditorRun.fromCamera(listOf(EditorRun.media("clip.mp4", "testsrc=size=160x120:rate=10:duration=4")), "Edit video")
        val editor = FromStart.next(main, VideoEditActivity::class.java)
        FromStart.await { ViewModelProvider(editor)[EditVideoViewModel::class.java].rawVideoReady.value?.takeIf { it } }
        editor.tap("GIF")
        val merge = FromStart.next(editor, MergeActivity::class.java)
        // The panel is read only after the GIF tap has handed the clip over to the merge screen.
        val panel = merge.findViewById<MergePlaybackPanel>(R.id.mergePlayback)
        // The clip's length beside the playhead; its edges dragged on the bar: A near 1 s, B near 3 s.
        FromStart.await { panel.texts().singleOrNull { it.endsWith(" / 0:04.0") } }
        // Each drag starts on one edge, just inside the bar, so it grabs that handle instead of
        // the playhead.
        EditorRun.drag(panel.bar, 0.01f, 0.5f, 0.25f, 0.5f)
        EditorRun.drag(panel.bar, 0.99f, 0.5f, 0.7f, 0.5f)
        merge.tap("Done")
        // The merged range is told to Robolectric's media retriever, which otherwise knows nothing
        // of it, before the GIF screen opens.
        EditorRun.describe(File(FromStart.await { ViewModelProvider(merge)[MergeVideoViewModel::class.java].mergedVideoPath.value }))
        val gif = FromStart.next(merge, GifExportActivity::class.java)
        val model = ViewModelProvider(gif)[GifExportModel::class.java]
        // Save is tapped only once the model's state is no longer busy.
        FromStart.await { model.state.value?.takeIf { !it.busy } }
        gif.tap("Save")
        gif.tap("Save copy")
        val uri = FromStart.await { model.state.value?.uri }
        val bytes = gif.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertEquals("GIF8", String(bytes, 0, 4))
        // About 2.1 s is expected within 0.3 s: the span left between the dragged edges.
        assertEquals(2.1, EditorRun.duration(File(gif.cacheDir, "range.gif").apply { writeBytes(bytes) }), 0.3)
    }
}
