/*
 * Turns an audio URI into a folder label for display, and returns a non-blank known folder first.
 */
package app.iso.gk.ui.viewer

import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import kotlin.text.isBlank
import kotlin.text.substringAfter
import kotlin.text.substringBefore
import kotlin.text.substringBeforeLast

object MusicLocation {
    fun folder(uri: Uri?, knownFolder: String? = null): String {
        knownFolder?.takeIf { it.isNotBlank() }?.let { return it }
        uri ?: return ""
        // A file URI gives its parent directory, or an empty string when it has no path.
        if (uri.scheme == "file") return uri.path?.let { File(it).parent }.orEmpty()
        // Document ids look like "volume:relative/path"
        if (uri.authority == "com.android.externalstorage.documents") runCatching { DocumentsContract.getDocumentId(uri) }.getOrNull()?.let { id ->
            val volume = id.substringBefore(':'); val root = if (volume == "primary") "Internal storage" else "Storage $volume"
            // For "primary:Music/a.mp3" this gives "Music", so the result is "Internal storage /
            // Music". An id with no slash gives just the root.
            val path = id.substringAfter(':', "").substringBeforeLast('/', "")
            return if (path.isBlank()) root else "$root / $path"
        }
        // Other URIs, and document ids that fail to parse, fall back to the full URI string.
        return uri.toString()
    }
}
