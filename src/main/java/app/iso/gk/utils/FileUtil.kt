package app.iso.gk.utils

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File

/**
 * Files of the editors: temp copies of picked media, the edits folder and the names saved there.
 */
object FileUtil {
    @get:JvmName("editedMediaRelativePathValue")
    val editedMediaRelativePath: String get() = ObvoToStorage.EDITS_RELATIVE_PATH

    fun getEditedMediaRelativePath(): String = editedMediaRelativePath

    fun getFolderSize(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { getFolderSize(it) } ?: 0L else file.length()

    fun getFileName(uri: Uri, context: Context): String? =
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment

    /**
     * Copies the content of uri into the cache folder and returns the copy's path, or null when
     * it can't be read. The extension defaults to the one of the source name or MIME type.
     */
    fun copyUriToTempFile(uri: Uri, context: Context, extension: String? = null): String? = runCatching {
        val ext = extension
            ?: getFileName(uri, context)?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() }
            ?: MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri))
            ?: "tmp"
        val target = File.createTempFile("picked_", ".$ext", context.cacheDir)
        val copied = context.contentResolver.openInputStream(uri)?.use { input ->
            target.outputStream().use { input.copyTo(it) }
        }
        if (copied == null) {
            target.delete()
            null
        } else target.absolutePath
    }.getOrNull()

    fun getNextEditedPhotoFileName(sourceName: String?): String = nextEditedName(sourceName, "jpg", getPicturesFile())

    fun getNextEditedVideoFileName(sourceName: String?): String = nextEditedName(sourceName, "mp4", getVideosFile())

    /**
     * "<source>_edited.<ext>", then "<source>_edited_2.<ext>" and up while the name is taken.
     */
    private fun nextEditedName(sourceName: String?, extension: String, folder: File): String {
        val base = sourceName?.substringBeforeLast('.')?.takeIf { it.isNotBlank() } ?: "media"
        var name = "${base}_edited.$extension"
        var index = 2
        while (File(folder, name).exists()) name = "${base}_edited_${index++}.$extension"
        return name
    }

    fun getPicturesFile(): File = ObvoToStorage.editsFolder().apply { mkdirs() }

    fun getVideosFile(): File = ObvoToStorage.editsFolder().apply { mkdirs() }

    fun getPicturesContentValues(context: Context, sourceName: String?, width: Int, height: Int) = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, getNextEditedPhotoFileName(sourceName))
        put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        put(MediaStore.MediaColumns.WIDTH, width)
        put(MediaStore.MediaColumns.HEIGHT, height)
        put(MediaStore.MediaColumns.RELATIVE_PATH, RELATIVE_EDITS_PATH)
    }

    fun getVideoContentValues(context: Context, sourceName: String?) = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, getNextEditedVideoFileName(sourceName))
        put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
        put(MediaStore.MediaColumns.RELATIVE_PATH, RELATIVE_EDITS_PATH)
    }

    /**
     * MediaStore takes the insert into Downloads only under Download.
     */
    private val RELATIVE_EDITS_PATH = "${Environment.DIRECTORY_DOWNLOADS}/${ObvoToStorage.EDITS_RELATIVE_PATH}"
}
