package app.iso.gk.ui

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Generic drag-to-reorder [RecyclerView.Adapter] plumbing.
 *
 * Rows are keyed by [key] and diffed via [DiffUtil]; the backing [currentList] is a real
 * [MutableList<T>]. [submitList] suppresses its update entirely while the list is being
 * dragged, so an update landing mid-drag does not rebind rows out from under the gesture.
 * [attachDrag] sets [dragging] from the touch-helper callback for that reason.
 */
abstract class ReorderableRows<T, V : RecyclerView.ViewHolder>(
    /** A stable identity for an item, not the whole value, so a row updates in place instead of popping. */
    private val key: (T) -> String,
) : RecyclerView.Adapter<V>() {
    /** The rows, diffed via [DiffUtil]/[RecyclerView.Adapter.notifyItemMoved] rather than wholesale reassignment. */
    val currentList = mutableListOf<T>()

    /** True between an `onSelectedChanged(ACTION_STATE_DRAG)` and the matching `clearView` — see [submitList]. */
    private var dragging = false

    /** Flipped by a drag's `onMove`; only a changed order is worth persisting in `clearView`. */
    private var changed = false

    /** A reference to the attached touch helper, so [beginDrag] below can reuse the same instance [attachDrag] created. */
    private var helper: ItemTouchHelper? = null

    override fun getItemCount() = currentList.size

    protected fun getItem(position: Int) = currentList[position]

    /**
     * [DiffUtil]-update [currentList] to [items]. A no-op while a drag is in progress. Changes are
     * dispatched row by row rather than as a whole-adapter `notifyDataSetChanged`, which keeps
     * the list's scroll position.
     */
    fun submitList(items: List<T>) {
        // The update is dropped, not queued. A later submitList is needed to apply it after the
        // drag.
        if (dragging) return
        // A snapshot is needed because currentList is cleared below, while the diff compares
        // against the old rows.
        val old = currentList.toList()
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = items.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                key(old[oldItemPosition]) == key(items[newItemPosition])
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                old[oldItemPosition] == items[newItemPosition]
        })
        // The rows are replaced before dispatching, so rebinds triggered by the diff read the new
        // items.
        currentList.clear()
        currentList.addAll(items)
        diff.dispatchUpdatesTo(this)
    }

    /** Start a drag on [holder]. */
    fun beginDrag(holder: V) {
        helper?.startDrag(holder)
    }

    /**
     * Enable drag-to-reorder on [list]'s rows. Long-pressing a row drags it (vertically; no
     * swipe); on release, the new order is persisted via [save]. [enabled] gates whether a drag
     * may start.
     */
    fun attachDrag(list: RecyclerView, enabled: () -> Boolean = { true }, save: (List<String>) -> Unit) {
        val attached = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0,
        ) {
            // Returning 0 while disabled stops a long press from starting a drag.
            override fun getMovementFlags(rv: RecyclerView, vh: RecyclerView.ViewHolder): Int =
                if (enabled()) super.getMovementFlags(rv, vh) else 0

            override fun onMove(rv: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
                val a = from.bindingAdapterPosition
                val b = to.bindingAdapterPosition
                // Positions are -1 for rows with no adapter position, and such moves are rejected.
                if (a < 0 || b < 0 || a >= currentList.size || b >= currentList.size) return false
                // Remove then insert; for example, [A, B, C] moved from 0 to 2 becomes [B, C, A].
                currentList.add(b, currentList.removeAt(a))
                notifyItemMoved(a, b)
                changed = true
                return true
            }

            // Swipe directions are 0, so this is never reached with a real swipe.
            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) = Unit

            override fun onSelectedChanged(vh: RecyclerView.ViewHolder?, actionState: Int) {
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) dragging = true
                super.onSelectedChanged(vh, actionState)
            }

            override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
                // This runs once per drag on release. Only a drag that moved a row saves, and it
                // passes the keys in their new order.
                super.clearView(rv, vh)
                dragging = false
                if (changed) {
                    changed = false
                    save(currentList.map(key))
                }
            }
        })
        attached.attachToRecyclerView(list)
        helper = attached
    }
}
