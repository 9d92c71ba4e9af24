/*
 * Scrolls a grid of media rows so that a requested item sits in the middle of the visible area,
 * then draws a fading highlight around that item. focus() records the id as pending, and reveal()
 * runs after a post; it also runs again after each adapter data change until the id appears in the
 * adapter's list. reveal() jumps to the item's row and starts a per-frame Runnable that fine-tunes
 * the centering and drives the opacity the item decoration reads on each draw. Touch-down, a
 * non-idle scroll state, or an outside scroll during the animation cancels auto-centering.
 * dispose() undoes everything registered in init.
 */
package app.iso.gk.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.adapter.GridAdapterRows
import app.iso.gk.adapter.LibraryAdapter
import com.google.android.material.color.MaterialColors

internal class AlbumViewerFocus(
    private val recycler: RecyclerView,
    private val adapter: LibraryAdapter,
) {
    /**
     * Id waiting for reveal(). It stays set while the id is missing from currentList, so later
     * adapter changes retry, and it is cleared once found or on user interaction.
     */
    private var pending: Long? = null
    /**
     * Id the decoration highlights. It is set only after the frame has centered the item, and
     * cleared when the animation ends or a new reveal starts.
     */
    private var active: Long? = null
    /**
     * Multiplier from 0 to 1 applied to the highlight alpha.
     */
    private var opacity = 0f
    private var autoCentering = false
    private var disposed = false
    /**
     * True only during this class's own scrollBy calls, so onScrolled does not treat those scrolls
     * as user scrolls.
     */
    private var adjusting = false
    /**
     * Rows list (compared by identity) and viewport captured at the last centering. A change in
     * either means the layout moved under the item and it must be centered again.
     */
    private var centeredRows: List<GridAdPositions.Row>? = null
    private var centeredViewport: Rect? = null
    /**
     * The running frame, kept so it can be removed. A non-null value marks an animation in
     * progress, which onScrolled checks.
     */
    private var glowFrame: Runnable? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowColor = MaterialColors.getColor(recycler, R.attr.colorSecondaryContainer)
    /**
     * Draws three strokes of 12, 8 and 4 dp on the active item's thumbnail, or on the whole child
     * when it has none. Clipping to the bounds keeps only the inner half of each centered stroke.
     */
    private val decoration = object : RecyclerView.ItemDecoration() {
        override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val id = active ?: return
            for (index in 0 until parent.childCount) {
                var view = parent.getChildAt(index)
                if (mediaId(view) != id) continue
                view = view.findViewById<View>(R.id.thumbnail) ?: view
                val bounds = Rect(0, 0, view.width, view.height)
                // Canvas is in the recycler's coordinates, so the thumbnail's local rect must be
                // shifted into them.
                parent.offsetDescendantRectToMyCoords(view, bounds)
                val save = canvas.save()
                canvas.clipRect(bounds)
                val scale = parent.resources.displayMetrics.density
                listOf(12f, 8f, 4f).forEach { width ->
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = width * scale
                    paint.color = ColorUtils.setAlphaComponent(
                        glowColor,
                        ((if (width == 4f) 255 else 45) * opacity).toInt(),
                    )
                    canvas.drawRect(bounds, paint)
                }
                canvas.restoreToCount(save)
            }
        }
    }
    /**
     * Never consumes touches; it only uses ACTION_DOWN to cancel a pending or running centering.
     */
    private val touch = object : RecyclerView.SimpleOnItemTouchListener() {
        override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                autoCentering = false
                pending = null
            }
            return false
        }
    }
    private val scrolling = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                autoCentering = false
                pending = null
            }
        }

        // Cancels only on a scroll made by someone else while rows and viewport are unchanged. A
        // scroll caused by new rows or a resized viewport leaves centering alive so the frame can
        // correct it.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if ((dx != 0 || dy != 0) && !adjusting &&
                glowFrame != null &&
                centeredRows === adapter.displayRows() &&
                centeredViewport == viewport()
            ) {
                autoCentering = false
                pending = null
            }
        }
    }
    private val observer = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = schedule()

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = schedule()

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = schedule()

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = schedule()

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = schedule()
    }

    /**
     * Every registration here is paired with a removal in dispose().
     */
    init {
        recycler.addItemDecoration(decoration)
        adapter.registerAdapterDataObserver(observer)
        recycler.addOnItemTouchListener(touch)
        recycler.addOnScrollListener(scrolling)
    }

    /**
     * Replaces any earlier pending id.
     */
    fun focus(id: Long) {
        pending = id
        autoCentering = true
        schedule()
    }

    /**
     * Posting lets current layout and adapter work finish before the lookup. It does nothing
     * without a pending id.
     */
    private fun schedule() {
        if (pending != null) recycler.post { reveal() }
    }

    private fun reveal() {
        if (disposed) return
        val id = pending ?: return
        val mediaPosition = adapter.currentList.indexOfFirst { item -> item.id == id }
        // Not in the list yet: keep pending so the observer retries.
        if (mediaPosition < 0) return
        pending = null
        val rowPosition = adapter.getAdapterPositionForMediaIndex(mediaPosition)
        // Pending is already cleared, so an unmapped position ends this request.
        val scrollPosition = absolutePosition(recycler.adapter, rowPosition) ?: return
        if (scrollPosition < 0) return
        val viewport = viewport()
        // First bound media child's height serves as the row height estimate; 0 if none is laid
        // out.
        val height = (0 until recycler.childCount).firstNotNullOfOrNull { index ->
            val view = recycler.getChildAt(index)
            if (mediaId(view) != null && view.height > 0) view.height else null
        } ?: 0
        val layout = recycler.layoutManager as? LinearLayoutManager
        if (layout != null) {
            // Offset is measured from the padding top. With viewport 0..1000, no padding and
            // height 200, the offset is 400, which places a 200 px row centered.
            layout.scrollToPositionWithOffset(
                scrollPosition,
                viewport.top - recycler.paddingTop + (viewport.height() - height) / 2,
            )
        } else {
            recycler.scrollToPosition(scrollPosition)
        }
        // Stops an earlier animation and hides its highlight before starting anew.
        glowFrame?.let(recycler::removeCallbacks)
        active = null
        centeredRows = adapter.displayRows()
        centeredViewport = viewport()
        val startedAt = SystemClock.uptimeMillis()
        var centeredAt: Long? = null
        // Waits until the target item is laid out, centers it, then fades a glow around it,
        // re-centering while rows or the viewport change.
        val frame = object : Runnable {
            override fun run() {
                if (disposed) return
                val now = SystemClock.uptimeMillis()
                if (centeredAt == null) {
                    if (!autoCentering) {
                        glowFrame = null
                        centeredRows = null
                        centeredViewport = null
                        return
                    }
                    val child = (0 until recycler.childCount).firstNotNullOfOrNull { index ->
                        recycler.getChildAt(index).takeIf { view ->
                            mediaId(view) == id && view.width > 0 && view.height > 0
                        }
                    }
                    // Waits frame by frame until the child is bound and layout is settled, giving
                    // up 2000 ms after startedAt.
                    if (child == null || recycler.hasPendingAdapterUpdates() ||
                        recycler.isLayoutRequested || recycler.isComputingLayout
                    ) {
                        if (now - startedAt < 2_000L) recycler.postOnAnimation(this) else {
                            autoCentering = false
                            centeredRows = null
                            centeredViewport = null
                            glowFrame = null
                        }
                        return
                    }
                    val bounds = Rect()
                    recycler.layoutManager?.getDecoratedBoundsWithMargins(child, bounds)
                    adjusting = true
                    try {
                        // A positive delta scrolls content up. An item centered at 700 in a
                        // viewport centered at 500 gives scrollBy(200).
                        recycler.scrollBy(0, bounds.centerY() - viewport().centerY())
                    } finally {
                        adjusting = false
                    }
                    centeredRows = adapter.displayRows()
                    centeredViewport = viewport()
                    // Starts the glow clock and enables drawing.
                    centeredAt = now
                    active = id
                } else if (autoCentering && !recycler.hasPendingAdapterUpdates() &&
                    !recycler.isLayoutRequested && !recycler.isComputingLayout &&
                    (
                        centeredRows !== adapter.displayRows() ||
                            centeredViewport != viewport()
                        )
                ) {
                    // Re-centers only after layout settles. If the item is not currently bound,
                    // this frame skips correction.
                    val child = (0 until recycler.childCount).firstNotNullOfOrNull { index ->
                        recycler.getChildAt(index).takeIf { view -> mediaId(view) == id }
                    }
                    if (child != null) {
                        val bounds = Rect()
                        recycler.layoutManager?.getDecoratedBoundsWithMargins(child, bounds)
                        adjusting = true
                        try {
                            recycler.scrollBy(0, bounds.centerY() - viewport().centerY())
                        } finally {
                            adjusting = false
                        }
                        centeredRows = adapter.displayRows()
                        centeredViewport = viewport()
                    }
                }
                // Non-null here, because the first branch either returns or sets centeredAt.
                val elapsed = now - centeredAt!!
                // Full opacity for 1500 ms, then a linear fade to 0 by 2000 ms. For example,
                // elapsed 1750 gives 0.5.
                opacity =
                    if (elapsed < 1_500L) {
                        1f
                    } else {
                        ((2_000L - elapsed) / 500f).coerceIn(0f, 1f)
                    }
                recycler.invalidate()
                // At 2000 ms every animation state is reset.
                if (elapsed < 2_000L) recycler.postOnAnimation(this) else {
                    active = null
                    autoCentering = false
                    centeredRows = null
                    centeredViewport = null
                    glowFrame = null
                }
            }
        }
        glowFrame = frame
        recycler.postOnAnimation(frame)
    }

    /**
     * Returns null for children bound by a different adapter in the same recycler, so positions
     * are never misread.
     */
    private fun mediaId(child: View): Long? {
        val holder = recycler.getChildViewHolder(child)
        if (holder.bindingAdapter !== adapter) return null
        return adapter.getMediaForAdapterPosition(holder.bindingAdapterPosition)?.id
    }

    /**
     * Visible part of the recycler in its own coordinates, inset by padding. It falls back to the
     * full size when no part is visible.
     */
    private fun viewport() = Rect().also { visible ->
        if (!recycler.getLocalVisibleRect(visible)) visible.set(0, 0, recycler.width, recycler.height)
        visible.top = maxOf(visible.top, recycler.paddingTop)
        visible.bottom = minOf(visible.bottom, recycler.height - recycler.paddingBottom)
    }

    private fun absolutePosition(root: RecyclerView.Adapter<*>?, local: Int): Int? =
        GridAdapterRows.absolutePosition(root, adapter, local)

    /**
     * A reveal already posted is not removed, but it and any frame return early because disposed
     * is set.
     */
    fun dispose() {
        disposed = true
        pending = null
        centeredRows = null
        centeredViewport = null
        autoCentering = false
        glowFrame?.let(recycler::removeCallbacks)
        adapter.unregisterAdapterDataObserver(observer)
        recycler.removeItemDecoration(decoration)
        recycler.removeOnItemTouchListener(touch)
        recycler.removeOnScrollListener(scrolling)
    }
}
