package app.iso.gk.ui.mainnavigation

import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.model.Album
import app.iso.gk.ui.custom.SharedBrowserEmptyState
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.viewer.SplitPaneSettings
import app.iso.gk.utils.AlphabetSearchFilter
import app.iso.gk.utils.AlphabetSearchStrip
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.GridColumnTransition
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.PriorityHeader
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.WindowLayoutUtil
import app.iso.gk.utils.installSearchBack
import app.obvoto.shared.gestures.BrowseColumnTransition
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.launch

/**
 * [AlbumsFragment] displays the entire library grouped by folders.
 *
 */
class AlbumsFragment : Fragment() {

    private lateinit var binding: LayoutAlbumsBinding
    private lateinit var headerSearch: SharedHeaderSearch
    private lateinit var emptyState: SharedBrowserEmptyState
    private var requestedMediaAccess = false
    private var priorityHeader: PriorityHeader? = null
    private var sharedCollection: SharedAndroidBrowseCollection? = null
    private lateinit var pickerLayout: LibraryViewType
    private var pickerColumns = 0
    private var pickerGrid = false
    private val sharedTitleOffset = AppBarLayout.OnOffsetChangedListener { _, _ -> updateSharedTitle() }
    private var startup: FirstScreenSnapshot<Album>? = null
    private var localPage: List<Album>? = null
    private var albumCount = 0
    private var displayedAlbumCount = 0
    private var overviewTitle: CharSequence? = null
    private var albumBootstrapRead = false
    private val alphabet = AlphabetSearchFilter()
    private lateinit var alphabetStrip: AlphabetSearchStrip

    private fun useLandscapeAlbumColumns(): Boolean {
        val context = requireContext()
        val fallback = WindowLayoutUtil.shouldUseLandscapeColumns(context)
        // When shown inside a viewer browser pane, column choice follows that pane's own size
        // rather than the window's.
        var parent = binding.root.parent
        while (parent is View) {
            if (
                parent.id == app.iso.gk.R.id.viewerBrowserHost ||
                parent.id == app.iso.gk.R.id.viewerLeftBrowserHost
            ) {
                return WindowLayoutUtil.useLandscapeColumns(parent.width, parent.height, fallback)
            }
            parent = parent.parent
        }
        // Outside a pane, multi-window mode decides orientation from the window. Otherwise the
        // device-level fallback applies.
        return if (WindowLayoutUtil.isMultiWindow(context)) {
            WindowLayoutUtil.multiWindowLandscape(context)
        } else {
            fallback
        }
    }

    private fun updateSharedGeometry() {
        val collection = sharedCollection ?: return
        // The picker grid uses its in-memory layout and column count, which are never saved. The
        // regular view reads the saved view type and per-orientation columns.
        if (pickerGrid) {
            adapter.setViewTypeOverride(pickerLayout)
            adapter.updateCollectionGeometry(collection.width, pickerColumns)
        } else {
            adapter.setViewTypeOverride(null)
            val mode = SettingsSharedPrefs.getLibraryViewType(
                SettingsSortTarget.ALBUMS,
                requireContext()
            )
            val defaultColumns = SplitPaneSettings.browseColumns(
                binding.root,
                SettingsSortTarget.ALBUMS,
                useLandscapeAlbumColumns()
            )
            adapter.updateCollectionGeometry(
                width = collection.width,
                columns = BrowseColumnTransition.visibleColumns(
                    mode,
                    defaultColumns,
                    maximumAlbumColumns()
                )
            )
        }
    }

    private fun pinchSharedAlbums(step: Int) {
        // Pinching does nothing while a cached preview is shown.
        if (startup?.preview == true) return
        if (pickerGrid) {
            // Picker pinches are capped at 6 columns and only change fields on this instance.
            val transition = GridColumnTransition.next(
                pickerLayout,
                pickerColumns,
                step,
                6
            ) ?: return
            pickerLayout = transition.layout
            pickerColumns = transition.columns
            updateSharedGeometry()
            return
        }
        val context = requireContext()
        val mode = SettingsSharedPrefs.getLibraryViewType(SettingsSortTarget.ALBUMS, context)
        val maxColumns = maximumAlbumColumns()
        val transition = GridColumnTransition.next(
            mode,
            adapter.collectionColumns.coerceAtMost(maxColumns),
            step,
            maxColumns
        ) ?: return
        // Columns are saved under the current orientation key before the view type, and geometry
        // is then rebuilt from the saved values.
        SplitPaneSettings.saveBrowseColumns(
            binding.root,
            SettingsSortTarget.ALBUMS,
            useLandscapeAlbumColumns(),
            transition.columns
        )
        SettingsSharedPrefs.setLibraryViewType(SettingsSortTarget.ALBUMS, transition.layout, context)
        updateSharedGeometry()
    }

    private fun updateSharedTitle() {
        val collection = sharedCollection ?: return
        // A path heading replaces the title only in PATH view once the list has scrolled or the
        // app bar has started collapsing.
        val heading = if (!pickerGrid &&
            SettingsSharedPrefs.getLibraryViewType(SettingsSortTarget.ALBUMS, requireContext()) ==
            LibraryViewType.PATH &&
            (collection.state.canScrollBackward || binding.appBar.top < 0)
        ) {
            // With no first visible source, the heading falls back to the last adapter item.
            adapter.pathHeadingAt(collection.firstSource() ?: (adapter.itemCount - 1))
        } else null
        val title = heading?.let {
            "${it.name}${it.count?.let { count -> " ${formatCount(count)}" }.orEmpty()}"
        } ?: overviewTitle ?: getString(app.iso.gk.R.string.albums)
        // This runs on every app bar offset change, so the title is only assigned when its text
        // differs.
        if (!TextUtils.equals(binding.collapsingToolbar.title, title)) {
            binding.collapsingToolbar.title = title
        }
    }

