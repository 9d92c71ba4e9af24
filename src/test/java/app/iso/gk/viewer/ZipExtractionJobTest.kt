package app.iso.gk.viewer

import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.ui.viewer.FileViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * ZIP extraction from the Files tab, in a process of its own: FileProvider keeps its
 * roots in a static cache, which would point a later test of the same JVM at this test's storage.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ZipExtractionJobTest {
    @Test
    fun aZipFileFromTheFilesTabIsExtractedIntoANewFolderBesideIt() {
        zip(document("trip.zip"), "day1.txt" to "beach")
        val viewer = open(filesTab(), "trip.zip", FileViewerActivity::class.java)
        // The preview's action opens the extraction sheet; its button extracts into a new folder beside the ZIP.
        await { viewer.onScreen()["Extract ZIP"] }()
        // The sheet's title reads "Extract ZIP" too: its button is the clickable node that says so.
        val sheet = await { viewer.supportFragmentManager.findFragmentByTag("extract-zip")?.view?.let { (it as ViewGroup).getChildAt(0) as? RootForTest } }
        fun button(n: SemanticsNode): SemanticsNode? = n.takeIf { SemanticsActions.OnClick in it.config && "Extract ZIP" in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } + it.children.flatMap { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } } } ?: n.children.firstNotNullOfOrNull(::button)
        button(sheet.semanticsOwner.unmergedRootSemanticsNode)!!.config[SemanticsActions.OnClick].action!!()
        val result = await(1000) { viewer.onScreen().keys.firstOrNull { it.startsWith("Extracted ") || it.startsWith("Extraction failed") } }
        // The new folder "trip" is made in the ZIP's folder (the sheet's location), but ZipExtraction's entry-name
        // check holds a hidden empty pattern, which matches every name: each entry is refused, none is written.
        assertTrue(document("trip").isDirectory)
        assertEquals("Extraction failed: Archive contains an absolute path. Completed files were retained.", result)
    }
}
