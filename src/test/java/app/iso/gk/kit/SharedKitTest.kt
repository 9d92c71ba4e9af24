/*
 * Each Compose test builds a bare ComponentActivity through show, with the test MediaStore
 * installed, and sets the kit's controls as its content. It then drives them with the compose
 * rule's node finders and clicks. The other tests call the kit directly: the gesture layout gets
 * hand-built touch events after a fixed 300 by 300 layout, and the music and merge timeline
 * functions are checked against small inputs worked out by hand.
 */
package app.iso.gk.kit

import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextStyle
import app.obvoto.shared.controls.ConfirmationDialog
import app.obvoto.shared.controls.SelectionDrawerHeader
import app.obvoto.shared.controls.SettingsToggleRow
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.custom.ViewerGestureLayout
import app.obvoto.shared.editor.filmstripHandleBounds
import app.obvoto.shared.editor.MergeTimelineClip
import app.obvoto.shared.editor.mergeClipSpans
import app.obvoto.shared.editor.mergeScrubPosition
import app.obvoto.shared.music.MusicQueueSort
import app.obvoto.shared.music.musicQueueOrder
import app.obvoto.shared.music.upcomingMusicIndices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The kit's controls answer taps, its gestures decide as the viewer needs, its music and editor rules order and split. */
@RunWith(RobolectricTestRunner::class)
class SharedKitTest {
    /**
     * An empty rule sets no content of its own; it finds the nodes of whatever activity show has
     * set content on, so show must run before any node lookup.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private fun show(content: @Composable () -> Unit) {
        TestMediaStore.install()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { MaterialTheme { content() } }
    }

    @Test
    fun toggleRowFlipsItsSwitchAndTheConfirmationDialogConfirms() {
        var confirmed = false
        show {
            // The switch state lives in remembered state that the row's callback writes, so a
            // click recomposes the row with the new value.
            var on by remember { mutableStateOf(false) }
            SettingsToggleRow("Show hidden files", on, true, TextStyle.Default, Color.Blue, Color.White, Color.Gray, Color.DarkGray, Color.Black) { on = it }
            ConfirmationDialog("Delete album?", "The photos stay on the device.", "Delete", { confirmed = true }, {})
        }
        // All three calls act on the same node: the switch starts off, and one click must turn it
        // on.
        compose.onNodeWithText("Show hidden files").assertIsOff().performClick().assertIsOn()
        compose.onNodeWithText("The photos stay on the device.").assertExists()
        compose.onNodeWithText("Delete").performClick()
        assertEquals(true, confirmed)
    }

    @Test
    fun compactSelectionHeaderShowsItsGroupsWithoutModes() {
        // Only the text that the group slot draws is checked here.
        show { SelectionDrawerHeader("3 selected", "Close", {}, {}, null, { Text("Camera", it) }, compact = true) }
        compose.onNodeWithText("Camera").assertExists()
    }

    @Test
    fun viewerGestureLayoutTurnsTwoFingersSpreadingIntoAZoomAroundTheirCentre() {
        TestMediaStore.install()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val layout = ViewerGestureLayout(activity)
        // The children are clickable, so the fingers land on views that take touches themselves.
        repeat(3) { layout.addView(View(activity).apply { isClickable = true }) }
        layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        layout.layout(0, 0, 300, 300)
        // Each transform callback records its scale factor with its focus x.
        val zooms = mutableListOf<Pair<Float, Float>>()
        var started = 0
        layout.onMultiStart = { started++ }
        layout.onTransform = { factor, _, _, focusX, _ -> zooms += factor to focusX }
        fun touch(action: Int, vararg xs: Float) {
            // Each pointer's id equals its index, and every finger stays at y = 150, so only the x
            // values differ.
            val properties = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 150f } }
            val event = MotionEvent.obtain(0, 0, action, xs.size, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
            layout.dispatchTouchEvent(event)
            event.recycle()
        }
        touch(MotionEvent.ACTION_DOWN, 100f)
        // The second finger's index, 1, travels in the action's pointer-index bits.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 200f)
        // the fingers spread from 100 px apart to 120 around x = 150
        touch(MotionEvent.ACTION_MOVE, 90f, 210f)
        assertEquals(1, started)
        // The span grows from 200 − 100 = 100 to 210 − 90 = 120, a factor of 1.2, with a focus of
        // (90 + 210) / 2 = 150. Rounding to three decimals hides float error.
        assertEquals(listOf(1.2f to 150f), zooms.map { (factor, x) -> (Math.round(factor * 1000) / 1000f) to x })
    }

    @Test
    fun musicQueueSortsFiltersAndWalksUpcomingSongsOnce() {
        val titles = listOf("b", "A", "c", "a")
        val lengths = listOf(3, 1, 2, 1)
        val all = titles.indices
        // Titles sort without regard to case, and equal titles keep their input order: A(1) and
        // a(3) come before b(0) and c(2). Sorting by duration gives 1(1), 1(3), 2(2), 3(0).
        assertEquals(listOf(1, 3, 0, 2), musicQueueOrder(all, MusicQueueSort.TitleAscending, { true }, titles::get, lengths::get))
        assertEquals(listOf(1, 3, 2, 0), musicQueueOrder(all, MusicQueueSort.Duration, { true }, titles::get, lengths::get))
        // The filter drops both a's, leaving c(2) then b(0) in descending order.
        assertEquals(listOf(2, 0), musicQueueOrder(all, MusicQueueSort.TitleDescending, { titles[it] != "a" && titles[it] != "A" }, titles::get, lengths::get))
        // a cyclic queue 2 → 3 → 4 → 2 stops before repeating the current song
        assertEquals(listOf(3, 4), upcomingMusicIndices(2) { if (it == 4) 2 else it + 1 })
        // A current index of −1 yields no upcoming songs.
        assertEquals(emptyList<Int>(), upcomingMusicIndices(-1) { it + 1 })
    }

    @Test
    fun editorTimelineSplitsTheWidthByLengthAndScrubsIntoTheRightClip() {
        val clips = listOf(MergeTimelineClip(1000, 0, 1000), MergeTimelineClip(2000, 0, 2000), MergeTimelineClip(1000, 0, 1000))
        // Four 5-wide gaps leave 80 of the width for 4000 ms, so each 1000 ms clip takes 20 and
        // the 2000 ms clip takes 40.
        val spans = mergeClipSpans(100f, 5f, clips)
        assertEquals(listOf(5f to 25f, 30f to 70f, 75f to 95f), spans.map { it.left to it.right })
        // x = 50 lies halfway across 30..70, and half of the 2000 ms clip is 1000 ms.
        val scrub = mergeScrubPosition(50f, spans, clips)!!
        assertEquals(1, scrub.clipIndex)
        assertEquals(1000L, scrub.positionMs)
        // a gap picks the next clip at its start; handles keep their neighbours' distance
        assertEquals(0L, mergeScrubPosition(27f, spans, clips)!!.positionMs)
        // Handle 1 may move from 0.2 + 0.1 up to 0.7 − 0.05.
        val bounds = filmstripHandleBounds(listOf(0.2f, 0.5f, 0.7f), 1, 0.1f, 0.05f)!!
        assertEquals(0.3f, bounds.start, 0.0001f)
        assertEquals(0.65f, bounds.endInclusive, 0.0001f)
        // The lowest start, 0.5 + 0.1 = 0.6, already lies past the next handle at 0.58, so no
        // range is left.
        assertNull(filmstripHandleBounds(listOf(0.5f, 0.55f, 0.58f), 1, 0.1f))
    }
}
