/*
 * An end-to-end Robolectric test of the PDF viewer's actions sheet, using the shared helpers that
 * write a two-page PDF into Documents and open it from the Files tab. It renames the file through
 * the sheet and checks the toast, the text on screen and the files on disk. It then moves the file
 * to the Recycle Bin and waits for the viewer to close.
 */
package app.iso.gk.viewer

import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.FromStart.type
import app.iso.gk.transfer.MediaScanShadow
import app.iso.gk.ui.viewer.PdfViewerActivity
import app.iso.gk.utils.RecycleBinUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The document viewer's actions sheet, from the Files tab, in a process of its own
 * (FileProvider's static root cache, as in ZipExtractionJobTest).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [MediaScanShadow::class])
class DocumentActionsJobTest {
    @Test
    fun aPdfIsRenamedAndRecycledFromItsViewersActions() {
        // The file lands in storage's Documents folder, which is where open() taps its row.
        pdf(document("report.pdf"))
        val viewer = open(filesTab(), "report.pdf", PdfViewerActivity::class.java)
        viewer.tap("More actions")
        viewer.tap("Rename")
        viewer.type("trip.pdf")
        viewer.tap("OK")
        // The toast is picked by its prefix, so other toasts shown meanwhile are ignored.
        assertEquals("Renamed 1 of 1.", await { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("Renamed ") } })
        // The viewer stays on the document, under its new name.
        runCatching { await { viewer.takeIf { "trip.pdf" in it.onScreen() } } }.getOrElse { error("no trip.pdf in ${viewer.onScreen().keys}") }
        assertTrue(document("trip.pdf").isFile && !document("report.pdf").exists())
        viewer.tap("More actions")
        viewer.tap("Move to Recycle Bin")
        // The viewer finishing is the signal that the recycle is done; the files are checked after
        // that.
        await { viewer.isFinishing.takeIf { it } }
        assertTrue(!document("trip.pdf").exists() && File(RecycleBinUtil.recycleBinDirectory, "trip.pdf").isFile)
    }
}
