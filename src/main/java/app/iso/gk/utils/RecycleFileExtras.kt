/*
 * Records recycled file paths in a private preferences store so they can be listed again later.
 * remember and forget are synchronized and commit synchronously, together with a revision entry
 * and a fresh recovery generation. A failed commit throws IllegalStateException. load rebuilds
 * media items from the stored paths.
 */
package app.iso.gk.utils

import android.content.Context
import app.iso.gk.model.MediaItemObj
import java.io.File
import java.util.UUID

object RecycleFileExtras {

    private fun prefs(c: Context) =
        c.getSharedPreferences("recycle_extra_files", Context.MODE_PRIVATE)

    /**
     * Generic means media type 0 that is not a PDF, judged by MIME type or raw name.
     */
    fun generic(item: MediaItemObj): Boolean =
        item.mediaType == 0 &&
            !MediaTypeSupport.isPdf(item.mimeType, item.nameRaw)

    @Synchronized
    fun remember(c: Context, file: File) {
        val editor = prefs(c).edit()
            .putBoolean(file.path, true)
        val committed = RecycleRecordRevision.written(editor, file.path)
            .putString("recovery_generation", UUID.randomUUID().toString())
            .commit()
        if (!committed) {
            error("Recycle file discovery needs recovery")
        }
    }

    @Synchronized
    fun forget(c: Context, file: File) {
        val editor = prefs(c).edit()
            .remove(file.path)
        val committed = RecycleRecordRevision.removed(editor, file.path)
            .putString("recovery_generation", UUID.randomUUID().toString())
            .commit()
        if (!committed) {
            error("Recycle file cleanup needs recovery")
        }
    }

    fun load(c: Context): List<MediaItemObj> =
        prefs(c).all.keys.mapNotNull { path ->
            path.let(::File)
                .takeIf { file -> file.isFile && RecycleBinUtil.isRecycleBinMedia(MediaItemObj(folderPath = file.parent)) }
                ?.let(FileBrowser::rawMedia)
        }
}
