/*
 * Keeps a bottom selection drawer in step with a gallery selection: update shows the drawer or
 * refreshes it in place, and dismiss tears it down. While a drawer is open, the controller watches
 * the grid's adapter and merges bursts of data changes into one posted main-thread refresh of the
 * group list. Groups come from walking either an explicit position source or the adapter tree,
 * nested ConcatAdapters included, into a SelectionGroupProjection. The drawer's height is added to
 * the grid's bottom padding, and the saved base padding is put back on close. A create-note action
 * runs as a coroutine tied to the view lifecycle.
 */
package app.iso.gk.ui.offcanvas

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.adapter.AlbumAdapter
import app.iso.gk.adapter.LibraryAdapter
import app.iso.gk.model.MediaItemObj
import app.iso.gk.notes.NoteAttachment
import app.iso.gk.notes.NotesSelection
import app.iso.gk.ui.custom.RecyclerViewScale
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.SelectionGroupProjection
import app.iso.gk.utils.SelectionGroupSummary
import app.iso.gk.utils.SelectionPositionSource
import app.iso.gk.utils.showMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The optional suspend suppliers turn on note creation. selectionPositions takes the place of the
 * adapter walk, and scrollToSelection takes the place of the default linear scroll.
 */
internal class SelectionDrawerController(
    private val fragment: Fragment,
    private val actionsProvider: () -> List<SelectionOffCanvas.Action>,
    private val countTextProvider: (Int) -> CharSequence,
    private val onActionClicked: (Int) -> Unit,
    private val onCleared: () -> Unit,
    private val insetTargetProvider: () -> View?,
    private val gridProvider: () -> RecyclerViewScale?,
    private val selection: GallerySelection,
    private val selectedMediaItems: (suspend () -> List<MediaItemObj>)? = null,
    private val noteItems: (suspend () -> List<NoteAttachment>)? = null,
    private val selectionPositions: (() -> SelectionPositionSource?)? = null,
    private val scrollToSelection: ((Int) -> Unit)? = null,
    private val selectionInsetChanged: ((Int) -> Unit)? = null,
) {
    private var drawer: SelectionOffCanvas? = null
    /**
     * Grid bottom padding before any drawer height was added; null until the first height callback
     * captures it.
     */
    private var baseBottomPadding: Int? = null
    /**
     * The adapter the observer is registered on, compared by identity so a swapped adapter gets
     * re-registered.
     */
    private var observed: RecyclerView.Adapter<*>? = null
    private var sharingJob: Job? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True while refreshGroups is queued, so many adapter events lead to a single refresh.
     */
    private var refreshPosted = false

    /**
     * The create-note action is appended only when at least one of noteItems or selectedMediaItems
     * was supplied.
     */
    private fun actions(): List<SelectionOffCanvas.Action> =
        actionsProvider() + if (noteItems == null && selectedMediaItems == null) emptyList() else listOf(
            SelectionOffCanvas.Action(
                R.id.actionCreateNote,
                R.drawable.ic_file_text,
                R.string.create_note,
            ),
        )

    private fun dispatch(id: Int) {
        if (id != R.id.actionCreateNote) {
            onActionClicked(id)
            return
        }
        // Over 5000 keys is refused before anything is loaded.
        if (selection.keys.size > 5000) {
            fragment.context?.showMessage("Choose up to 5,000 items, or attach an album instead")
            return
        }
        // Taps while a note creation is still running are ignored.
        if (sharingJob?.isActive == true) return
        sharingJob = fragment.viewLifecycleOwner.lifecycleScope.launch {
            try {
                // noteItems takes priority; otherwise media items are mapped and those
                // NoteAttachment.media rejects are dropped. With neither supplier the list is
                // empty.
                val attachments = noteItems?.invoke()
                    ?: selectedMediaItems?.invoke().orEmpty().mapNotNull { NoteAttachment.media(it) }
                // The selection is cleared only when creation reports success.
                if (NotesSelection.create(fragment, attachments)) selection.clear()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                fragment.context?.showMessage(failure.message ?: "Could not create note")
            }
        }
    }

    private val refreshGroups = Runnable {
        // The flag is cleared before rebuilding so changes made during the refresh can queue
        // another one.
        refreshPosted = false
        drawer?.setGroups(groups())
    }

    private val observer = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = scheduleGroups()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = scheduleGroups()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) =
            scheduleGroups()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = scheduleGroups()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = scheduleGroups()
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) =
            scheduleGroups()
    }

    private fun scheduleGroups() {
        // With no drawer open there is nothing to refresh.
        if (drawer == null || refreshPosted) return
        refreshPosted = true
        handler.post(refreshGroups)
    }

    private fun observeAdapter() {
        val adapter = gridProvider()?.adapter
        if (adapter !== observed) {
            observed?.unregisterAdapterDataObserver(observer)
            observed = adapter
            adapter?.registerAdapterDataObserver(observer)
        }
    }

    private fun stopObserving() {
        observed?.unregisterAdapterDataObserver(observer)
        observed = null
        // A pending refresh is removed so none runs after the drawer has gone.
        handler.removeCallbacks(refreshGroups)
        refreshPosted = false
    }

    internal fun refreshPositions() {
        scheduleGroups()
    }

    fun update(count: Int, keepOpen: Boolean = false) {
        // A count of zero with keepOpen still keeps the drawer showing.
        if (count <= 0 && !keepOpen) {
            dismiss()
            return
        }
        observeAdapter()
        // An existing drawer is updated in place and update returns here.
        drawer?.run {
            setCancelable(!keepOpen)
            setGroups(groups())
            setRangeMode(selection.rangeMode)
            setCount(countTextProvider(count))
            updateActions(actions())
            return
        }
        // No new dialog is shown when the fragment is detached or its manager has saved state,
        // since a fragment transaction committed after state is saved throws.
        if (!fragment.isAdded || fragment.parentFragmentManager.isStateSaved) return

        val dialog = SelectionOffCanvas()
        dialog.setCancelable(!keepOpen)
        dialog.setActions(actions())
        dialog.setGroups(groups())
        // Groups are recomputed on click so the current first position is used. scrollToSelection
        // wins; otherwise a LinearLayoutManager scrolls that row to the top.
        dialog.setOnGroupClicked { group ->
            groups().firstOrNull { item -> item.id == group.id }
                ?.firstAdapterPosition
                ?.let { position ->
                    scrollToSelection?.invoke(position) ?: run {
                        (gridProvider()?.layoutManager as? LinearLayoutManager)
                            ?.scrollToPositionWithOffset(position, 0)
                    }
                }
        }
        dialog.setOnGroupRemoved { group -> selection.removeGroup(group.id) }
        dialog.setRangeMode(selection.rangeMode)
        dialog.setOnRangeModeChanged { enabled -> selection.rangeMode = enabled }
        dialog.setOnActionClick(::dispatch)
        dialog.setCount(countTextProvider(count))
        // The identity checks keep callbacks from an old, replaced dialog from touching the
        // current state.
        dialog.setOnUserCancel { if (drawer === dialog) onCleared() }
        dialog.setOnClosed {
            if (drawer === dialog) {
                drawer = null
                stopObserving()
                closeInsets()
            }
        }
        drawer = dialog
        dialog.show(fragment.parentFragmentManager, "selectionOffCanvas")
        // The height listener is attached after show.
        dialog.setOnHeightChanged { height ->
            if (drawer === dialog) selectionInsetChanged?.invoke(height)
            if (drawer !== dialog) return@setOnHeightChanged
            val grid = gridProvider() ?: return@setOnHeightChanged
            // Example: base 24 and height 300 give padding 324. A later height of 280 gives 304,
            // because the base is not re-read.
            val base = baseBottomPadding ?: grid.paddingBottom.also { baseBottomPadding = it }
            val bottom = base + height
            if (grid.paddingBottom != bottom) {
                grid.setPaddingRelative(
                    grid.paddingStart, grid.paddingTop, grid.paddingEnd, bottom,
                )
            }
        }
    }

    private fun groups(): List<SelectionGroupSummary> {
        val projection = SelectionGroupProjection(selection)
        // Focus keys count as selected along with the regular keys.
        val selected = selection.keys.toSet() + selection.focusKeys
        // Number of selected items already reported by earlier adapters.
        var visited = 0

        // offset is the adapter's first position within the root adapter. Reported positions are
        // shifted by visited and timeline orders by offset; adapter types not listed here
        // contribute nothing.
        fun visit(adapter: RecyclerView.Adapter<*>, offset: Int) {
            when (adapter) {
                is SelectionPositionSource -> visited += adapter.visitSelectionPositions(
                    selected,
                ) { key, position, timelineOrder ->
                    projection.item(key, visited + position, offset + timelineOrder)
                }
                is LibraryAdapter -> visited += adapter.visitSelectionPositions(
                    selected,
                ) { key, position, timelineOrder ->
                    projection.item(key, visited + position, offset + timelineOrder)
                }
                is AlbumAdapter -> visited += adapter.visitSelectionPositions(
                    selected,
                ) { key, position, timelineOrder ->
                    projection.item(key, visited + position, offset + timelineOrder)
                }
                is ConcatAdapter -> {
                    // Each child starts where the previous one ended. Example: a 1-item header
                    // followed by a grid means the grid's timeline orders start at offset + 1.
                    var childOffset = offset
                    adapter.adapters.forEach { child ->
                        visit(child, childOffset)
                        childOffset += child.itemCount
                    }
                }
            }
        }

        // An explicit source passes positions through unchanged; the adapter walk is used only
        // when selectionPositions is missing or returns null.
        selectionPositions?.invoke()?.visitSelectionPositions(
            selected,
        ) { key, position, timelineOrder ->
            projection.item(key, position, timelineOrder)
        } ?: gridProvider()?.adapter?.let { adapter -> visit(adapter, 0) }
        return projection.summaries()
    }

    fun dismiss() {
        stopObserving()
        val panel = drawer
        drawer = null
        // onClosed is detached first so the close callback does not repeat stopObserving and
        // closeInsets.
        panel?.setOnClosed(null)
        panel?.dismissAllowingStateLoss()
        closeInsets()
    }

    private fun closeInsets() {
        // The host is told the inset is 0. Padding is restored only if a base was captured.
        selectionInsetChanged?.invoke(0)
        baseBottomPadding?.let { base ->
            gridProvider()?.let { grid ->
                grid.setPaddingRelative(
                    grid.paddingStart,
                    grid.paddingTop,
                    grid.paddingEnd,
                    base,
                )
            }
        }
        // Reset so the next drawer captures a fresh base from the grid.
        baseBottomPadding = null
    }
}
