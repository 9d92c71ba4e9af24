/*
 * Tests for opening documents, plus the helpers that other viewer tests share. document, zip and
 * pdf build files in storage's Documents folder. filesTab starts the app on that folder. open taps
 * a row and follows the chain of started activities: first the VideoPlayerActivity, then the
 * document viewer it starts. The second test enters through the external VIEW activity with a
 * MediaStore content URI instead.
 */
package app.iso.gk.viewer

import android.app.Activity
import android.app.Application
import android.content.ContentUris
import android.content.Intent
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.viewer.ExternalDocumentActivity
import app.iso.gk.ui.viewer.FileViewerActivity
import app.iso.gk.ui.viewer.PdfViewerActivity
import app.iso.gk.ui.viewer.VideoPlayerActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Documents opened from the Files tab (Documents folder), and a file another app sends. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DocumentPreviewTest {
    /**
     * Context used to address the explicit VIEW intent.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    @Test
    fun textMarkdownWordWorkbookAndPdfFilesOpenFromTheFilesTab() {
        // The text starts with a byte-order mark and contains a control character; the test
        // expects it shown as "milk\teggs".
        document("list.txt").writeText("\uFEFFmilk\u0007eggs")
        document("readme.md").writeText("# Trip\n- tickets")
        // Only the main document entry is written; the test expects its run text to be shown.
        zip(document("letter.docx"), "word/document.xml" to "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body><w:p><w:r><w:t>Dear Ann</w:t></w:r></w:p></w:body></w:document>")
        // The workbook's sheet has id rId1, the relationships file maps rId1 to
        // worksheets/sheet1.xml, and that sheet holds an inline-string cell and a numeric cell.
        zip(document("costs.xlsx"),
            "xl/workbook.xml" to "<workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><sheets><sheet name=\"Trip\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>",
            "xl/_rels/workbook.xml.rels" to "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet\"/></Relationships>",
            "xl/worksheets/sheet1.xml" to "<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData><row r=\"1\"><c r=\"A1\" t=\"inlineStr\"><is><t>Hotel</t></is></c><c r=\"B1\"><v>120</v></c></row></sheetData></worksheet>")
        // A Word 97 file (made once with LibreOffice from the text "Dear Ann").
        javaClass.getResourceAsStream("memo.doc")!!.use { input -> document("memo.doc").outputStream().use { input.copyTo(it) } }
        pdf(document("report.pdf"))
        val main = filesTab()
        // Each pair is a file name and a text that must appear; the viewer is finished before the
        // next file is opened.
        for ((name, shown) in listOf("list.txt" to "milk\teggs", "readme.md" to "Trip", "letter.docx" to "Dear Ann", "costs.xlsx" to "Hotel", "memo.doc" to "Dear Ann")) {
            val viewer = open(main, name, FileViewerActivity::class.java)
            await(1000) { viewer.onScreen().keys.firstOrNull { shown in it } }
            viewer.finish()
        }
        // The PDF viewer renders each page in the isolated document process (pdfium's part: PdfPagesShadow).
        val pdfViewer = open(main, "report.pdf", PdfViewerActivity::class.java)
        // The label of the last page appears first; the first page's label and the file name must
        // then be on screen too.
        await(1000) { pdfViewer.onScreen()["Page 2 of 2"] }
        assertTrue(pdfViewer.onScreen().keys.toString(), "Page 1 of 2" in pdfViewer.onScreen() && "report.pdf" in pdfViewer.onScreen())
    }

    @Test
    fun aTextFileSentByAnotherAppOpensInTheFileViewer() {
        // Android starts the VIEW entry with another app's content URI (this app refuses its own authorities).
        val file = document("notes.txt").apply { writeText("milk and eggs") }
        // add returns the row id, which is appended to the external Files URI to make a content
        // URI owned by the media store.
        val uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), TestMediaStore.install().add(file, 0, "text/plain"))
        val entry = Robolectric.buildActivity(ExternalDocumentActivity::class.java,
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain").setClass(app, ExternalDocumentActivity::class.java)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)).setup().get()
        // The entry activity hands the document on, so the test takes the FileViewerActivity it
        // started.
        val viewer = FromStart.next(entry, FileViewerActivity::class.java)
        await { viewer.onScreen().keys.firstOrNull { "milk and eggs" in it } }
        await { viewer.onScreen().keys.firstOrNull { "notes.txt" in it } }
    }
}

/**
 * The parent folders are created, but the file itself is not.
 */
internal fun document(name: String) = File(storage, "Documents/$name").apply { parentFile?.mkdirs() }

/** Two pages, written by hand (no PDF writer on the JVM side). */
internal fun pdf(file: File) {
    // Object numbers come from list position plus one, so the catalog is 1, the page tree is 2,
    // and the pages are 3 and 4; the references depend on this order.
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>",
    )
    val pdf = StringBuilder("%PDF-1.4\n")
    // also returns the length before the append, so each offset is where its object starts, and
    // every character here is one byte.
    val offsets = objects.mapIndexed { i, body -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$body\nendobj\n") } }
    val xref = pdf.length
    // The cross-reference table starts at object 0 and has one entry more than the list; entry 0
    // is the free head with generation 65535.
    pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    // Each entry is a 10-digit zero-padded offset in a line of fixed width, as the cross-reference
    // format needs.
    offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
    // Size counts the free entry too, giving 5, and startxref gives the byte offset where the
    // table starts.
    pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    file.writeText(pdf.toString())
}

/**
 * Entries are written as UTF-8 bytes in the order given; use closes the stream and with it the
 * archive.
 */
internal fun zip(file: File, vararg entries: Pair<String, String>) = ZipOutputStream(file.outputStream()).use { zip ->
    entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
}

/** Files tab -> Documents -> [name]: the viewer the file row opens hands a document to the document viewer. */
internal fun <A : Activity> open(main: MainActivity, name: String, type: Class<A>): A {
    main.tapStarting(name)
    // peekNextStartedActivity leaves the intent queued, so next() can still take it.
    await(1000) { shadowOf(main).peekNextStartedActivity() }
    val viewer = FromStart.next(main, VideoPlayerActivity::class.java)
    return FromStart.next(viewer, type)
}

/**
 * Every call starts the app again, then taps the Files tab and the Documents row.
 */
internal fun filesTab(): MainActivity = FromStart.start().also {
    it.tap("Files")
    it.tapStarting("Documents")
}

/** Taps the first text on screen that starts with [prefix] (a row's text runs on with its details). */
private fun Activity.tapStarting(prefix: String) = tap(await { onScreen().keys.firstOrNull { it.startsWith(prefix) } })
