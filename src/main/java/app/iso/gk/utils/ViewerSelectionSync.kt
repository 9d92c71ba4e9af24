/*
 * Restores a library list's multi-select state from the app-wide App.viewerMultiSelectActive flag
 * and App.viewerSelectedMediaIds set. When the flag is off, each restore overload clears the local
 * selection at once. Otherwise it posts the work to the given view, so it runs after the pending
 * layout and only while the fragment is resumed and still shows that same view.
 */
package app.iso.gk.utils

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.main.App

object ViewerSelectionSync {

    fun restore(
        fragment: Fragment,
        recycler: RecyclerView,
        adapter: LibraryAdapter,
        selection: GallerySelection,
        updateCount: (Int) -> Unit

    ) {
        if (!App.viewerMultiSelectActive) {
            selection.clear()
            adapter.refreshMultiSelectControls()
            return
        }

        recycler.post {
            if (!fragment.isAdded || !fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@post
            // Looking the recycler up by its id in the fragment's current view and comparing
            // identity drops the post if the view was recreated meanwhile.
            if (fragment.view?.findViewById<RecyclerView>(recycler.id) !== recycler) return@post
            if (!recycler.isShown || adapter.currentList.isEmpty()) return@post
            restoreVisible(adapter, selection, updateCount)
        }
    }

    fun restore(
        fragment: Fragment,
        host: View,
        adapter: LibraryAdapter,
        selection: GallerySelection,
        updateCount: (Int) -> Unit

    ) {
        if (!App.viewerMultiSelectActive) {
            selection.clear()
            adapter.refreshMultiSelectControls()
            return
        }

        host.post {
            // Here the host must be the fragment's root view itself, not a child of it.
            if (!fragment.isAdded || fragment.view !== host || !host.isShown) return@post
            if (!fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@post
            if (adapter.currentList.isNotEmpty()) restoreVisible(adapter, selection, updateCount)
        }
    }

    private fun restoreVisible(
        adapter: LibraryAdapter,
        selection: GallerySelection,
        updateCount: (Int) -> Unit
    ) {
        // Example: shared ids {"1","2","9"} and list ids 1, 2, 3 give a selection of {"1","2"},
        // while updateCount gets 3, the size of the whole shared set.
        val visible = adapter.currentList.map { it.id.toString() }.toSet()
        selection.replace(App.viewerSelectedMediaIds intersect visible)
        updateCount(App.viewerSelectedMediaIds.size)
        adapter.refreshMultiSelectControls()
    }
}
