/*
 * Rebuilds media items for pinned files that are neither images nor videos, skips missing or
 * unreadable paths, and keeps each pin's stored URI.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.PinStore
import java.io.File

internal class FavoritesNonVisualPinsLoader(private val appContext: Context) {
    // Pinned files that are neither images nor videos, rebuilt from their stored paths.
    suspend operator fun invoke(): List<MediaItemObj> = PinStore.mediaLocations(appContext)
        .mapNotNull { (uri, path) ->
            val file = File(path)
            if (!file.isFile || !file.canRead()) return@mapNotNull null
            val raw = FileBrowser.rawMedia(file)
            if (raw.isImage || raw.isVideo) return@mapNotNull null
            val parsed = Uri.parse(uri)
            // Only a MediaStore URI supplies the id, taken from its last segment: a URI ending in
            // /42 gives 42. Otherwise the file-derived id stays.
            val pinnedId = if (parsed.authority == MediaStore.AUTHORITY) parsed.lastPathSegment?.toLongOrNull() else null
            raw.copy(id = pinnedId ?: raw.id, uri = parsed)
        }
}
