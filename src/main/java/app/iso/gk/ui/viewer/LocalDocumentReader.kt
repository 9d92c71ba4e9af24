/*
 * Builds a read-only preview of a local document, either as text or as spreadsheet sheets. read
 * copies the whole provider stream into memory, up to MAX_BYTES, and then picks a path by
 * extension and MIME type. Spreadsheets go to SpreadsheetPreview, and .doc bytes go through a
 * temporary file to an IsolatedDocumentSession. docx archives are unpacked to pull the text out of
 * word/document.xml, and anything else is decoded as text using its byte-order mark. Text results
 * are cut to MAX_CHARS, and the truncated flag records the cut.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.util.Xml
import app.iso.gk.model.MediaItemObj
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.StringReader
import java.util.Locale
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser

internal object LocalDocumentReader {
    /**
     * Caps both the bytes copied from the provider and the total uncompressed bytes read across
     * all docx archive entries.
     */
    const val MAX_BYTES = 16 * 1024 * 1024
    /**
     * The docx parser stops shortly after passing this length, and read then trims to exactly this
     * length.
     */
    const val MAX_CHARS = 300_000

    /**
     * sheets is set only on the spreadsheet path, and text is then empty.
     */
    data class Preview(
        val text: String,
        val markdown: Boolean = false,
        val word: Boolean = false,
        val truncated: Boolean = false,
        val sheets: List<SpreadsheetPreview.Sheet>? = null
    )

    /**
     * A match on either the extension or the MIME type is enough.
     */
    fun supports(item: MediaItemObj): Boolean {
        return extension(item) in setOf("txt", "md", "markdown", "doc", "docx", "xlsx") ||
            item.mimeType in setOf(
                "text/plain",
                "text/markdown",
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            )
    }

    /**
     * A null name or a name without a dot gives an empty string, and "Notes.MD" gives "md".
     */
    private fun extension(item: MediaItemObj): String =
        (item.nameRaw ?: "").substringAfterLast('.', "").lowercase(Locale.ROOT)

    fun read(c: Context, item: MediaItemObj): Preview {
        val resolver = c.applicationContext.contentResolver
        val uri = requireNotNull(item.uri)
        // Only the provider read runs through the shared document worker.
        val bytes = DocumentProviderWork.shared.run {
            resolver.openInputStream(uri)
                ?.use { input ->
                    val output = ByteArrayOutputStream()
                    BoundedDocumentCopy.copy(input, output, MAX_BYTES.toLong())
                    output.toByteArray()
                } ?: error("The file cannot be read. Check its location and access.")
        }
        val extension = extension(item)
        // An xlsx extension or a spreadsheet MIME type alone selects the spreadsheet path, even if
        // the other value points elsewhere.
        if (
            extension != "xlsx" &&
            item.mimeType != "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        ) {
            // A .doc file returns early below, so this flag only reaches docx and plain-text
            // previews.
            val word = extension in setOf("doc", "docx") ||
                item.mimeType?.contains("word") == true
            val raw = when {
                // The docx test runs first, so a ".doc" name with a wordprocessingml MIME type is
                // parsed as docx.
                extension == "docx" || item.mimeType?.contains("wordprocessingml") == true ->
                    docx(bytes)

                extension == "doc" || item.mimeType == "application/msword" ->
                    return readIsolatedWord(c, bytes)

                // The UTF-16 decoders keep the byte-order mark as U+FEFF, so removePrefix drops it
                // from the text.
                bytes.size >= 2 &&
                    bytes[0] == 0xff.toByte() &&
                    bytes[1] == 0xfe.toByte() ->
                    String(bytes, Charsets.UTF_16LE).removePrefix("\uFEFF")

                bytes.size >= 2 &&
                    bytes[0] == 0xfe.toByte() &&
                    bytes[1] == 0xff.toByte() ->
                    String(bytes, Charsets.UTF_16BE).removePrefix("\uFEFF")

                else -> String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
            }
            val normalized = raw.replace('\u0007', '\t')
            return Preview(
                text = normalized.take(MAX_CHARS),
                markdown = extension in setOf("md", "markdown") ||
                    item.mimeType == "text/markdown",
                word = word,
                truncated = normalized.length > MAX_CHARS
            )
        }

        return Preview(
            text = "",
            sheets = SpreadsheetPreview.read(bytes)
        )
    }

    /**
     * The session takes a File, so the bytes are written to the cache directory, and finally
     * deletes that file even when the session throws.
     */
    private fun readIsolatedWord(c: Context, bytes: ByteArray): Preview {
        val temporary = File.createTempFile(
            "word-preview-",
            ".doc",
            c.applicationContext.cacheDir
        )
        return try {
            temporary.writeBytes(bytes)
            IsolatedDocumentSession(c.applicationContext).use { it.word(temporary) }
        } finally {
            temporary.delete()
        }
    }

    /**
     * Walks the entries in order and returns at the first word/document.xml, so entries before it
     * count toward the limits.
     */
    private fun docx(bytes: ByteArray): String {
        ZipInputStream(
            ByteArrayInputStream(bytes)
        ).use { zip ->
            var totalEntries = 0
            var totalBytes = 0L
            var entry = zip.nextEntry
            while (entry != null) {
                // The 4097th entry fails the preview.
                if (++totalEntries > 4096) {
                    error("This Word document has too many archive entries to preview.")
                }
                // Other entries are still read in full, only so their bytes count toward
                // totalBytes.
                val output = if (entry.name == "word/document.xml") ByteArrayOutputStream() else null
                val buffer = ByteArray(8192)
                while (true) {
                    val read = zip.read(buffer)
                    if (read < 0) break
                    totalBytes += read
                    // The sum spans entries, so 10 MiB of earlier entries plus a 7 MiB document
                    // exceeds 16 MiB and fails.
                    if (totalBytes > MAX_BYTES) {
                        error("This Word document is too large to preview.")
                    }
                    output?.write(buffer, 0, read)
                }
                if (output != null) {
                    val document = output.toString("UTF-8")
                    // Declarations are rejected before parsing, so no DTD or entity definitions
                    // reach the parser.
                    if (
                        document.contains("<!DOCTYPE", ignoreCase = true) ||
                        document.contains("<!ENTITY", ignoreCase = true)
                    ) {
                        error("Unsupported document XML.")
                    }
                    val parser = Xml.newPullParser()
                    // With namespaces on, parser.name gives local names, so a prefixed text
                    // element matches "t".
                    parser.setFeature(
                        "http://xmlpull.org/v1/doc/features.html#process-namespaces",
                        true
                    )
                    parser.setInput(StringReader(document))
                    val result = StringBuilder()
                    var inText = false
                    // The check runs before each event, so one text chunk can push the result past
                    // MAX_CHARS.
                    while (parser.eventType != XmlPullParser.END_DOCUMENT && result.length <= MAX_CHARS) {
                        when (parser.eventType) {
                            XmlPullParser.START_TAG ->
                                when (parser.name) {
                                    "t" -> inText = true
                                    "tab" -> result.append('\t')
                                    "br" -> result.append('\n')
                                }

                            // Text counts only between the start and end of a "t" element, and
                            // other character data is skipped.
                            XmlPullParser.TEXT -> if (inText) result.append(parser.text)
                            XmlPullParser.END_TAG ->
                                when (parser.name) {
                                    "t" -> inText = false
                                    "p" -> result.append('\n')
                                    "tc" -> result.append('\t')
                                }
                        }
                        parser.next()
                    }
                    return result.toString()
                }
                entry = zip.nextEntry
            }
        }
        // Reached when the archive has no word/document.xml entry.
        error("This Word document has no readable document content.")
    }
}
