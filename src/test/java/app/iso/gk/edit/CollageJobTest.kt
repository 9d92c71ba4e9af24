package app.iso.gk.edit

import android.app.Activity
import android.view.View
import org.junit.Assert.assertTrue
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.edit.MergeActivity
import app.iso.gk.ui.edit.PipCompositionActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Albums tab -> Camera -> select three items -> Create video -> Video in video: the collage replaces the timeline and saves. */
@RunWith(RobolectricTestRunner::class)
class CollageJobTest {
    @Test
    fun collageOfThreeItems() {
        val items = listOf(EditorRun.media("a.mp4"), EditorRun.media("b.mp4"), EditorRun.media("c.jpg", "color=c=blue:size=160x120"))
        val main = EditorRun.fromCamera(items, "Create video")
        FromStart.await { shadowOf(main).peekNextStartedActivity() }
        val merge = FromStart.next(main, MergeActivity::class.java)
        FromStart.await { merge.onScreen()["Video in video"] }()
        val collage = FromStart.next(merge, PipCompositionActivity::class.java)
        val save = ArrayList<View>().also { collage.window.decorView.findViewsWithText(it, "Save", View.FIND_VIEWS_WITH_TEXT) }.first()
        FromStart.await { save.takeIf { it.isEnabled } }
        collage.tap("Save")
        val result = FromStart.await(1000) { shadowOf(collage).resultIntent?.takeIf { it.hasExtra("pip_result") } }
        shadowOf(merge).receiveResult(collage.intent, Activity.RESULT_OK, result)
        assertTrue(EditorRun.duration(EditorRun.saveCopy(merge)) >= 1.9)
    }
}
