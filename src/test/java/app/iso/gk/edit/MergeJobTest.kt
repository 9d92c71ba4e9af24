package app.iso.gk.edit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.iso.gk.R
import app.iso.gk.viewmodel.MergeVideoViewModel
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.FromStart.texts
import app.iso.gk.ui.edit.MergeActivity
import app.iso.gk.ui.edit.MergePlaybackPanel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Albums tab -> Camera -> select a clip and a photo -> Create video: trim the clip, add music, undo/redo, save. */
@RunWith(RobolectricTestRunner::class)
class MergeJobTest {
    @Test
    fun mergeAClipAndAPhotoTrimChooseMusicUndoRedoThenSave() {
        val song = EditorRun.media("song.m4a", "sine=frequency=440:duration=8")
        val main = EditorRun.fromCamera(listOf(EditorRun.media("a.mp4"), EditorRun.media("b.jpg", "color=c=red:size=160x120")), "Create video")
        FromStart.await { shadowOf(main).peekNextStartedActivity() }
        val merge = FromStart.next(main, MergeActivity::class.java)
        val panel = merge.findViewById<MergePlaybackPanel>(R.id.mergePlayback)
        // The playing clip's length beside the playhead, as the media retriever reads it (on a device as here, where it is told of the clip).
        FromStart.await { panel.texts().singleOrNull { it.endsWith(" / 0:02.0") } }
        // The clip's handles are dragged on the bar; the drag ends in the bar's trim callback: 0.5 s to 1.5 s.
        FromStart.await { panel.bar.onTrim }(0, 500, 1500)
        FromStart.idle()
        merge.tap("Music")
        val pick = shadowOf(merge).nextStartedActivityForResult
        shadowOf(merge).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(song)))
        FromStart.idle()
        merge.tap("Undo")
        val model = ViewModelProvider(merge)[MergeVideoViewModel::class.java]
        assertEquals(null, model.editorSettings().audio)
        // The music row stays, so another song can be chosen.
        assertEquals(View.VISIBLE, merge.findViewById<View>(R.id.layoutBackgroundAudio).visibility)
        merge.tap("Redo")
        assertTrue(model.editorSettings().audio!!.endsWith(".m4a"))
        assertEquals(View.VISIBLE, merge.findViewById<View>(R.id.layoutBackgroundAudio).visibility)
        // Robolectric's media retriever can't read the clips the render prepares, so the song's length cut (-t) would be 0 here: save without it.
        merge.tap("Undo")
        val saved = EditorRun.saveCopy(merge)
        // One second of clip, then the photo for its default three seconds.
        assertEquals(4.0, EditorRun.duration(saved), 0.5)
    }
}
