/*
 * Decides which album keys count as pinned and sorts the source albums with them. In song mode,
 * the given album pins are replaced by keys derived from media pins. The keys are returned with
 * the sorted list.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.Album
import app.iso.gk.utils.LibrarySortMode
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.MediaSortUtil

internal fun MusicAlbumsFragment.renderPins(
    songMode: Boolean,
    mediaPinOrder: List<String>,
    albumPins: Set<String>,
    source: List<Album>,
    mode: LibrarySortMode,
    prioritizePins: Boolean,
    favorites: Set<String>,
    ): Pair<List<Album>, Set<String>> {
    var pinnedKeys = albumPins
    // In song mode, pinned media identities are translated to album keys, keeping the pin order.
    if (songMode && mediaPinOrder.isNotEmpty()) {
        // This set only tests membership; order comes from mediaPinOrder.
        val orderedIds = HashSet(mediaPinOrder)
        // Albums are matched by their first item's identity, and toMap keeps the later album on a
        // clash. For example, order [b, a] with album X led by a and Y led by b gives {keyY,
        // keyX}.
        pinnedKeys = source
            .mapNotNull { album ->
                album.mediaItems.firstOrNull()?.let { MediaArrivals.identity(it) }?.takeIf { it in orderedIds }
                    ?.let { it to MediaSortUtil.getAlbumKey(album) }
            }
            .toMap()
            .let { byId ->
                mediaPinOrder.mapNotNull(byId::get).toSet()
            }
    }
    // Pins shape the sort only when prioritizePins is set, but the keys are returned either way.
    val sorted = MediaSortUtil.sortRegularAlbums(
        source,
        mode,
        if (prioritizePins) pinnedKeys else emptySet(),
        favorites,
        false
    )
    return sorted to pinnedKeys
}
