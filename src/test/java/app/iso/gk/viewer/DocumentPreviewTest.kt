package app.iso.gk.viewer

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.viewer.LocalDocumentReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Job "preview txt, md and docx files": the file viewer's reader turns each into its text. */
@RunWith(RobolectricTestRunner::class)
class DocumentPreviewTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun document(name: String, mime: String, write: (File) -> Unit): MediaItemObj {
        val file = File(context.cacheDir, name).also(write)
        return MediaItemObj(id = 1, uri = Uri.fromFile(file), nameRaw = name, mimeType = mime, size = file.length())
    }

    @Test
    fun textMarkdownAndWordFilesArePreviewed() {
        val text = LocalDocumentReader.read(context, document("list.txt", "text/plain") { it.writeText("\uFEFFmilk\u0007eggs") })
        assertEquals("milk\teggs", text.text)
        assertFalse(text.markdown)

        val markdown = LocalDocumentReader.read(context, document("readme.md", "text/markdown") { it.writeText("# Trip\n- tickets") })
        assertTrue(markdown.markdown)
        assertTrue(markdown.text.startsWith("# Trip"))

        val word = LocalDocumentReader.read(context, document("letter.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document") { file ->
            ZipOutputStream(file.outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("word/document.xml"))
                zip.write("<w:document><w:body><w:p><w:r><w:t>Dear Ann</w:t></w:r></w:p><w:p><w:r><w:t>See you soon</w:t></w:r></w:p></w:body></w:document>".toByteArray())
                zip.closeEntry()
            }
        })
        assertTrue(word.word)
        assertTrue(word.text, word.text.contains("Dear Ann") && word.text.contains("See you soon"))
    }
}