    private var pendingReturnFolder: String? = null
    private fun revealReturnFolder() {
        val requested = pendingReturnFolder ?: return
        val root = binding.root
        root.post {
            // The post runs after the current layout pass. It drops the request if the view was
            // destroyed, the binding was replaced, or a newer folder key arrived in the meantime.
            if (view == null || binding.root != root || pendingReturnFolder != requested) return@post
            val position = adapter.getAdapterPositionForAlbumKey(requested)
            // The key stays pending when the album is not loaded yet, so the revealReturnFolder
            // call in onCached retries once rows arrive.
            if (position == -1) return@post
            pendingReturnFolder = null
            sharedCollection?.let { collection ->
                collection.scrollTo(
                    position,
                    -collection.state.layoutInfo.viewportSize.height / 3
                )
            }
        }
    }

    /**
     * Called immediately after onCreateView().
     *
     * @param view For all fragments, onCreateView() has already inflated our view
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!fullAlbumPicker) {
            viewLifecycleOwner.lifecycleScope.launch {
                // Album collection stops below STARTED and restarts on return; the full picker
                // never collects here.
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    collectAlbumsOnStart(this@AlbumsFragment)
                }
            }
        }

        val opName = if (choiceHost != null) {
            "profile-album-picker-visual"
        } else if (sourcePickerMode) {
            "source-album-picker-visual"
        } else if (pickerGrid) {
            "destination-album-picker-visual"
        } else {
            "albums-visual"
        }
        // The field outlives the view, so it is reset for each new view before startup callbacks
        // can set it.
        albumBootstrapRead = false
        startup = FirstScreenSnapshot(
            fragment = this,
            operation = opName,
            shouldContinue = { !fullAlbumPicker || hasAlbumMediaAccess() },
            onCached = { page ->
                adapter.setCollectionInteractive(startup?.preview != true)
                val rows = page
                displayedAlbumCount = rows.size
                if (startup?.preview == true) {
                    // The album count is taken from the cached page only while it is a preview.
                    albumCount = rows.size
                    updateAlbumsTitle()
                }
                localPage = rows
                renderCloudAlbums()
                updateEmptyState()
                revealReturnFolder()
            },
            runInitialMaintenance = true,
            cacheIdentity = if (pickerGrid) "albums-visual" else null,
            onRefreshed = {
                bootstrapAlbumIndex()
            }
        )
        binding.appBar.addOnOffsetChangedListener(sharedTitleOffset)
        LibraryDebugLog.mark(requireContext(), "albums.fragment.view_created")
        priorityHeader = PriorityHeader(
            viewLifecycleOwner, binding.appBar, binding.collapsingToolbar, "albums",
            showAddAction = true, onUpload = { MainActivity.openCloudAccounts(requireActivity()) },
            showStart = !fullAlbumPicker,
            includeCloudAccounts = !fullAlbumPicker,
            onRefresh = { requestRefresh() }
        )
        priorityHeader?.showCloudAccess(hasCloudAccess())
        headerSearch = SharedHeaderSearch(
            binding.headerSearchView,
            binding.appBar,
            onTextChanged = { query -> adapter.filterByText(query) { updateEmptyState() } }
        )
        setObservers()
        setUpTracker()
        // The return folder is read from this destination's back stack entry, which only the
        // regular albums screen uses.
        if (!pickerGrid) {
            findNavController().getBackStackEntry(app.iso.gk.R.id.albumsFragment).savedStateHandle
                .getLiveData<String>("albums.returnFolder")
                .observe(viewLifecycleOwner) {
                    pendingReturnFolder = it
                    revealReturnFolder()
                }
        }
        alphabetStrip = AlphabetSearchStrip(
            h = binding.appBar,
            v = headerSearch,
            state = alphabet,
            landscapeHint = resources.configuration.orientation ==
                    Configuration.ORIENTATION_PORTRAIT && pickerGrid,
            shortcutScope = if (pickerGrid) null else "albums",
            onChange = { onViewCreatedSearchCallback(headerSearch) },
            onClose = { if (!fullAlbumPicker) priorityHeader?.setExpanded(true) }
        )
        setListeners()
        installSearchBack(headerSearch) {
            if (!fullAlbumPicker) priorityHeader?.setExpanded(true)
        }
        setSortingListener()
        if (hasAlbumMediaAccess()) {
            if (albumBootstrapRead && !transferAlbumPicker) bootstrapAlbumIndex()
        } else if (!pickerGrid && !requestedMediaAccess) {
            requestAlbumMediaAccess()
        }
        emptyState.setOnRetry {
            // Retry checks access again at click time because it may have been granted since the
            // view was built.
            if (hasAlbumMediaAccess()) {
                if (!transferAlbumPicker) bootstrapAlbumIndex()
            } else {
                requestAlbumMediaAccess()
            }
        }
    }

    companion object

}
