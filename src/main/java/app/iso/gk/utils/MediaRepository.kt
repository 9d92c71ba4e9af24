/*
 * Derives a display name and an identity hash for a media item from a File, a file Uri or a
 * content Uri, in that order of preference. The hash covers name, size and modification time, and
 * null comes back whenever the item can't be read.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.security.MessageDigest

/** Name and identity of a media item as this device sees it. */
object MediaRepository {
    /** [idHash] is the SHA-256 of the item's name, size and modification time. */
    data class Metadata(val idHash: String, val displayName: String)

    fun metadata(context: Context, uri: Uri, file: File? = null): Metadata? {
        val (name, size, modified) = if (file != null) {
            if (!file.isFile) return null
            Triple(file.name, file.length(), file.lastModified())
        } else if (uri.scheme == "file") {
            val local = File(uri.path ?: return null)
            if (!local.isFile) return null
            Triple(local.name, local.length(), local.lastModified())
        } else runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
                // Content rows give no modification time here, so modified is 0 and the hash rests
                // on name and size.
                if (it.moveToFirst()) Triple(it.getString(0).orEmpty(), it.getLong(1), 0L) else null
            }
        }.getOrNull() ?: return null
        /**
         * Example: name a.jpg, size 10, modified 5 hashes the text "a.jpg:10:5"; each digest byte
         * becomes two lowercase hex digits, 64 characters in all.
         */
        val digest = MessageDigest.getInstance("SHA-256").digest("$name:$size:$modified".toByteArray())
        return Metadata(digest.joinToString("") { "%02x".format(it) }, name)
    }
}
