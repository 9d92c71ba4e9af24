/*
 * Renders shared Compose screens in a bare ComponentActivity and checks that state-derived text
 * appears or stays absent, and that a click reaches the matching callback. The empty compose rule
 * lets each test host its own content through show. The last two tests call pure state helpers
 * with no UI.
 */
package app.iso.gk.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextStyle
import app.obvoto.shared.screens.CacheCleanerAppItem
import app.obvoto.shared.screens.CacheCleanerContent
import app.obvoto.shared.screens.CacheCleanerContentState
import app.obvoto.shared.screens.CacheCleanerStyle
import app.obvoto.shared.screens.EditorFilterRange
import app.obvoto.shared.screens.NotebookEntry
import app.obvoto.shared.screens.NotebookList
import app.obvoto.shared.screens.SyncFolderProgressSample
import app.obvoto.shared.screens.ViewerControlAction
import app.obvoto.shared.screens.ViewerControlMenu
import app.obvoto.shared.screens.ViewerControlMenuState
import app.obvoto.shared.screens.syncFolderProgressState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Shared screens render the state their host gives them and send the taps back. */
@RunWith(RobolectricTestRunner::class)
class SharedScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Each call builds and resumes a fresh activity before setting content, so no test reuses
     * another's composition. MaterialTheme supplies the theme the screens read.
     */
    private fun show(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { MaterialTheme { content() } }
    }

    @Test
    fun viewerControlMenuOffersThePhotoControlsAndReportsTheTap() {
        val taps = mutableListOf<ViewerControlAction>()
        // a recycled photo: zoom at 125%, no wallpaper
        val state = ViewerControlMenuState(false, false, true, true, true, false, true, false, 1.255f)
        show { ViewerControlMenu(state, { taps += it }, TextStyle.Default, TextStyle.Default, Color.Gray, Color.Gray) }
        compose.onNodeWithText("125%", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Set as wallpaper", useUnmergedTree = true).assertDoesNotExist()
        // useUnmergedTree matches the text node itself rather than a merged parent, and one click
        // must report exactly one BRIGHTNESS action.
        compose.onNodeWithText("Brightness", useUnmergedTree = true).performClick()
        assertEquals(listOf(ViewerControlAction.BRIGHTNESS), taps)
    }

    @Test
    fun notebookListShowsTheEntriesAndOpensTheTappedOne() {
        var opened: String? = null
        // The first field of each entry is its id, so a click on the title Trip must report n2,
        // not the title.
        val entries = listOf(NotebookEntry("n1", "Groceries", "Milk, eggs", "5 min. ago"), NotebookEntry("n2", "Trip", "Tickets", "1 day ago"))
        show { NotebookList(entries, { opened = it }) }
        compose.onNodeWithText("Milk, eggs", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Trip", useUnmergedTree = true).performClick()
        assertEquals("n2", opened)
    }

    @Test
    fun cacheCleanerListsTheAppsAndReportsTheTappedOne() {
        var tapped: String? = null
        val state = CacheCleanerContentState(apps = listOf(CacheCleanerAppItem("com.example.alpha", "Alpha", "12 MB", false)))
        val style = CacheCleanerStyle(TextStyle.Default, Color.Blue, Color.White, Color.Gray)
        // Only the second lambda records the tapped app and the rest do nothing, so a click on the
        // label Alpha must report the package name.
        show { CacheCleanerContent(state, style, {}, { tapped = it }, {}, {}, {}, {}, {}) }
        compose.onNodeWithText("12 MB", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Alpha", useUnmergedTree = true).performClick()
        assertEquals("com.example.alpha", tapped)
    }

    @Test
    fun syncProgressCountsFilesAndShowsAScanWithoutTotalsAsIndeterminate() {
        // Files are 3 of 10 and bytes are 300 of 1000, both 0.3, so 30% holds whichever ratio the
        // helper uses. incoming = true yields the phase Incoming sync.
        val running = syncFolderProgressState(true, "Copying", SyncFolderProgressSample(3, 10, 300, 1000, incoming = true))
        assertEquals("3 / 10 files", running.counts)
        assertEquals("Incoming sync", running.phase)
        assertEquals("30%", running.percent)
        // With every count at zero there is no total, so fraction is null and percent shows an
        // ellipsis rather than a number.
        val scanning = syncFolderProgressState(true, "", SyncFolderProgressSample(0, 0, 0, 0))
        assertNull(scanning.fraction)
        assertEquals("…", scanning.percent)
    }

    @Test
    fun filterRangeMapsSliderStepsToValuesWithinItsBounds() {
        // Bounds 0.25 to 4 with a step of 0.25 give (4 - 0.25) / 0.25 = 15 intervals. The value 2
        // sits (2 - 0.25) / 0.25 = 7 steps in, step 7 maps back to 2, and step 99 is clamped to
        // the upper bound 4.
        val contrast = EditorFilterRange(0.25f, 4f, 0.25f, 2f)
        assertEquals(15, contrast.intervals)
        assertEquals(7f, contrast.position(2f), 1e-4f)
        assertEquals(2f, contrast.value(7f), 1e-4f)
        assertEquals(4f, contrast.value(99f), 1e-4f)
    }
}
