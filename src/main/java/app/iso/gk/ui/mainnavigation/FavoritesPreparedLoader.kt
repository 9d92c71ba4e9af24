/*
 * Merges saved favorites, pinned library items, non-visual pins and received pins into the sorted
 * list the favorites screen shows, along with counts. A favorite found in the current library is
 * refreshed from that entry but keeps its favorite timestamp and collection. Items are then
 * deduplicated by id and passed through the profile and recycle-bin checks. A type and visibility
 * filter comes after that. The image, video and audio counts are taken before the type and
 * visibility filter, so they cover every allowed item, not only the shown ones.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.notes.FavoritesSyncData
import app.iso.gk.notes.PinnedSyncData
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.LibrarySortMode
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.MediaVisibility
import app.iso.gk.utils.RecycleBinUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class FavoritesPreparedLoader(
    private val recycledItems: List<MediaItemObj>,
    private val savedFavorites: List<MediaItemObj>,
    private val library: List<MediaItemObj>,
    private val nonVisualPins: List<MediaItemObj>,
    private val receivedPins: Pair<List<MediaItemObj>, List<Album>>,
    private val sortMode: LibrarySortMode,
    private val pinnedKeys: HashSet<String>,
    private val profileRoots: Set<String>?,
    private val appContext: Context,
    private val mediaType: Int?,
    private val visibility: MediaVisibility,
) {
    suspend operator fun invoke(scope: CoroutineScope): FavoritesFragment.PreparedFavorites {
        val recycledKeys = recycledItems.map { MediaArrivals.identity(it) }.toHashSet()
        val favoriteIds = savedFavorites.map { it.id }.toHashSet()
        val favoritesById = HashMap<Long, MediaItemObj>(favoriteIds.size)
        val pinnedLibraryItems = ArrayList<MediaItemObj>()
        library.forEachIndexed { index, item ->
            if (index % 256 == 0) scope.ensureActive()
            if (item.id in favoriteIds) favoritesById[item.id] = item
            // The emptiness check avoids computing an identity for every item when nothing is
            // pinned.
            if (pinnedKeys.isNotEmpty() && MediaArrivals.identity(item) in pinnedKeys) pinnedLibraryItems += item
        }
        // A favorite that is missing from the library keeps its saved copy unchanged.
        val reconciledFavorites = savedFavorites.map { favorite ->
            favoritesById[favorite.id]?.copy(
                timestampFavorite = favorite.timestampFavorite,
                favoriteCollectionId = favorite.favoriteCollectionId,
            ) ?: favorite
        }
        // distinctBy keeps the first item for each id. Reconciled favorites therefore win over
        // pins that share their id, and library pins win over non-visual and received pins.
        val unique = (reconciledFavorites + pinnedLibraryItems + nonVisualPins + receivedPins.first).distinctBy { it.id }
        // Outside the active profile's roots, only items imported for that profile are kept.
        val allowed = unique.filter { item ->
            (GalleryProfiles.allows(profileRoots, item.folderPath) ||
                FavoritesSyncData.isImportedFor(appContext, GalleryProfiles.active(appContext).id, item.folderPath) ||
                PinnedSyncData.isImportedFor(appContext, GalleryProfiles.active(appContext).id, item.folderPath)) &&
                MediaArrivals.identity(item) !in recycledKeys && !RecycleBinUtil.isRecycleBinMedia(item)
        }
        val filtered = allowed.filter { (mediaType == null || it.mediaType == mediaType) && visibility.isVisible(it) }
        val visible = MediaSortUtil.sortMediaItems(filtered, sortMode)
        return FavoritesFragment.PreparedFavorites(
            visible,
            allowed.size,
            allowed.count { it.isImage },
            allowed.count { it.isVideo },
            allowed.count { it.isAudio },
        )
    }
}
