/*
 * Builds the item list an album screen shows and pushes it to the UI. A pinned album's stored
 * items, read on the IO dispatcher, take precedence. Otherwise the passed items are filtered by
 * the refresh scope and the active profile's roots off the main thread. Ready state, spinner,
 * header counts and list follow.
 */
package app.iso.gk.ui.album

import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.notes.PinnedSyncData
import app.iso.gk.utils.AlbumRefreshScope
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.LibraryDebugLog
import app.obvoto.shared.screens.showPullRefreshIndicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AlbumInfoFragment.publishAlbumRefresh(
    items: List<MediaItemObj>?,
    scope: AlbumRefreshScope,
) {
    val roots =
        GalleryProfiles.scope(requireContext())
    val appCtx: Context = requireContext().applicationContext
    val galleryScopeId = GalleryProfiles.active(appCtx).id
    val pinnedAlbumKey = arguments?.getString("albumFolderKey")

    val pinnedAlbum = withContext(Dispatchers.IO) {
        PinnedSyncData.albumItems(appCtx, galleryScopeId, pinnedAlbumKey)
    }

    val sorted = withContext(Dispatchers.Default) {
        // Without a pinned album, items must be non-null or !! throws.
        pinnedAlbum ?: scope.select(items!!).filter { GalleryProfiles.allows(roots, it.folderPath) }
    }
    openedContentsReady = if (pinnedAlbum != null) {
        true
    } else {
        // An empty list is ready only once loading is known finished: false, not null.
        items!!.isNotEmpty() || viewModel.isLoadingMediaItemsMLD.value == false
    }
    openedAlbumItems = sorted
    binding.swipeRefresh.isRefreshing = showPullRefreshIndicator(
        binding.swipeRefresh.isRefreshing,
        pinnedAlbum == null && viewModel.isLoadingMediaItemsMLD.value == true || !openedContentsReady
    )
    updateHeaderMediaCounts(sorted)
    submitOpenedAlbumItems()
    LibraryDebugLog.mark(
        requireContext(),
        "album.refresh.published",
        "items=${sorted.size}"
    )
}
