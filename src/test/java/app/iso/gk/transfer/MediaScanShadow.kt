package app.iso.gk.transfer

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

/**
 * Android's media scanner for the tests that name it: Robolectric's only notes the paths and never
 * answers, so a restore that waits for the index timed out. Here a scan answers every path, as
 * MediaProvider does: a file keeps its row or gets a new one, a path that is gone loses its row (null
 * uri). A file renamed on Android's storage keeps its row (MediaProvider follows the rename), so a
 * gone path's row goes to a new file of the same size scanned with it (the app scans both ends of a
 * move, e.g. into the recycle bin and back).
 */
@Implements(MediaScannerConnection::class)
class MediaScanShadow {
    companion object {
        @JvmStatic
        @Implementation
        fun scanFile(context: Context, paths: Array<String>?, mimeTypes: Array<String>?, callback: MediaScannerConnection.OnScanCompletedListener?) {
            val files = MediaStore.Files.getContentUri("external")
            val resolver = context.contentResolver
            fun row(path: String) = resolver.query(files, arrayOf("_id"), "_data = ?", arrayOf(path), null)?.use { if (it.moveToFirst()) it.getLong(0) else null }
            val (present, gone) = paths.orEmpty().partition { File(it).isFile }
            val moved = gone.mapNotNull { path -> row(path)?.let { path to it } }.toMutableList()
            present.filter { row(it) == null }.forEach { path ->
                val from = moved.firstOrNull { (_, id) -> resolver.query(files, arrayOf("_size"), "_id = $id", null, null)!!.use { it.moveToFirst() && it.getLong(0) == File(path).length() } } ?: return@forEach
                moved -= from
                resolver.update(files, ContentValues().apply { put("_data", path); put("_display_name", File(path).name); put("bucket_display_name", File(path).parentFile?.name) }, "_id = ${from.second}", null)
            }
            moved.forEach { (_, id) -> resolver.delete(files, "_id = $id", null) }
            gone.forEach { callback?.onScanCompleted(it, null) }
            present.forEach { path ->
                val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(path).extension.lowercase()) ?: ""
                val type = when (mime.substringBefore('/')) { "image" -> 1; "audio" -> 2; "video" -> 3; else -> 0 }
                val id = row(path) ?: resolver.insert(files, ContentValues().apply {
                    put("_data", path); put("_display_name", File(path).name); put("_size", File(path).length())
                    put("media_type", type); put("mime_type", mime); put("bucket_display_name", File(path).parentFile?.name)
                })?.let(ContentUris::parseId)
                val collection = when (type) {
                    1 -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    2 -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    3 -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    else -> files
                }
                callback?.onScanCompleted(path, id?.let { ContentUris.withAppendedId(collection, it) })
            }
        }
    }
}
