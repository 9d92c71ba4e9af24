/*
 * Shows a search screen that filters the library's media items by a typed query and lists the
 * matches in a shared media collection. The layout's search view is swapped for a Compose input
 * whose query and hint are Compose state. Typing, resuming, or a change to the view model's media
 * list each call refreshResults. That method cancels the previous filter job, filters off the main
 * thread, and submits results only if the same profile is still active and authorized. The query
 * is kept across recreation through the saved-state bundle, and onDestroyView cancels pending work
 * and closes the collection.
 */
package app.iso.gk.ui.mainnavigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.databinding.LayoutLibraryBinding
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.custom.SharedBrowserEmptyState
import app.iso.gk.utils.ExpandedHeaderActions
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.viewmodel.LibraryViewModel
import app.obvoto.shared.controls.BrowseSearchInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchFragment : Fragment() {
    private lateinit var binding: LayoutLibraryBinding
    /**
     * Taken from the App instance rather than created per fragment, so this screen observes the
     * same media list as other users of that view model.
     */
    private val viewModel: LibraryViewModel by lazy { (requireActivity().application as App).libraryViewModel }
    internal val adapter: LibraryAdapter by lazy { LibraryAdapter(requireActivity()) }
    private var collection: SharedAndroidBrowseCollection? = null
    private lateinit var emptyState: SharedBrowserEmptyState
    /**
     * Latest filter job; refreshResults cancels it before launching another so a slower, older
     * filter cannot overwrite newer results.
     */
    private var matching: Job? = null
    /**
     * Compose state, so assigning query or hint recomposes the search input.
     */
    private var query by mutableStateOf("")
    private var hint by mutableStateOf("")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = LayoutLibraryBinding.inflate(inflater, container, false)
        ExpandedHeaderActions.configureScrolling(binding.collapsingToolbar)
        binding.collapsingToolbar.title = getString(R.string.search)
        emptyState = SharedBrowserEmptyState(binding.layoutNoData, R.drawable.ic_search, getString(R.string.no_search))
        return binding.root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A restored query wins; on a fresh start the current value, initially empty, is kept.
        query = savedInstanceState?.getString("query") ?: query
        collection = installSharedMediaCollection(
            binding = binding,
            adapter = adapter,
            scope = viewLifecycleOwner.lifecycleScope,
            target = SettingsSortTarget.LIBRARY,
            null,
            viewTag = "shared.search.collection",
            1,
            0,
            0,
            {},
            {},
            { true }
        )
        // Index and layout params are captured before removal so the ComposeView takes the same
        // slot and sizing, and reusing R.id.searchView keeps id-based lookups working.
        val field = binding.searchView
        val parent = field.parent as ViewGroup
        val position = parent.indexOfChild(field)
        val layout = field.layoutParams
        parent.removeView(field)
        parent.addView(ComposeView(view.context).apply {
            id = R.id.searchView
            tag = "shared.search.input"
            // Ties the composition to the view's lifecycle, so it is disposed when the fragment's
            // view is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SharedAndroidTheme(this) {
                    // On focus the app bar collapses; on losing focus it expands only when the
                    // query is empty, otherwise it is left as it is.
                    BrowseSearchInput(
                        value = query,
                        onValueChange = ::updateQuery,
                        hint = hint.ifEmpty { getString(R.string.search_query) },
                        leading = { SearchIcon() },
                        modifier = Modifier.fillMaxWidth(),
                        contentDescription = getString(R.string.search),
                        false,
                        onFocusChanged = { focused ->
                            if (focused || query.isEmpty()) binding.appBar.setExpanded(!focused, true)
                        }
                    )
                }
            }
        }, position, layout)
        viewModel.mediaItems.observe(viewLifecycleOwner) {
            viewModel.nrMedia
            refreshResults()
        }
        viewModel.nrMedias.observe(viewLifecycleOwner) {
            // A null count becomes empty, which makes the input fall back to the search_query
            // string.
            hint = it ?: ""
        }
    }
    override fun onResume() {
        super.onResume()
        refreshResults()
    }
    fun updateQuery(value: String) {
        query = value
        refreshResults()
    }
    private fun refreshResults() {
        matching?.cancel()
        val context = requireContext()
        val profile = GalleryProfiles.active(context).id
        // Unauthorized profiles search an empty library, so no items can appear.
        val library = if (ProfileSecurity.authorized(context, profile)) GalleryProfiles.media(context, viewModel.mediaItems.value ?: emptyList()) else emptyList()
        // Copies the query so the job filters a fixed string even if typing continues.
        val value = query
        matching = viewLifecycleOwner.lifecycleScope.launch {
            // An empty query yields no results without touching the library.
            val result = if (value.isEmpty()) emptyList() else {
                withContext(Dispatchers.Default) {
                    library.filter {
                        // Checked per item so cancellation stops a long filter promptly.
                        coroutineContext.ensureActive()
                        matchesSearch(it, value)
                    }
                }
            }
            // The profile is checked again after filtering because it may have switched or lost
            // authorization meanwhile; in that case the list is cleared instead.
            if (GalleryProfiles.active(context).id == profile && ProfileSecurity.authorized(context, profile)) {
                adapter.submitList(result)
                emptyState.message = getString(if (library.isEmpty()) R.string.no_search else R.string.no_search_results)
                // Example: a non-empty library and an empty query hide the empty state; a query
                // with no matches shows it with no_search_results; an empty library shows it with
                // no_search.
                binding.layoutNoData.root.visibility = if (result.isEmpty() && (value.isNotEmpty() || library.isEmpty())) View.VISIBLE else View.GONE
            } else adapter.submitList(emptyList())
        }
    }
    /**
     * An item matches when the query occurs, ignoring case, in its name or in any of its three
     * date strings.
     */
    fun matchesSearch(item: MediaItemObj, value: String) = item.name.contains(value, true) || item.dayMonthYear.contains(value, true) || item.monthYear.contains(value, true) || item.year.contains(value, true)
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("query", query)
        super.onSaveInstanceState(outState)
    }
    override fun onDestroyView() {
        // Pending filtering is cancelled before the collection is closed and released.
        matching?.cancel()
        collection?.close()
        collection = null
        super.onDestroyView()
    }
}
