/*
 * Builds a MediaItemObj for one audio uri. It starts from a fallback taken from the uri alone and
 * overlays the columns from the resolver's first row. Any exception yields null.
 */
package app.iso.gk.ui.viewer

import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns

import app.iso.gk.model.MediaItemObj

import java.io.File

internal fun MusicPlayerActivity.resolveFavoriteItem(uri: Uri): MediaItemObj? = runCatching {
    // The id is always negative: the hash's unsigned 32-bit value plus one, negated. For example,
    // hash -1 gives -4294967296.
    val fallback = MediaItemObj(
        id = -((uri.toString().hashCode().toLong() and 0xffffffffL) + 1),
        uri = uri,
        nameRaw = uri.lastPathSegment ?: "Audio file",
        mediaType = 2,
        mimeType = contentResolver.getType(uri)
    )
    // A null cursor or an empty first row leaves the fallback.
    contentResolver.query(uri, null, null, null, null)?.use { row ->
        if (!row.moveToFirst()) return@use fallback
        fun text(column: String) = row.getColumnIndex(column).takeIf { it >= 0 }?.let(row::getString)
        fun number(column: String) = row.getColumnIndex(column).takeIf { it >= 0 }?.let(row::getLong)
        val name = text(OpenableColumns.DISPLAY_NAME) ?: fallback.nameRaw
        val path = text(MediaStore.MediaColumns.DATA)?.let { File(it).parent }
        // The MediaStore _ID replaces the id only for MediaStore uris. The name drops its last
        // extension, so song.mp3 becomes song.
        fallback.copy(
            id = if (uri.authority == MediaStore.AUTHORITY) number(MediaStore.Audio.Media._ID) ?: fallback.id else fallback.id,
            nameRaw = name, folderName = path?.substringAfterLast('/'), folderPath = path,
            size = number(OpenableColumns.SIZE) ?: 0,
            duration = number(MediaStore.Audio.Media.DURATION) ?: 0,
            name = name?.substringBeforeLast('.') ?: "Audio file"
        )
    } ?: fallback
}.getOrNull()
