/*
 * Tallies files passed one at a time to add. It keeps a running count, a byte total, counts per
 * extension, five fixed type buckets, and the latest modification date with that file's name.
 * describe then combines these totals with strings the caller has already formatted into a
 * plain-text report.
 */
package app.obvoto.shared

class AlbumInventory {
    var files = 0L
        private set
    var bytes = 0L
        private set
    var modified = 0.0
        private set
    val extensions = linkedMapOf<String, Long>()
    val types = linkedMapOf(
        "Photos" to 0L,
        "Videos" to 0L,
        "Music / audio" to 0L,
        "PDFs" to 0L,
        "Other files" to 0L,
    )
    var newest = ""
        private set

    fun add(name: String, size: Long, date: Double, mimeType: String? = null) {
        files += 1
        // Negative sizes add nothing to the byte total, but the file still counts.
        bytes += size.coerceAtLeast(0)
        // Takes the text after the last slash, then after the last dot. "a/photo.JPG" gives "jpg",
        // and "README" gives an empty extension.
        val extension = name.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        val key = extension.ifBlank { "No extension" }
        extensions[key] = extensions[key]?.plus(1) ?: 1
        // A MIME type, when given, overrides the extension table. A PDF is still only recognised
        // by the "pdf" extension, so "application/pdf" on "x.bin" lands in Other files.
        val type = when {
            mimeType == null -> typeForExtension(extension)
            mimeType.startsWith("image/") -> "Photos"
            mimeType.startsWith("video/") -> "Videos"
            mimeType.startsWith("audio/") -> "Music / audio"
            extension == "pdf" -> "PDFs"
            else -> "Other files"
        }
        // getValue always finds its key because every branch above yields one of the five seeded
        // bucket names.
        types[type] = types.getValue(type) + 1
        // Strict comparison keeps the first file on ties. Dates not above the initial 0.0 never
        // set newest.
        if (date > modified) {
            modified = date
            newest = name
        }
    }

    fun describe(
        path: String,
        folders: Long,
        size: String,
        created: String,
        folderModified: String,
        fileModified: String,
    ): String = buildString {
        append("Path\n")
        append("$path\n\n")
        append("Includes subfolders\n")
        append("$files files · $folders subfolders\n")
        append("Size: $size\n\n")
        types.forEach { (name, count) -> append("$name: $count\n") }
        append("\nFile types\n")
        // Extensions print in alphabetical order, while types keep their fixed insertion order.
        extensions.toSortedMap().forEach { (extension, count) -> append("$extension: $count\n") }
        append("\nCreated: $created\n")
        append("Folder modified: $folderModified\n")
        append("\nMost recently modified file\n")
        append("${newest.ifBlank { "None" }}\n$fileModified")
    }

    private fun typeForExtension(extension: String) = when (extension) {
        "jpg", "jpeg", "png", "webp", "heic", "heif", "gif", "dng", "bmp", "tif", "tiff", "avif" -> "Photos"
        "mp4", "m4v", "webm", "mkv", "avi", "mov", "3gp" -> "Videos"
        "mp3", "m4a", "aac", "flac", "wav", "ogg", "opus", "aif", "aiff" -> "Music / audio"
        "pdf" -> "PDFs"
        else -> "Other files"
    }
}
