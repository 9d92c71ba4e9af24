package app.iso.gk.utils

import android.app.Application
import android.content.ContentResolver
import app.iso.gk.model.MediaItemObj
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** The media list of a queued item scan, checked again before it runs and kept on disk. */
internal object DuplicateQueuedCandidates {
    private fun file(app: Application, id: Long) = File(app.filesDir, "duplicate-queued-$id.json")

    /** The saved list of this scan if one exists; otherwise [items] that can still be opened. */
    suspend fun rediscover(app: Application, items: List<MediaItemObj>, id: Long): List<MediaItemObj> =
        withContext(Dispatchers.IO) {
            file(app, id).takeIf { it.isFile }?.let { saved ->
                val array = JSONArray(saved.readText())
                return@withContext (0 until array.length()).map { DuplicateScanCheckpoint.media(array.getJSONObject(it)) }
            }
            items.distinctBy { it.uri }.filter { item ->
                coroutineContext.ensureActive()
                val uri = item.uri ?: return@filter false
                if (uri.scheme == ContentResolver.SCHEME_FILE) File(uri.path.orEmpty()).isFile
                else runCatching { app.contentResolver.openAssetFileDescriptor(uri, "r")?.use { true } }.getOrNull() == true
            }
        }

    fun persist(app: Application, id: Long, items: List<MediaItemObj>) {
        val array = JSONArray()
        items.forEach { array.put(DuplicateScanCheckpoint.media(it)) }
        file(app, id).writeText(array.toString())
    }
}
