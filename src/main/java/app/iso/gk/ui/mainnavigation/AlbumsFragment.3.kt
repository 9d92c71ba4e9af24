package app.iso.gk.ui.mainnavigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.databinding.LayoutAlbumsBinding
import app.iso.gk.model.Album
import app.iso.gk.ui.custom.SharedBrowserEmptyState
import app.iso.gk.ui.custom.SharedHeaderMediaCounts
import app.iso.gk.ui.custom.SharedHeaderSearch
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.ui.viewer.SplitPaneSettings
import app.iso.gk.utils.AlphabetSearchStrip
import app.iso.gk.utils.FirstScreenSnapshot
import app.iso.gk.utils.GridColumnTransition
import app.iso.gk.utils.GridScreenUi
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget

class AlbumsFragment : Fragment() {

    private lateinit var binding: LayoutAlbumsBinding
    private var emptyState: SharedBrowserEmptyState? = null

    private var sharedCollection: SharedAndroidBrowseCollection? = null
    private var sharedIndex = 0
    private var sharedOffset = 0
    private lateinit var headerSearch: SharedHeaderSearch
    private var searchExpanded = false
    private var searchQuery: String? = null
    private var alphabetStrip: AlphabetSearchStrip? = null
    private var moveModeActive = false
    private var pickerGrid = false
    private var startup: FirstScreenSnapshot<Album>? = null
    private var loopPasses = 0

    private fun renderSearchHeader(showKeyboard: Boolean = false) {
        headerSearch.setQuery(searchQuery)
        headerSearch.show(searchExpanded, showKeyboard)
        GridScreenUi.renderSearchChrome(
            binding.layoutHeaderMediaCounts,
            binding.btnSearch,
            searchExpanded,
            alphabetStrip
        )
        // In chooser, destination-sheet, source-picker and move modes, the alphabet strip is
        // rendered even after the search chrome update.
        if (choiceHost != null || parentFragment is AlbumsDestinationSheet || sourcePickerMode
            || moveMediaViewModel.moveMode.value == true
        ) {
            alphabetStrip?.render(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = LayoutAlbumsBinding.inflate(inflater, container, false)
        binding.collapsingToolbar.title = getString(R.string.albums)
        emptyState = SharedBrowserEmptyState(
            binding.layoutNoData,
            R.drawable.ic_albums,
            getString(R.string.no_albums)
        )
        // The menu button is shown only in picker, move or chooser contexts.
        binding.btnMenu.visibility = if (
            sourcePickerMode || moveModeActive || choiceHost != null ||
            parentFragment is AlbumsDestinationSheet
        ) View.VISIBLE else View.GONE
        binding.btnSearch.visibility = View.VISIBLE
        pickerGrid = fullAlbumPicker // Read by installSharedCollection() below.
        installSharedCollection()
        return binding.root
    }

    private fun installSharedCollection() {
        val context = requireContext()
        // The RecyclerView is taken out of swipeRefresh so the Compose-backed host added further
        // down becomes its only scrolling child.
        binding.swipeRefresh.removeView(binding.recyclerView)
        SharedHeaderMediaCounts.install(binding.root)
        // The host gets a lambda instead of the collection because sharedCollection is only
        // assigned after the collection below is built.
        val companion = SharedAndroidBrowseHost(context, { sharedCollection })
        if (pickerGrid) {
            companion.setTag(R.id.keyboardPickerGrid, true)
        }
        val keyboard = companion
        val countDelegate: AndroidBrowseRows = adapter
        val scope = viewLifecycleOwner.lifecycleScope
        // The picker grid always runs a single pass; other screens use loopPasses.
        val passes = if (pickerGrid) 1 else loopPasses
        val createdCollection = SharedAndroidBrowseCollection (
                    companion,
                    countDelegate,

                    scope,
                    passes,
                    sharedIndex,
                    sharedOffset,
                    ::notifyNavigationDisplayChanged,
                    {
                        selectionDrawer.refreshPositions()
                        revealReturnFolder()
                    },
                    { updateSharedGeometry() },
                    { "albums" },
                    { _, step -> pinchSharedAlbums(step) },
                    if (!pickerGrid) "AlbumsForwardLoop" else null,
                    { adapter.displayColumns },
                    false,
                    adapter::notifyDataSetChanged,
                    { startup?.preview != true },
                )
                .also { sharedCollection = it }

        adapter.attachCollection { createdCollection.scrollTo(it) }
        val content = ComposeView(context).apply {
            tag = "shared.albums.collection"
            // Disposal follows the view tree lifecycle, matching
            // viewLifecycleOwner.lifecycleScope, so the composition does not outlive the
            // fragment's view.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                Box(
                    modifier = Modifier.fillMaxSize().nestedScroll(
                        rememberNestedScrollInteropConnection()
                    ),
                    contentAlignment = Alignment.TopStart
                ) {
                    createdCollection.Content()
                }
            }
        }

        keyboard.addView(
            content,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        binding.swipeRefresh.addView(
            keyboard,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        binding.mediaFastScroll.bindToShared(
            binding.appBar,
            {
                // The fast scroller is offered only outside the startup preview and only when the
                // collection can scroll in at least one direction.
                startup?.preview != true &&
                    (
                        createdCollection.state.canScrollBackward ||
                            createdCollection.state.canScrollForward
                    )
            },
            { createdCollection.state.canScrollForward },
            createdCollection::scrollToProgress
        )
        if (!pickerGrid) {
            // Column pinch and expand controls exist only for the full album grid, never for the
            // picker grid.
            installExpandedMediaColumnControls(
                appBar = binding.appBar,
                collapsingToolbar = binding.collapsingToolbar,
                canGrow = { maximumAlbumColumns() == 10 },
                currentColumns = {
                    if (SettingsSharedPrefs.getLibraryViewType(
                                SettingsSortTarget.ALBUMS,
                                context
                            ) == LibraryViewType.LIST
                    ) {
                        -1
                    } else {
                        adapter.getCollectionColumns()
                    }
                },
                isEnabled = { startup?.preview != true },
                pinch = ::pinchSharedAlbums
            )
        }
        updateSharedGeometry()
    }

    /**
     * Upper column limit for the albums grid, from the collection width in dp, or from screen
     * width before the first layout.
     */
    private fun maximumAlbumColumns(): Int {
        val collectionWidth = sharedCollection?.width ?: 0
        val displayWidth = if (collectionWidth > 0) {
            (collectionWidth / resources.displayMetrics.density).toInt()
        } else {
            resources.configuration.screenWidthDp
        }
        // A locked split-pane side caps the base at 8 columns instead of deriving it from width.
        val sideLocked = SplitPaneSettings.browseSide(binding.root, SettingsSortTarget.ALBUMS) != null
        val base = if (sideLocked) 8 else GridColumnTransition.maximum(
            SettingsSortTarget.ALBUMS,
            displayWidth
        )
        return GridColumnTransition.displayMaximum(
            SettingsSortTarget.ALBUMS,
            requireContext(),
            base
        )
    }

}
