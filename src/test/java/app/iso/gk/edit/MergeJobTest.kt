package app.iso.gk.edit

import android.app.Activity
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import app.iso.gk.R
import app.iso.gk.edit.EditorRun.app
import app.iso.gk.ui.edit.GifExportActivity
import app.iso.gk.ui.edit.GifExportModel
import app.iso.gk.ui.edit.MergeActivity
import app.iso.gk.ui.edit.MergePlaybackPanel
import app.iso.gk.ui.edit.PipCompositionActivity
import app.iso.gk.ui.edit.VideoEditActivity
import app.iso.gk.utils.SelectionActions
import app.iso.gk.viewmodel.EditVideoViewModel
import app.iso.gk.viewmodel.MergeVideoViewModel
import app.iso.gk.viewmodel.SaveVideoViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Merge, GIF export and collage, each opened the way the app opens it and saved to the gallery. */
@RunWith(RobolectricTestRunner::class)
class MergeJobTest {
    private fun saveCopy(screen: Activity): File {
        EditorRun.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        EditorRun.describe(File(merged(screen)))
        EditorRun.tap(ShadowDialog.getLatestDialog().window!!.decorView, "Save copy")
        val saves = ViewModelProvider(screen as androidx.activity.ComponentActivity)[SaveVideoViewModel::class.java]
        EditorRun.idleUntil(60) { saves.saveVideo.value != null }
        assertEquals(true, saves.saveVideo.value)
        return File(app.cacheDir, "saved.mp4").apply {
            writeBytes(app.contentResolver.openInputStream(saves.savedUri!!)!!.use { it.readBytes() })
        }
    }

    private fun merged(screen: Activity): String {
        val model = ViewModelProvider(screen as androidx.activity.ComponentActivity)[MergeVideoViewModel::class.java]
        EditorRun.idleUntil(60) { model.mergedVideoPath.value != null }
        return model.mergedVideoPath.value!!
    }

    @Test
    fun mergeAClipAndAPhotoFromTheSelection() {
        val items = listOf(EditorRun.media("a.mp4"), EditorRun.media("b.jpg", "color=c=red:size=160x120"))
        val host = EditorRun.host()
        SelectionActions.editOrMerge(host, items)
        val merge = EditorRun.opened<MergeActivity>(host)
        EditorRun.tap(merge.window.decorView, app.getString(R.string.save))
        // Two seconds of clip, then the photo for its default three seconds.
        assertEquals(5.0, EditorRun.duration(saveCopy(merge)), 0.5)
    }

    @Test
    fun gifFromAnABRangeOfTheEditedVideo() {
        val host = EditorRun.host()
        SelectionActions.editOrMerge(host, listOf(EditorRun.media("clip.mp4")))
        val editor = EditorRun.opened<VideoEditActivity>(host)
        EditorRun.idleUntil { ViewModelProvider(editor)[EditVideoViewModel::class.java].rawVideoReady.value == true }
        editor.performVideoTool(R.id.btnGif)
        val merge = EditorRun.opened<MergeActivity>(editor)
        EditorRun.idleUntil { merge.findViewById<MergePlaybackPanel>(R.id.mergePlayback).bar.onTrim != null }
        merge.findViewById<MergePlaybackPanel>(R.id.mergePlayback).bar.onTrim!!(0, 500, 1500)
        EditorRun.tap(merge.window.decorView, app.getString(R.string.done))
        EditorRun.describe(File(merged(merge)))
        val gif = EditorRun.opened<GifExportActivity>(merge)
        val model = ViewModelProvider(gif)[GifExportModel::class.java]
        EditorRun.idleUntil(60) { model.state.value?.busy == false }
        assertEquals("GIF ready to save", model.state.value?.message)
        val save = ArrayList<android.view.View>().also { gif.window.decorView.findViewsWithText(it, "Save", android.view.View.FIND_VIEWS_WITH_TEXT) }
        (save.first() as Button).performClick()
        EditorRun.tap(ShadowDialog.getLatestDialog().window!!.decorView, "Save copy")
        EditorRun.idleUntil { model.state.value?.uri != null }
        val bytes = app.contentResolver.openInputStream(model.state.value!!.uri!!)!!.use { it.readBytes() }
        assertEquals("GIF8", String(bytes, 0, 4))
        val file = File(app.cacheDir, "range.gif").apply { writeBytes(bytes) }
        assertEquals(1.0, EditorRun.duration(file), 0.3)
    }

    @Test
    fun collageOfThreeItemsReplacesTheTimeline() {
        val items = listOf(EditorRun.media("a.mp4"), EditorRun.media("b.mp4"), EditorRun.media("c.jpg", "color=c=blue:size=160x120"))
        val host = EditorRun.host()
        SelectionActions.editOrMerge(host, items)
        val merge = EditorRun.opened<MergeActivity>(host)
        EditorRun.tap(merge.window.decorView, app.getString(R.string.video_pip))
        val intent = shadowOf(merge).nextStartedActivityForResult.intent
        val collage = org.robolectric.Robolectric.buildActivity(PipCompositionActivity::class.java, intent).setup().get()
        val save = ArrayList<android.view.View>().also { collage.window.decorView.findViewsWithText(it, "Save", android.view.View.FIND_VIEWS_WITH_TEXT) }.first()
        EditorRun.idleUntil { save.isEnabled }
        save.performClick()
        EditorRun.idleUntil(60) { shadowOf(collage).resultIntent?.getStringExtra("pip_result") != null }
        val result = shadowOf(collage).resultIntent
        shadowOf(merge).receiveResult(intent, Activity.RESULT_OK, result)
        EditorRun.tap(merge.window.decorView, app.getString(R.string.save))
        val saved = saveCopy(merge)
        assertTrue(EditorRun.duration(saved) >= 1.9)
    }
}
