package app.iso.gk.utils

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.adapter.ForwardGridAdapter
import app.iso.gk.adapter.LibraryAdapter
import com.google.android.material.appbar.AppBarLayout
import java.text.NumberFormat

/**
 * While the grid sits at its top with the app bar fully expanded, shows the
 * [overview] title; once it scrolls, shows the section heading of the first
 * visible item instead.
 *
 * The grid's adapter is the scrolled source itself or a [ForwardGridAdapter]
 * view over it; first positions resolve through [headingAt] in source
 * coordinates.
 */
class GroupScrollTitle(
    private val grid: RecyclerView,
    private val source: RecyclerView.Adapter<*>,
    private val appBar: AppBarLayout?,
    // Title shown at the top of the grid; read on every render.
    private val overview: () -> CharSequence,
    // When false, the overview title is always shown.
    private val enabled: () -> Boolean = { true },
    private val headingAt: (Int) -> Heading? = { sectionHeadingAt(source, it) },
    private val setTitle: (CharSequence) -> Unit,
) {
    data class Heading(val name: String, val count: Int? = null)

    private val number = NumberFormat.getIntegerInstance(grid.resources.configuration.locales[0])
    private var last: String? = null
    private var offset = 0
    private var queued = false
    private var disposed = false

    private val update = Runnable {
        // Cleared before rendering so a refresh that arrives during render schedules another pass
        // instead of being dropped.
        queued = false
        if (!disposed) render()
    }
    private val scroll = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) = refresh()
    }
    private val layout =
        View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> refresh() }
    private val bar = AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
        offset = verticalOffset
        refresh()
    }
    private val changes = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = refresh()
        override fun onItemRangeChanged(start: Int, count: Int) = refresh()
        override fun onItemRangeChanged(start: Int, count: Int, payload: Any?) = refresh()
        override fun onItemRangeInserted(start: Int, count: Int) = refresh()
        override fun onItemRangeRemoved(start: Int, count: Int) = refresh()
        override fun onItemRangeMoved(from: Int, to: Int, count: Int) = refresh()
    }

    init {
        source.registerAdapterDataObserver(changes)
        grid.addOnScrollListener(scroll)
        grid.addOnLayoutChangeListener(layout)
        appBar?.addOnOffsetChangedListener(bar)
        refresh()
    }

    fun refresh() {
        // Coalesces any burst of scroll, layout, offset and data events into a single render on
        // the next main-loop pass.
        if (disposed || queued) return
        queued = true
        grid.post(update)
    }

    private fun render() {
        val manager = grid.layoutManager as? GridLayoutManager
        val target = manager?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION
        // Both conditions are needed: the app bar fully expanded (offset 0) and the grid unable to
        // scroll further up.
        val pinned = offset == 0 && !grid.canScrollVertically(-1)
        // Map the first visible display position back to a source position.
        val id = if (target == RecyclerView.NO_POSITION) RecyclerView.NO_POSITION else when (val displayed = grid.adapter) {
            source -> target
            is ForwardGridAdapter -> if (displayed.source === source)
                // A display position with no source position falls back to the last source item.
                displayed.sourcePositionForDisplay(target)
                    ?: (source.itemCount - 1) else RecyclerView.NO_POSITION
            else -> RecyclerView.NO_POSITION
        }
        val heading = if (pinned || !enabled()) null else headingAt(id)
        val text = heading?.let {
            // For example, Heading("Rock", 1200) gives "Rock 1,200" in an English locale; a null
            // count gives just "Rock".
            it.name + it.count?.let { n -> " ${number.format(n)}" }.orEmpty()
        } ?: overview().toString()
        // setTitle runs only when the text differs from the last one set.
        if (text != last) {
            last = text
            setTitle(text)
        }
    }

    fun dispose() {
        disposed = true
        // Drops a pending update; the disposed flag also stops one already dequeued from
        // rendering.
        grid.removeCallbacks(update)
        source.unregisterAdapterDataObserver(changes)
        grid.removeOnScrollListener(scroll)
        grid.removeOnLayoutChangeListener(layout)
        appBar?.removeOnOffsetChangedListener(bar)
    }

    private companion object {
        /**
         * Any adapter other than LibraryAdapter yields no heading, so the overview title shows.
         */
        private fun sectionHeadingAt(
            adapter: RecyclerView.Adapter<*>,
            position: Int,
        ): Heading? = (adapter as? LibraryAdapter)
            ?.sectionAtAdapterPosition(position)
            ?.let { Heading(it.name, it.count) }
    }
}
