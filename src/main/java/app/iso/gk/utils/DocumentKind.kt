/*
 * Maps a file to one of five document kinds, each with a filter number, icon, label and the
 * extensions and MIME types that identify it. of tests a MIME type and a file name against these
 * sets, while selection turns the same sets into an SQL condition over the given column names.
 */
package app.iso.gk.utils

import app.iso.gk.R

/** Document types recognised by MIME type or file extension. */
enum class DocumentKind(
    val filter: Int,
    val icon: Int,
    val label: String,
    val extensions: Set<String>,
    val mimeTypes: Set<String>,
) {
    PDF(
        filter = 4,
        icon = R.drawable.ic_file_pdf,
        label = "PDF",
        extensions = setOf("pdf"),
        mimeTypes = setOf("application/pdf"),
    ),
    SPREADSHEET(
        filter = 5,
        icon = R.drawable.ic_file_spreadsheet,
        label = "Excel",
        extensions = setOf("xls", "xlsx"),
        mimeTypes = setOf(
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        ),
    ),
    PRESENTATION(
        filter = 6,
        icon = R.drawable.ic_file_presentation,
        label = "PowerPoint",
        extensions = setOf("ppt", "pptx"),
        mimeTypes = setOf(
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        ),
    ),
    TEXT(
        filter = 7,
        icon = R.drawable.ic_file_text,
        label = "Text files",
        extensions = setOf("txt", "md", "markdown"),
        mimeTypes = setOf("text/plain", "text/markdown"),
    ),
    WORD(
        filter = 8,
        icon = R.drawable.ic_file_text,
        label = "Word",
        extensions = setOf("doc", "docx"),
        mimeTypes = setOf(
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        ),
    );

    companion object {
        fun of(mime: String?, name: String?): DocumentKind? {
            // Parameters after ';' are dropped and case is ignored, so "Application/PDF;
            // charset=x" becomes application/pdf. A name with no dot yields no extension.
            val normalizedMime = mime.orEmpty().substringBefore(';').trim().lowercase()
            val normalizedExtension = name.orEmpty().substringAfterLast('.', "").lowercase()
            // Kinds are tried in declaration order, and either a MIME or an extension match is
            // enough; no match gives null.
            return entries.firstOrNull {
                normalizedMime in it.mimeTypes || normalizedExtension in it.extensions
            }
        }

        /**
         * mime and name are column names, inserted unquoted. Each kind adds equality tests on the
         * lowercased MIME column and suffix tests on the lowercased name, all joined by OR, as in
         * LOWER(m) = 'application/pdf' OR LOWER(n) LIKE '%.pdf'.
         */
        fun selection(mime: String, name: String): String =
            entries.flatMap { kind ->
                kind.mimeTypes.map { "LOWER($mime) = '$it'" } +
                    kind.extensions.map { "LOWER($name) LIKE '%.$it'" }
            }.joinToString(" OR ")
    }
}
