/*
 * Lets the user drag the rows of a vertical LinearLayout into a new order in place and reports the
 * registered ids in that order. Mounting runs on a later frame: it takes the column's child views,
 * empties the column and puts a RecyclerView where the scroll view was in its parent. The adapter
 * shows each taken view in a row, adding the handle of any row registered through add. The
 * ItemTouchHelper reorders the shared entries list as the user drags and, when a drag that moved
 * something ends, posts save with the ids. dispose stores the scroll position in State under
 * stateKey and puts the scroll view back.
 */
package app.iso.gk.ui

import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.utils.verticalWheelDelta

/**
 * Inline reordering for the children of a scrolling column.
 *
 * Once mounted, the column's children are moved into a RecyclerView that takes
 * the place of the NestedScrollView; [dispose] puts the scroll view back.
 *
 * A long press on any registered row reveals the drag handles, and touching a
 * handle immediately drags that item.
 */
class InlineFolderReorder(
    private val scroll: NestedScrollView,
    private val column: android.widget.LinearLayout,
    private val save: (List<String>) -> Unit,
    private val cancel: () -> Unit,
    private val revealed: MutableSet<String> = mutableSetOf(),
    private val state: State = State(),
    private val stateKey: String = "list",
    /** Rows may only move within the same group. */
    private val groupOf: (id: String) -> String = { "" },
) {
    // Outlives any one instance: a later instance built with the same State and stateKey restores
    // the list's scroll position from here when it mounts.
    class State {
        internal val positions = mutableMapOf<String, android.os.Parcelable>()
    }

    // The id is what save reports, the handle is placed at the end of the row, and the trigger
    // gets the long-press listener that reveals handles.
    private data class Card(val id: String, val handle: View, val trigger: View)

    // Keyed by view identity. Entries with no Card still show, but they cannot be dragged or used
    // as a drop target, and they are left out of the saved ids.
    private val cards = LinkedHashMap<View, Card>()
    // Adapter positions index straight into this list, so onMove must change it in step with
    // notifyItemMoved.
    private val entries = mutableListOf<View>()
    private var list: RecyclerView? = null
    // Starts in edit mode when an earlier instance sharing the same revealed set has already shown
    // the handles.
    private var editing = revealed.contains(ALL_GROUPS)
    // Set by onMove and cleared in clearView, so save runs once for each drag that moved a row.
    private var changed = false
    private var disposed = false

    /** True while an item is being dragged. */
    var isDragging = false
        private set

    // For example, at a density of 2.625, dp(48) gives 126 pixels.
    private fun dp(v: Int): Int =
        (v * column.resources.displayMetrics.density).toInt()

    /** Registers a row. A long press on [trigger] (the card itself by default)
     *  also reveals the drag handles. */
    fun add(card: View, id: String, handle: View, trigger: View = card) {
        // Registering the same view again replaces its Card.
        cards[card] = Card(id, handle, trigger)
    }

    /** Mounting is deferred by posting it to the column. */
    private val mount = Runnable { mount() }

    // Posting is needed because helper and adapter are declared below and are still null while
    // this block runs. By the time mount runs, they have been initialised.
    init {
        column.post(mount)
    }

    @Suppress("UNCHECKED_CAST")
    private fun mount() {
        if (disposed) return
        // If the scroll view has no parent, mount does nothing and the column keeps its children.
        val parent = scroll.parent as? ViewGroup ?: return
        val at = parent.indexOfChild(scroll)

        // Takes the children in their on-screen order. The column is emptied so each view can be
        // moved into a row later.
        entries.addAll((0 until column.childCount).map(column::getChildAt))
        column.removeAllViews()

        list = object : RecyclerView(column.context) {
            override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
                val delta = verticalWheelDelta(this, event)
                // Consumes the wheel event only when the list can scroll that way. At the top or
                // bottom edge, the event gets the default handling.
                if (delta != 0 && canScrollVertically(if (delta > 0) 1 else -1)) {
                    scrollBy(0, delta)
                    return true
                }
                return super.dispatchGenericMotionEvent(event)
            }
        }.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@InlineFolderReorder.adapter
            itemAnimator = DefaultItemAnimator()
            // With the column's padding copied and clipping off, items scroll through the padded
            // area.
            clipToPadding = false
            setPadding(
                column.paddingLeft, column.paddingTop,
                column.paddingRight, column.paddingBottom,
            )
        }

        helper.attachToRecyclerView(list)

        // Uses the scroll view's index and layout params so the list takes exactly its slot.
        val lp = scroll.layoutParams
        parent.removeView(scroll)
        parent.addView(list, at, lp)
        // Restore the saved scroll position for this key.
        (list?.layoutManager as? LinearLayoutManager)
            ?.onRestoreInstanceState(state.positions[stateKey])
    }

    // Marks the instance disposed and removes any pending mount first. Disposing before the first
    // frame therefore finds list null and leaves the views as they were.
    fun dispose() {
        disposed = true
        column.removeCallbacks(mount)
        list?.layoutManager?.onSaveInstanceState()?.let {
            state.positions[stateKey] = it
        }
        helper.attachToRecyclerView(null)
        list?.let { recycler ->
            recycler.adapter = null
            val parent = recycler.parent as? ViewGroup ?: return@let
            val layoutParams = recycler.layoutParams
            val at = parent.indexOfChild(recycler)
            parent.removeView(recycler)
            // The scroll view goes back only if nothing else has attached it in the meantime.
            if (scroll.parent == null) parent.addView(scroll, at, layoutParams)
        }
        entries.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        list = null
        entries.clear()
        cards.clear()
        isDragging = false
    }

    private val helper: ItemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0,
    ) {
        // Drags start only from the handle's touch listener.
        override fun isLongPressDragEnabled(): Boolean = false

        override fun getMovementFlags(
            recycler: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
        ): Int {
            // Returns 0 outside edit mode or for unregistered rows, so those rows cannot be
            // dragged.
            if (!editing) return 0
            return entries.getOrNull(viewHolder.bindingAdapterPosition)?.takeIf(cards::containsKey)
                ?.let { ItemTouchHelper.SimpleCallback.makeMovementFlags(
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0,
                ) }
                ?: 0
        }

        override fun onMove(
            recycler: RecyclerView,
            from: RecyclerView.ViewHolder,
            to: RecyclerView.ViewHolder,
        ): Boolean {
            val source = from.bindingAdapterPosition
            val target = to.bindingAdapterPosition
            // Example: with entries [A,B,C], a move from 0 to 2 removes A to leave [B,C].
            // Inserting A at 2 gives [B,C,A], which matches notifyItemMoved(0,2).
            if (entries.getOrNull(source)?.let(cards::containsKey) != true ||
                entries.getOrNull(target)?.let(cards::containsKey) != true) {
                return false
            }
            // Refuse moves across groups.
            if (groupOf(cards[entries[source]]!!.id) != groupOf(cards[entries[target]]!!.id)) return false

            entries.add(target, entries.removeAt(source))
            adapter.notifyItemMoved(source, target)
            changed = true
            return true
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            // Set only when a drag starts; clearView clears it when the drag ends.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) isDragging = true
            super.onSelectedChanged(viewHolder, actionState)
        }

        override fun clearView(recycler: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recycler, viewHolder)
            isDragging = false
            if (!changed || disposed) return
            changed = false
            // Unregistered views are dropped, so the list holds only registered ids.
            val orderedIds = entries.mapNotNull { cards[it]?.id }
            // Save the new order after the current dispatch has finished.
            recycler.post { if (!disposed) save(orderedIds) }
        }

        // The swipe directions are 0, so no swipe is ever reported.
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit
    })

    private val adapter = object : RecyclerView.Adapter<Holder>() {
        override fun getItemCount(): Int = entries.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // There is one view type. Each row is a horizontal strip in which the entry gets width
            // 0 and weight 1, so it fills whatever width the 48dp handle leaves.
            val row = android.widget.LinearLayout(parent.context).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                )
            }
            return Holder(row)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // ViewHolders are reused; clear the row before placing this entry's views.
            holder.row.removeAllViews()
            val view = entries[position]
            val card = cards[view]
            (view.parent as? ViewGroup)?.removeView(view)
            // Only the top and bottom margins of the view's own params carry over into the new
            // params.
            val lp = view.layoutParams as? ViewGroup.MarginLayoutParams
            holder.row.addView(
                view,
                android.widget.LinearLayout.LayoutParams(
                    0,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f,
                ).apply {
                    lp?.let {
                        topMargin = it.topMargin
                        bottomMargin = it.bottomMargin
                    }
                },
            )
            // Unregistered rows get no handle and no listeners.
            if (card == null) return

            (card.handle.parent as? ViewGroup)?.removeView(card.handle)
            holder.row.addView(
                card.handle,
                android.widget.LinearLayout.LayoutParams(dp(48), dp(48)),
            )
            // Shown or hidden according to the edit mode at bind time.
            card.handle.visibility = if (editing) View.VISIBLE else View.GONE

            // Nothing in this class sets editing back to false. Once revealed, the handles stay
            // visible, and a later instance sharing revealed starts with them visible.
            val reveal = View.OnLongClickListener {
                editing = true
                // Reveal the handles of every row and remember that in revealed.
                revealed.add(ALL_GROUPS)
                cards.values.forEach { it.handle.visibility = View.VISIBLE }
                true
            }
            view.setOnLongClickListener(reveal)
            // The trigger reveals the handles as well.
            card.trigger.setOnLongClickListener(reveal)
            // Starts a drag on the first touch only while the holder still has a position, and
            // consumes that touch so the handle gets the rest of the gesture.
            card.handle.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN &&
                    holder.bindingAdapterPosition != RecyclerView.NO_POSITION) {
                    // Start dragging as soon as the handle is touched.
                    helper.startDrag(holder)
                    true
                } else {
                    false
                }
            }
        }
    }

    // Wraps the row strip that onBindViewHolder refills each time it binds.
    private class Holder(val row: android.widget.LinearLayout) : RecyclerView.ViewHolder(row)

    private companion object {
        // Marker in revealed meaning the drag handles are shown.
        const val ALL_GROUPS = "*"
    }
}
