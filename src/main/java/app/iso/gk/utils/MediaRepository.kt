package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.security.MessageDigest

/** What a media URI (or its file) is on this device: its name and an identity hash of name, size and modification time. */
object MediaRepository {
    data class Metadata(val displayName: String, val size: Long, val modified: Long, val idHash: String)

    /** Reads the file when it is given and exists, otherwise the URI's provider; null when neither answers. */
    fun metadata(context: Context, uri: Uri, file: File? = null): Metadata? {
        if (file != null && file.isFile) return metadata(file.name, file.length(), file.lastModified() / 1000)
        if (uri.scheme == "file") return uri.path?.let { path -> File(path).takeIf(File::isFile)?.let { metadata(context, uri, it) } }
        return runCatching {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                val name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let(cursor::getString) ?: return@use null
                val size = cursor.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 }?.let(cursor::getLong) ?: 0L
                val modified = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED).takeIf { it >= 0 }?.let(cursor::getLong) ?: 0L
                metadata(name, size, modified)
            }
        }.getOrNull()
    }

    private fun metadata(name: String, size: Long, modified: Long) = Metadata(
        name, size, modified,
        MessageDigest.getInstance("SHA-256").digest("$name\n$size\n$modified".toByteArray()).joinToString("") { "%02x".format(it) },
    )
}
