package app.iso.gk.sync

import android.content.Context
import app.iso.gk.utils.AlbumMetadataOwner
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Favorite and pin marks (SyncMarkPolicy values) received with synced files, kept by folder until
 * the media index has read the files; then they are set on those folders.
 */
object SyncMarks {
    private val pending = ConcurrentHashMap<String, Int>()

    /** Keeps the merged [mark] of the folder at [path] for the next [reindexed] of a file in it. */
    fun received(path: String, mark: Int) {
        pending[File(path).absolutePath] = mark
    }

    /** Sets the kept marks of the folders holding [paths], now indexed. */
    fun reindexed(c: Context, paths: Collection<String>) {
        val folders = paths.mapNotNull { File(it).absoluteFile.parent }.toSet()
        folders.mapNotNull { folder -> pending.remove(folder)?.let { folder to it } }
            .groupBy({ it.second }, { it.first })
            .forEach { (mark, marked) -> AlbumMetadataOwner.mark(c, marked, mark) }
    }
}
