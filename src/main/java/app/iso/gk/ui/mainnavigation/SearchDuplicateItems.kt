/*
 * Collects snapshot items of the requested type that lie in the given albums, without repeats. It
 * matches by folder path, or by folder name for albums that have no path.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.AlbumSearchScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.searchDuplicateItems(
    albums: List<Album>,
    mediaSnapshot: List<MediaItemObj>,
    type: Int
): ArrayList<MediaItemObj> {
    // Trailing slashes are trimmed, so "/a/b/" and "/a/b" count as one folder.
    val folders = albums.mapNotNull { it.folderPath?.trimEnd('/') }.toSet()
    val unknownFolders = albums.filter { it.folderPath == null }.map { it.name }.toSet()
    val seen = HashSet<String>()
    val matches = ArrayList<MediaItemObj>()
    mediaSnapshot.forEachIndexed { index, item ->
        if (index % 64 == 0) ensureActive()
        // Type 0 accepts every media type.
        if ((type == 0 || item.mediaType == type) &&
            (AlbumSearchScope.contains(item.folderPath, folders) || item.folderName in unknownFolders)
        ) {
            // Items are deduplicated by URI, or by id when the URI is null.
            val key = item.uri?.toString() ?: "id:${item.id}"
            if (seen.add(key)) matches.add(item)
        }
    }
    return matches
}
