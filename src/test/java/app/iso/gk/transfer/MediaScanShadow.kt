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
 * answers, so a restore that waits for the index timed out. Here a scan indexes the file in the
 * test MediaStore (or finds its row) and answers with its content uri, as MediaProvider does.
 */
@Implements(MediaScannerConnection::class)
class MediaScanShadow {
    companion object {
        @JvmStatic
        @Implementation
        fun scanFile(context: Context, paths: Array<String>?, mimeTypes: Array<String>?, callback: MediaScannerConnection.OnScanCompletedListener?) {
            val files = MediaStore.Files.getContentUri("external")
            paths.orEmpty().filter { File(it).isFile }.forEach { path ->
                val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(path).extension.lowercase()) ?: ""
                val type = when (mime.substringBefore('/')) { "image" -> 1; "audio" -> 2; "video" -> 3; else -> 0 }
                val id = context.contentResolver.query(files, arrayOf("_id"), "_data = ?", arrayOf(path), null)
                    ?.use { if (it.moveToFirst()) it.getLong(0) else null }
                    ?: context.contentResolver.insert(files, ContentValues().apply {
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
