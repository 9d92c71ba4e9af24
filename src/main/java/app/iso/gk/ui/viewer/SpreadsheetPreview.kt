/*
 * Turns an in-memory .xlsx zip into a list of sheets, each a list of rows of cell strings, for
 * preview. `read` first unzips and keeps only the workbook, its relationships, the shared strings
 * and numbered worksheet parts as UTF-8 text. It then parses the shared strings, maps relationship
 * ids to part paths, lists sheets in workbook order and walks each sheet's cells. Each XML part
 * goes through `readParser`. Crossing any limit throws through `require` rather than returning a
 * partial result.
 */
package app.iso.gk.ui.viewer

import android.util.Xml

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.util.zip.ZipInputStream

import org.xmlpull.v1.XmlPullParser

object SpreadsheetPreview {
    private const val MaxUncompressedBytes = 32L * 1024L * 1024L
    private const val MaxEntries = 4_096
    private const val MaxSharedStrings = 50_000
    private const val MaxCellCharacters = 4_096
    private const val MaxWorksheets = 256
    private const val MaxRows = 50_000
    private const val MaxCells = 50_000
    private const val MaxColumns = 256

    data class Sheet(val name: String, val rows: List<List<String>>)

    fun read(bytes: ByteArray): List<Sheet> {
        val parts = mutableMapOf<String, String>()
        var total = 0
        var entries = 0
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // Every entry counts toward this limit, including entries that are skipped.
                require(++entries <= MaxEntries) { "Workbook exceeds the archive-entry preview limit" }
                // Entries that are not kept are still read to the end below, so their bytes count
                // toward `total`.
                val keep = entry.name == "xl/workbook.xml" ||
                    entry.name == "xl/_rels/workbook.xml.rels" ||
                    entry.name == "xl/sharedStrings.xml" ||
                    entry.name.matches(Regex("xl/worksheets/sheet[0-9]+\\.xml"))
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val count = zip.read(buffer)
                    if (count < 0) break
                    total += count
                    require(total <= MaxUncompressedBytes) { "Workbook exceeds the preview limit" }
                    if (keep) out.write(buffer, 0, count)
                }
                // If a path appears twice in the archive, the later entry replaces the earlier
                // one.
                if (keep) parts[entry.name] = out.toString("UTF-8")
                entry = zip.nextEntry
            }
        }

        val shared = mutableListOf<String>()
        parts["xl/sharedStrings.xml"]?.let { xml ->
            val parser = readParser(xml)
            var current = StringBuilder()
            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                // Each `si` starts a new string, and all of its `t` runs are joined, so rich text
                // with several runs becomes one plain string.
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "si") current = StringBuilder()
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "t") current.append(parser.nextText())
                if (parser.eventType == XmlPullParser.END_TAG && parser.name == "si") {
                    require(shared.size < MaxSharedStrings) { "Workbook exceeds the shared-string preview limit" }
                    // The list position matches the `si` order, which is the index that cells of
                    // type "s" look up below.
                    shared += current.toString().take(MaxCellCharacters)
                }
                parser.next()
            }
        }

        val relationships = mutableMapOf<String, String>()
        parts["xl/_rels/workbook.xml.rels"]?.let { xml ->
            val parser = readParser(xml)
            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "Relationship" &&
                    parser.getAttributeValue(null, "TargetMode") != "External"
                ) {
                    // Targets are made archive-relative: "worksheets/sheet1.xml" and
                    // "./worksheets/sheet1.xml" both become "xl/worksheets/sheet1.xml", and
                    // "/xl/worksheets/sheet2.xml" becomes "xl/worksheets/sheet2.xml".
                    val target = parser.getAttributeValue(null, "Target").orEmpty()
                    relationships[parser.getAttributeValue(null, "Id")] =
                        if (target.startsWith('/')) target.removePrefix("/") else "xl/${target.removePrefix("./")}"
                }
                parser.next()
            }
        }

        val candidates = mutableListOf<Pair<String, String>>()
        val workbook = parts["xl/workbook.xml"] ?: error("No workbook content")
        run {
            val parser = readParser(workbook)
            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "sheet") {
                    // Namespace processing is on, so the prefixed `r:id` attribute is found by its
                    // local name "id".
                    val relationshipId = (0 until parser.attributeCount)
                        .firstOrNull { parser.getAttributeName(it) == "id" }
                        ?.let { parser.getAttributeValue(it) }
                    // A sheet whose id has no relationship is skipped without an error.
                    relationships[relationshipId]?.let {
                        require(candidates.size < MaxWorksheets) { "Workbook exceeds the sheet preview limit" }
                        candidates += (parser.getAttributeValue(null, "name") to it)
                    }
                }
                parser.next()
            }
        }

        /**
         * These counters live outside the sheet loop, so the row and cell limits apply to the
         * whole workbook, not to each sheet.
         */
        var totalCells = 0
        var totalRows = 0
        val sheets = mutableListOf<Sheet>()
        for ((name, path) in candidates) {
            // A relationship that points at a part not kept during unzipping (for example, a name
            // not matching the worksheet pattern) fails here.
            val parser = readParser(parts[path] ?: error("Missing worksheet"))
            val rows = mutableListOf<List<String>>()
            var row = mutableListOf<String>()
            var text = StringBuilder()
            var type = ""
            var index = 0
            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "row" -> {
                            require(++totalRows <= MaxRows) { "Workbook exceeds the row preview limit" }
                            row = mutableListOf()
                        }
                        "c" -> {
                            require(++totalCells <= MaxCells) { "Workbook exceeds 50,000-cell preview limit" }
                            type = parser.getAttributeValue(null, "t").orEmpty()
                            val reference = parser.getAttributeValue(null, "r").orEmpty()
                            val letters = reference.takeWhile { it.isLetter() }
                            require(letters.length <= 2 && letters.all { it.uppercaseChar() in 'A'..'Z' }) { "Invalid worksheet column" }
                            // "AB12" gives letters "AB": (1*26+2)-1 = 27. A reference with no
                            // letters goes to the next free position. "IV" gives 9*26+22-1 = 255,
                            // the last column allowed.
                            index = if (letters.isEmpty()) row.size else letters.fold(0) { value, char -> value * 26 + (char.uppercaseChar() - 'A' + 1) } - 1
                            require(index in 0 until MaxColumns) { "Worksheet exceeds 256-column preview limit" }
                            text = StringBuilder()
                        }
                        "t", "v" -> text.append(parser.nextText())
                    }
                }
                if (parser.eventType == XmlPullParser.END_TAG) {
                    if (parser.name == "c") {
                        // Columns skipped between references are filled with empty strings, so
                        // every value lands at its column index.
                        while (row.size <= index) row += ""
                        // A shared-string index that does not parse or is out of range yields "".
                        // Booleans become "TRUE" or "FALSE", and all other types keep their raw
                        // text.
                        row[index] = when (type) {
                            "s" -> shared.getOrNull(text.toString().toIntOrNull() ?: -1).orEmpty()
                            "b" -> if (text.toString() == "1") "TRUE" else "FALSE"
                            else -> text.toString()
                        }.take(MaxCellCharacters)
                    }
                    // A copy is stored so that the row kept for the sheet is separate from the
                    // mutable list.
                    if (parser.name == "row") rows += row.toList()
                }
                parser.next()
            }
            sheets += Sheet(name, rows)
        }
        return sheets
    }

    private fun readParser(xml: String): XmlPullParser {
        // Any part with a DOCTYPE or ENTITY declaration is rejected before parsing, whatever its
        // case.
        require(!xml.contains("<!DOCTYPE", ignoreCase = true) && !xml.contains("<!ENTITY", ignoreCase = true))
        return Xml.newPullParser().apply {
            // Namespace processing makes `name` return local names such as "sheet" and "c", which
            // the loops above compare against.
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            setInput(StringReader(xml))
        }
    }
}
