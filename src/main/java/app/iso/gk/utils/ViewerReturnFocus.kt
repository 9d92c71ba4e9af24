/*
 * Restores a library list's focus after a viewer or editor activity returns. Every launch goes
 * through one result launcher. On return, the id to focus comes from the editor's original id in
 * the back stack entry's saved state, or else from the result intent's extra. That id stays
 * pending until a focus attempt succeeds, so rowsChanged and onResume can retry once rows or views
 * are ready. One of three attach variants binds the target: a RecyclerView, a callback reporting
 * success, or a shared browse grid that also saves the item's scroll offset before launch. detach
 * clears all of this.
 */
package app.iso.gk.utils

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.mainnavigation.LibraryFragment
import app.iso.gk.ui.mainnavigation.SharedAndroidBrowseCollection

/** Restores library focus after the viewer returns. */
class ViewerReturnFocus(private val fragment: Fragment) {
    private var boundAdapter: LibraryAdapter? = null
    private var marker: AlbumViewerFocus? = null
    /**
     * Id waiting to be focused; null when nothing is pending.
     */
    private var pendingMediaId: Long? = null
    /**
     * Set only by the grid attach; gives an item's visible scroll offset, or null when the item is
     * absent.
     */
    private var captureOffset: ((Long) -> Int?)? = null
    private var sharedFocus: ((Long) -> Boolean)? = null

    /**
     * Registration happens when this object is built, because result launchers must be registered
     * before the fragment is created.
     */
    private val launcher: ActivityResultLauncher<Intent> =
        fragment.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            pendingMediaId =
                NavHostFragment.findNavController(fragment).currentBackStackEntry?.savedStateHandle
                    ?.remove<Long>(KEY_ORIGINAL)
                    ?: result.data?.takeIf { it.hasExtra(LAST_MEDIA_ID) }
                        ?.getLongExtra(LAST_MEDIA_ID, -1L)
            // Focuses at once if a target is bound; otherwise the id waits for attach.
            applyPending()
        }

    fun edit(items: List<MediaItemObj>) {
        SelectionActions.editOrMerge(fragment.requireActivity(), items) { intent ->
            val id = items.single().id
            // Anchor and original id go into saved state before launch, so they survive recreation
            // of the fragment while the editor is open.
            captureAnchor(id)
            NavHostFragment.findNavController(fragment).currentBackStackEntry?.savedStateHandle
                ?.set(KEY_ORIGINAL, id)
            launcher.launch(intent)
        }
    }

    private fun captureAnchor(id: Long) {
        val handle = NavHostFragment.findNavController(fragment).currentBackStackEntry?.savedStateHandle
        handle?.set(KEY_ANCHOR, id)
        handle?.set(KEY_ANCHOR_OFFSET, captureOffset?.invoke(id))
    }

    fun attach(recycler: RecyclerView, adapter: LibraryAdapter) {
        adapter.launchViewer = { launcher.launch(it) }
        boundAdapter = adapter
        marker = AlbumViewerFocus(recycler, adapter)
        // Applies a result that arrived before any target was bound.
        applyPending()
    }

    /** Attaches with a focus callback that returns true once the item was focused. */
    fun attach(adapter: LibraryAdapter, focus: (Long) -> Boolean) {
        adapter.launchViewer = { launcher.launch(it) }
        boundAdapter = adapter
        sharedFocus = focus
        applyPending()
    }

    /** Attaches to a shared browse grid; prefixCount is the number of grid items before the media items. */
    internal fun attach(
        adapter: LibraryAdapter,
        grid: SharedAndroidBrowseCollection,
        prefixCount: () -> Int = { 0 }
    ) {
        // Measures at the grid index, which is the prefix items plus the adapter position mapped
        // from the media index.
        captureOffset = { id ->
            adapter.currentList.indexOfFirst { it.id == id }
                .takeIf { it >= 0 }
                ?.let { grid.visibleScrollOffset(prefixCount() + adapter.getAdapterPositionForMediaIndex(it)) }
        }
        attach(adapter) { id ->
            val mediaIndex = adapter.currentList.indexOfFirst { it.id == id }
            // Returns false when the item is missing or unmapped, which leaves the id pending for
            // a later retry.
            val position = mediaIndex.takeIf { it >= 0 }
                ?.let(adapter::getAdapterPositionForMediaIndex)
                ?.takeIf { it >= 0 }
                ?: return@attach false
            val layout = grid.state.layoutInfo
            val first = layout.visibleItemsInfo.firstOrNull()
            val firstHeight = first?.size?.height ?: 0
            // Uses the saved offset when the anchor matches this id; otherwise a centring offset,
            // so a 1200 viewport with a 300 first item gives -450.
            grid.focus(
                prefixCount() + position,
                NavHostFragment.findNavController(fragment).currentBackStackEntry?.savedStateHandle
                    ?.get<Long?>(KEY_ANCHOR)
                    ?.takeIf { it == id }
                    ?.let {
                        NavHostFragment.findNavController(fragment).currentBackStackEntry?.savedStateHandle
                            ?.get<Int>(KEY_ANCHOR_OFFSET)
                    }
                    ?: -(layout.viewportSize.height - firstHeight).coerceAtLeast(0) / 2
            )
            true
        }
        // Replaces the launcher set by the callback attach, so the anchor is captured first, taken
        // from App.mediaItems at LibraryFragment.currentPosition.
        adapter.launchViewer = { intent ->
            App.mediaItems.getOrNull(LibraryFragment.currentPosition)?.let { captureAnchor(it.id) }
            launcher.launch(intent)
        }
    }

    /** Tries again after the rows change. */
    fun rowsChanged() = applyPending()

    fun onResume() {
        NavHostFragment.findNavController(fragment).currentBackStackEntry?.savedStateHandle
            ?.remove<Long>(LAST_MEDIA_ID)?.let { pendingMediaId = it }
        applyPending()
    }

    private fun applyPending() {
        val id = pendingMediaId ?: return
        val shared = sharedFocus
        if (shared != null) {
            if (shared(id)) pendingMediaId = null
        } else {
            marker?.let {
                // The RecyclerView path clears the id before focusing, so it gets one attempt
                // only.
                pendingMediaId = null
                it.focus(id)
            }
        }
    }

    fun detach() {
        marker?.dispose()
        marker = null
        captureOffset = null
        sharedFocus = null
        boundAdapter?.launchViewer = null
        boundAdapter = null
    }

    private companion object {
        @Deprecated("Key of the last viewed media id")
        const val LAST_MEDIA_ID = "viewer.lastMediaId"
        const val KEY_ANCHOR = "viewer.anchorId"
        const val KEY_ANCHOR_OFFSET = "viewer.anchorOffset"
        const val KEY_ORIGINAL = "editor.originalId"
    }
}
