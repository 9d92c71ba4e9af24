/*
 * Shows a bottom sheet listing favorite collections, each with the number of favorites in it.
 * Tapping a collection either opens its manage options or moves a set of favorite ids into it.
 * Which of the two happens depends on whether the sheet was built by choose with ids. Changes to
 * either LiveData in the view model trigger render, which rebuilds the Compose state list that the
 * shared content composable draws. A completed move posts a fragment result carrying the moved ids
 * and closes the sheet.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.model.FavoriteCollection
import app.iso.gk.ui.showSharedActionSheet
import app.iso.gk.ui.showSharedConfirmation
import app.iso.gk.ui.showSharedValidatedNameDialog
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.viewmodel.FavoritesViewModel
import app.obvoto.shared.screens.FavoriteCollectionEntry
import app.obvoto.shared.screens.FavoriteCollectionsContent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@AndroidEntryPoint(com.google.android.material.bottomsheet.BottomSheetDialogFragment::class)
class FavoriteCollectionsSheet : Hilt_FavoriteCollectionsSheet() {
    /**
     * Scoped to the activity, so other fragments of the same activity see the same view model
     * instance.
     */
    private val model: FavoritesViewModel by activityViewModels()
    /**
     * Full collection objects kept alongside entries so onOpen can map a tapped id back to its
     * collection; only render replaces it.
     */
    private var items: List<FavoriteCollection> = emptyList()
    /**
     * Compose state, so each assignment in render recomposes the content.
     */
    private var entries by mutableStateOf<List<FavoriteCollectionEntry>>(emptyList())
    /**
     * Read from the arguments on every access; choose(listOf(5, 9)) gives [5, 9] and a
     * selectedCount of 2, while a sheet without arguments gives an empty list and manage mode.
     */
    private val selected get() = arguments?.getLongArray("selected")?.toList().orEmpty()
    /**
     * Set by the content while an item is dragged, and checked by render so the list is not
     * swapped mid-drag.
     */
    private var dragging = false

    /**
     * Used for the content's action slots; turning off all-caps keeps the label's own casing.
     */
    private fun button(title: String, click: () -> Unit): Button =
        Button(requireContext()).apply {
            text = title
            isAllCaps = false
            setOnClickListener { click() }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // These TextViews are never attached; they only supply the theme's text color, size and
        // typeface. The textSize getter returns pixels, and toSp under the current density
        // converts it back to sp.
        val listHeaderTemplate = TextView(requireContext()).apply {
            textSize = 22f
        }
        val itemTemplate = TextView(requireContext())
        return ComposeView(requireContext()).apply {
            // Disposes the composition when the fragment's view tree is destroyed, not only when
            // the fragment itself is.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                val density = LocalDensity.current
                // onExpandAll inverts its flag, so expanded = true collapses nothing. The action
                // slot's factory builds a button once, and update rebinds the label and listener
                // on each recomposition so a stale lambda is never clicked.
                FavoriteCollectionsContent(
                    entries = entries,
                    selectedCount = selected.size,
                    onCreate = { nameDialog(null) },
                    onOpen = { id ->
                        if (selected.isEmpty()) {
                            // Manage mode; an id with no matching collection does nothing.
                            items.firstOrNull { it.id == id }?.let(::manage)
                        } else {
                            // Selection mode: a tap moves every selected favorite into this
                            // collection.
                            assign(id)
                        }
                    },
                    onExpandAll = { expanded -> collapseAll(!expanded) },
                    onClose = { dismiss() },
                    onReorder = model::reorderCollections,
                    modifier = Modifier.fillMaxSize(),
                    titleStyle = with(density) {
                        TextStyle(
                            color = Color(listHeaderTemplate.currentTextColor),
                            fontSize = listHeaderTemplate.textSize.toSp(),
                            fontFamily = FontFamily(listHeaderTemplate.typeface)
                        )
                    },
                    bodyStyle = with(density) {
                        TextStyle(
                            color = Color(itemTemplate.currentTextColor),
                            fontSize = itemTemplate.textSize.toSp(),
                            fontFamily = FontFamily(itemTemplate.typeface)
                        )
                    },
                    onDragStateChanged = { interacting ->
                        dragging = interacting
                        // Keep the sheet from moving while a list item is being dragged
                        dialog
                            ?.findViewById<View>(R.id.design_bottom_sheet)
                            ?.let { BottomSheetBehavior.from(it).isDraggable = !interacting }
                    },
                    action = { label, action, itemModifier ->
                        AndroidView(
                            factory = { button(label, action) },
                            modifier = itemModifier,
                            update = { button ->
                                button.text = label
                                button.setOnClickListener { action() }
                            }
                        )
                    },
                )
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both sources feed the same render, so arrival order does not matter and a null value
        // counts as empty.
        model.collections.observe(viewLifecycleOwner) { render() }
        model.favorites.observe(viewLifecycleOwner) { render() }
    }

    override fun onStart() {
        super.onStart()
        // Runs after the dialog exists; the height becomes 80% of the screen, e.g. 2400 px gives
        // 1920 px, and the sheet opens fully expanded instead of at peek height.
        dialog?.findViewById<View>(R.id.design_bottom_sheet)?.also {
            it.layoutParams.height =
                (resources.displayMetrics.heightPixels * 0.80f).toInt()
            BottomSheetBehavior.from(it).state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun collapseAll(collapsed: Boolean) {
        // Both section flags are stored with the same value before the model applies the same
        // state to every collection.
        requireContext()
            .getSharedPreferences("favorite_collections_ui", android.content.Context.MODE_PRIVATE)
            .edit()
            .putBoolean("uncollected_collapsed", collapsed)
            .putBoolean("pinned_collapsed", collapsed)
            .apply()
        model.collapseAllCollections(collapsed)
    }

    private fun render() {
        // Leave the list untouched while an item is being dragged
        if (dragging) return
        // Updates that arrive during a drag are not replayed; the list refreshes on the next
        // LiveData emission.
        items = model.collections.value.orEmpty()
        // Favorites are counted per collection id, so favorites in a, a and b give {a: 2, b: 1},
        // and a collection absent from the map shows 0.
        val counts = model.favorites.value.orEmpty()
            .groupingBy { it.favoriteCollectionId }
            .eachCount()
        entries = items.map { FavoriteCollectionEntry(it.id, it.name, counts[it.id] ?: 0) }
    }

    private fun manage(collection: FavoriteCollection) {
        // Each label is paired with the action run when it is picked; the first label reflects the
        // collection's state when the sheet was opened.
        showSharedActionSheet(
            requireActivity(),
            collection.name,
            listOf(
                (if (collection.collapsed) "Expand" else "Collapse") to {
                    // Toggles against that captured state, not the current LiveData value.
                    model.collapseCollection(collection.id, !collection.collapsed)
                },
                "Rename" to { nameDialog(collection) },
                "Delete collection" to {
                    // Deletion is launched in the view's lifecycle scope, so it is cancelled if
                    // the view is destroyed first.
                    showSharedConfirmation(
                        requireActivity(),
                        "Delete collection?",
                        "Its favorites will return to Uncollected. No media will be deleted.",
                        "Delete"
                    ) { viewLifecycleOwner.lifecycleScope.launch { model.deleteCollection(collection.id) } }
                }
            )
        )
    }

    private fun nameDialog(collection: FavoriteCollection?) {
        // Written by the save callback and read by the second callback, which moves the selection
        // only when an id was recorded.
        var savedId: String? = null
        // The error callback turns an IllegalArgumentException into its message, or a default
        // prompt, and turns any other error into the duplicate-name message.
        showSharedValidatedNameDialog(
            requireActivity(),
            viewLifecycleOwner,
            if (collection == null) "Create collection" else "Rename collection",
            collection?.name.orEmpty(), "Collection name",
            if (collection == null) "Create" else "Save",
            { name ->
                if (collection == null) savedId = model.createCollection(name)
                else {
                    model.renameCollection(collection.id, name)
                    savedId = collection.id
                }
            },
            {
                if (selected.isNotEmpty()) {
                    savedId?.let(::assign)
                }
            },
            { error ->
                when (error) {
                    is IllegalArgumentException -> error.message ?: "Enter a collection name"
                    else -> "A collection with this name already exists"
                }
            }
        )
    }

    /**
     * The result is posted and the sheet closed only after moveToCollection returns without
     * throwing.
     */
    private fun assign(id: String?) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                model.moveToCollection(selected, id)
                // The key falls back to ASSIGNED when the caller gave none, and the bundle repeats
                // the selected ids under MOVED_IDS.
                parentFragmentManager.setFragmentResult(
                    arguments?.getString("resultKey") ?: ASSIGNED,
                    Bundle().apply { putLongArray(MOVED_IDS, selected.toLongArray()) }
                )
                DuplicateScanCompletion.success("Favorites updated")
                dismiss()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                Toast.makeText(
                    requireContext(), "Could not update collection. Please try again.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    companion object {
        /**
         * Default fragment result key that callers listen on.
         */
        const val ASSIGNED = "favorites_collection_assigned"
        /**
         * Bundle key for the moved favorite ids in the result.
         */
        const val MOVED_IDS = "favorites_collection_moved_ids"

        /**
         * Ids and the result key go into the fragment arguments, which the framework restores with
         * the fragment, so selection mode outlives recreation.
         */
        fun choose(
            ids: List<Long>,
            resultKey: String = ASSIGNED
        ) = FavoriteCollectionsSheet().apply {
            arguments = Bundle().apply {
                putLongArray("selected", ids.toLongArray())
                putString("resultKey", resultKey)
            }
        }
    }
}
