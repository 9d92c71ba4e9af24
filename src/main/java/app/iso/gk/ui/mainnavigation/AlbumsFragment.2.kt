package app.iso.gk.ui.mainnavigation

import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.CloudAlbum
import app.iso.gk.sync.RemoteFolderView
import app.iso.gk.sync.StreamMediaProvider
import app.iso.gk.sync.cloudPriority
import app.iso.gk.ui.custom.SharedBrowserEmptyState
import app.iso.gk.ui.viewer.ExternalDocumentMetadata
import app.iso.gk.utils.AlbumFavorites
import app.iso.gk.utils.AlbumMediaFilter
import app.iso.gk.utils.AlphabetSearchFilter
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.MediaSearchHelper
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.NameSearch
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.PriorityHeader
import app.iso.gk.utils.PrioritySorting
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.hasAllFilesAccess
import app.iso.gk.utils.hasLimitedVisualMediaAccess
import app.iso.gk.utils.hasVisualMediaAccess
import app.iso.gk.utils.orderBrowsePriorities
import app.iso.gk.utils.visualMediaPermissions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlbumsFragment : Fragment() {

    private var destinationAlbumsFromCache = false
    private var displayedAlbumCount = 0
    private lateinit var emptyState: SharedBrowserEmptyState
    private var moveModeActive = false
    private var priorityHeader: PriorityHeader? = null
    private var sharedCollection: SharedAndroidBrowseCollection? = null
    private var sharedIndex = 0
    private var sharedOffset = 0
    private var startup: FirstScreenSnapshot<Album>? = null
    private val searchHelper: MediaSearchHelper<Album> by lazy { MediaSearchHelper.forAlbums(lifecycleScope) }
    private val localSelection = GallerySelection()
    private var localPage: List<Album> = emptyList()
    private val alphabet = AlphabetSearchFilter()
    private var pickerColumns = 3
    private var pickerLayout = LibraryViewType.GRID
    private var loopPasses = 1

    private var sharedAlbums: List<CloudAlbum> = emptyList()
    private var requestedMediaAccess = false

    var systemMoveDraft: String? = null

    // The host's album choice wins over this fragment's own selection.
    private val selection: GallerySelection
        get() = choiceHost?.chosenAlbums ?: localSelection

    /**
     * Cloud albums are offered only outside the full picker and move mode, and only when no
     * gallery profile scope is active.
     */
    private fun hasCloudAccess() =
        !fullAlbumPicker && !moveModeActive && sharedAlbums.isNotEmpty() && GalleryProfiles.scope(requireContext()) == null

    private fun renderCloudAlbums() {
        val context = context ?: return
        priorityHeader?.showCloudAccess(hasCloudAccess())
        // Repeats the hasCloudAccess gates for each album, then also requires a match on the
        // search query and on the selected letters.
        val shared = sharedAlbums.filter {
            !fullAlbumPicker && !moveModeActive && GalleryProfiles.scope(context) == null && NameSearch.prepare(searchQuery).matches(it.root.name) &&
                AlphabetSearchFilter.matches(it.root.name, alphabet.selected)
        }.map {
                // Items whose lowercased extension is in RemoteFolderView.photos count as photos
                // and all others as videos; with 3 such names out of 5, the album gets 3 photos
                // and 2 videos.
                val cloudPreviews = it.visual.count { item ->
                    RemoteFolderView.photos.contains(item.name.substringAfterLast('.').lowercase())
                }
                // Only the first 4 items become previews, each requested with thumbnail=1.
                val previewItems = it.visual.take(4).map { item ->
                val previewUri = StreamMediaProvider.uri(context, it.peer, it.root.root, item.name, item.size)
                    .buildUpon().appendQueryParameter("thumbnail", "1").build()
                MediaItemObj(
                    stableId = ExternalDocumentMetadata.stableId(previewUri.toString()),
                    uri = previewUri,
                    name = item.name,
                    mediaType = if (RemoteFolderView.photos.contains(item.name.substringAfterLast('.').lowercase())) MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE else MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                )
            }
                Album(
                    it.root.name,
                    ExternalDocumentMetadata.stableId(it.key),
                    previewItems,
                    it.key,
                    it.visual.size,
                    cloudPreviews,
                    it.visual.size - cloudPreviews
                )
            }
        // A media type of 0 means no filter. If no shared album survives the filters, the local
        // page is shown unchanged and is not re-sorted.
        val sortedLocal = shared.filter {
            albumMediaType == 0 || AlbumMediaFilter.matches(albumMediaType, it.photoCount, it.videoCount)
        }.let { shownShared ->
            if (shownShared.isEmpty()) localPage else MediaSortUtil.sortAlbums(
                localPage + shownShared,
                SettingsSharedPrefs.getSortMode(SettingsSortTarget.ALBUMS, context),
                if (PrioritySorting.pins(context, "albums")) SettingsSharedPrefs.getPinnedAlbumKeys(context).toSet() else emptySet(),
                SettingsSharedPrefs.getRecycleBinPosition(context),
                if (PrioritySorting.favorites(context, "albums")) AlbumFavorites.keys(context) else emptySet()
            )
        }
        val cloudPrioritized = cloudPriority(sortedLocal, PrioritySorting.prefs(context).getBoolean("albums:cloud", false)) {
            it.folderPath?.startsWith("jg-cloud/") == true
        }
        // Identity check: when cloudPriority hands back the same list and no startup preview is
        // showing, the sorted list is submitted as is; otherwise it is reordered by album rank
        // with pinned albums kept in place.
        adapter.submitList(if (cloudPrioritized === sortedLocal && startup?.preview != true) sortedLocal else orderBrowsePriorities(cloudPrioritized, rank = MediaSortUtil::albumRank, pinned = MediaSortUtil::isPinned))
        // Counts the merged list before cloud reordering, and the empty state is computed from
        // this count.
        displayedAlbumCount = sortedLocal.size
        updateEmptyState()
    }

    private val hasSearchFilter: Boolean
        get() = searchQuery.isNotBlank() || alphabet.selected.isNotEmpty()

    private var searchExpanded = false
    private var searchQuery = ""
    private val mediaAccessLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            viewModel.refreshVisualMediaAccess(true)
            if (hasAlbumMediaAccess()) {
                bootstrapAlbumIndex()
                return@registerForActivityResult
            }
            // The empty state belongs to the view, so it is updated only while a view exists.
            if (view != null) {
                emptyState.setMessage("Allow photo and video access to see your albums. Tap to try again.")
                updateEmptyState()
            }
        }
    private var albumMediaType = 0

    private fun hasAlbumMediaAccess() = requireContext().hasVisualMediaAccess()

    private fun bootstrapAlbumIndex() {
        // Does nothing once media items are loaded; albums are requested first only if they are
        // still missing.
        if (viewModel.mediaItems.value == null) {
            if (viewModel.albums.value == null) viewModel.loadAlbums()
            viewModel.loadMediaItems()
        }
    }

    companion object

    private fun loadDestinationAlbums() {
        if (!viewModel.albums.value.isNullOrEmpty()) return
        val context = requireContext().applicationContext
        // Without all-files access, or with only limited visual access, the cache is skipped and
        // albums come from the media index.
        if (!hasAllFilesAccess() || !hasAlbumMediaAccess() || context.hasLimitedVisualMediaAccess()) return loadIndexIfNeeded()
        viewLifecycleOwner.lifecycleScope.launch {
            val cached = withContext(Dispatchers.IO) { context.cachedAlbums() }
            // Access is checked again after the IO read because it can change meanwhile, and the
            // cache is used only if no albums arrived in the meantime.
            if (!hasAlbumMediaAccess() || context.hasLimitedVisualMediaAccess()) return@launch
            if (hasAllFilesAccess() && viewModel.albums.value.isNullOrEmpty()) {
                // An empty cache falls back to building the index.
                if (cached.isEmpty()) loadIndexIfNeeded() else {
                    destinationAlbumsFromCache = true
                    showAlbumSnapshot(cached)
                }
            }
        }
    }

    private fun loadIndexIfNeeded() {
        // Builds albums from already loaded media items; otherwise starts loading from scratch.
        viewModel.mediaItems.value?.let(viewModel::loadAlbums) ?: bootstrapAlbumIndex()
    }

    private fun requestAlbumMediaAccess() {
        // When the setup offer is shown, no permission request is made and the request flag stays
        // unchanged.
        if (AppAppearance.offerSetup(requireActivity())) return
        requestedMediaAccess = true
        mediaAccessLauncher.launch(visualMediaPermissions)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The saved column count is clamped, so a stored 9 becomes 6 and 0 becomes 1.
        pickerColumns = savedInstanceState?.getInt("albums.picker.columns", 3)?.coerceIn(1, 6) ?: 3
        if (savedInstanceState?.getBoolean("albums.picker.list") == true) {
            pickerLayout = LibraryViewType.LIST
        }
        loopPasses = savedInstanceState?.getInt("albums.loop.passes", 1) ?: 1
        sharedIndex = savedInstanceState?.getInt("albums.shared.index") ?: 0
        sharedOffset = savedInstanceState?.getInt("albums.shared.offset") ?: 0
        requestedMediaAccess = savedInstanceState?.getBoolean("albums.access.requested") ?: false
        systemMoveDraft = savedInstanceState?.getString("albums.systemMoveDraft")
        savedInstanceState?.getStringArrayList("search.letters")?.forEach { alphabet.toggle(it) }
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("albums.search.query") ?: ""
            searchExpanded = savedInstanceState.getBoolean("albums.search.expanded")
            // A collapsed search field keeps no query.
            if (!searchExpanded) searchQuery = ""
            // Only types 1 and 3 are restored; any other value resets to 0.
            albumMediaType = savedInstanceState.getInt("albums.media.type", 0).takeIf { it == 1 || it == 3 } ?: 0
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("albums.systemMoveDraft", systemMoveDraft)
        outState.putInt("albums.picker.columns", pickerColumns)
        outState.putBoolean("albums.picker.list", pickerLayout == LibraryViewType.LIST)
        // Live values from the shared collection take precedence over the fields restored in
        // onCreate.
        outState.putInt("albums.loop.passes", sharedCollection?.passes ?: loopPasses)
        outState.putInt("albums.shared.index", sharedCollection?.state?.firstVisibleItemIndex ?: sharedIndex)
        outState.putInt("albums.shared.offset", sharedCollection?.state?.firstVisibleItemScrollOffset ?: sharedOffset)
        outState.putBoolean("albums.access.requested", requestedMediaAccess)
        // putStringArrayList needs an ArrayList, so the selected letters are copied into one.
        outState.putStringArrayList("search.letters", ArrayList(alphabet.selected))
        outState.putString("albums.search.query", searchQuery)
        outState.putBoolean("albums.search.expanded", searchExpanded)
        outState.putInt("albums.media.type", albumMediaType)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Applies the same search restore as onCreate, including clearing the query of a collapsed
        // field, before redrawing the header and the list.
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("albums.search.query") ?: ""
            searchExpanded = savedInstanceState.getBoolean("albums.search.expanded")
            if (!searchExpanded) searchQuery = ""
        }
        renderSearchHeader()
        submitFilteredAlbums()
    }

}
