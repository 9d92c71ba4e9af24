/*
 * Pages a list of media items sideways in a RecyclerView and hands the callback the Slot list of
 * whichever page is fully visible once scrolling is idle. Each page's row of cards is built from
 * the index list that DuplicateCardLayout gives for that position. The column count starts at 2
 * and is recomputed from the width in dp, which rebinds every page. activate is the single
 * reporting path: it is queued after binds, width changes and restorePage, and called when
 * scrolling goes idle, while the active field stops the same page from being reported twice.
 */
package app.iso.gk.ui.viewer

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.IdRes
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateCardLayout
import app.iso.gk.utils.setMediaThumbnail
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton

/**
 * Horizontally paged comparison of a duplicate group's items, [DuplicateCardLayout.columns]
 * cards per page. Reports the cards of the fully visible page to [show] once scrolling has
 * settled.
 */
class DuplicateCompareSlider(
    private val host: DuplicateCompareActivity,
    private val items: List<MediaItemObj>,
    private val show: (List<Slot>) -> Unit,
) : RecyclerView(host) {

    /**
     * Pairs an item with the view id of its empty fragment container and with its Keep button,
     * which starts disabled; all three are created anew on each bind.
     */
    data class Slot(
        val item:       MediaItemObj,
        @IdRes val container: Int,
        val keep:       MaterialButton,
    )

    private class Page(val row: LinearLayout) : ViewHolder(row) {
        /**
         * Replaced on every bind; activate ignores a page whose list is empty.
         */
        var slots: List<Slot> = emptyList()
    }

    /**
     * Page last passed to show; cleared when that holder is rebound or the column count changes,
     * so the new content is reported again.
     */
    private var active: Page? = null
    private val manager = LinearLayoutManager(host, HORIZONTAL, false)
    private var columns = 2
    private val pages = Adapter()

    /**
     * Converts dp to pixels by truncation, e.g. 4dp at density 2.625 is 10.5, which becomes 10.
     */
    private fun dp(n: Int): Int = (n * resources.displayMetrics.density).toInt()

    private inner class Adapter : RecyclerView.Adapter<Page>() {

        override fun getItemCount(): Int = DuplicateCardLayout.pageCount(items.size, columns)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Page {
            val row = LinearLayout(host).apply {
                orientation = HORIZONTAL
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                )
            }
            return Page(row)
        }

        override fun onBindViewHolder(holder: Page, position: Int) {
            // A rebound holder shows different items, so it must not count as already reported.
            if (active === holder) active = null
            // Cards from the previous bind are dropped, and every bind builds new views and
            // container ids.
            holder.row.removeAllViews()
            holder.slots = DuplicateCardLayout.page(items.size, columns, position).map { index ->
                val item = items[index]
                val card = LinearLayout(host).apply {
                    orientation = VERTICAL
                    setPadding(dp(4), dp(4), dp(4), dp(4))
                }
                val thumb = FrameLayout(host)
                val img = ImageView(host).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setMediaThumbnail(item)
                }
                thumb.addView(img, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                // A fresh id per card lets the Slot address this particular container.
                val video = View.generateViewId()
                thumb.addView(FragmentContainerView(host).apply { id = video },
                    FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                // Height 0 with weight 1 gives the thumbnail whatever height the 48dp button
                // leaves.
                card.addView(thumb, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

                val keep = MaterialButton(host).apply {
                    text = "Keep"
                    isAllCaps = false
                    isEnabled = false
                }
                card.addView(keep, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(48)))
                // Width 0 with weight 1 splits the row equally between the page's cards.
                holder.row.addView(card, LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
                Slot(item, video, keep)
            }
            // Report the page after layout, once it may be fully visible.
            post { activate() }
        }

        // Walks the row's view tree recursively and clears every ImageView through Glide, so a
        // recycled page drops its old thumbnail loads.
        override fun onViewRecycled(holder: Page) {
            fun clear(view: View) {
                (view as? ImageView)?.let { Glide.with(it).clear(it) }
                if (view is ViewGroup) {
                    for (index in 0 until view.childCount) clear(view.getChildAt(index))
                }
            }
            clear(holder.row)
        }
    }

    init {
        layoutManager = manager
        adapter = pages
        // Pages are rebuilt completely on every bind, so no change animation is used.
        itemAnimator = null
        // Keep only one off-screen page around.
        setItemViewCacheSize(1)
        PagerSnapHelper().attachToRecyclerView(this)
        contentDescription = "Swipe comparison cards left or right"
        // Recompute the column count whenever the width changes.
        addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) {
                // The width is converted to dp before asking for a column count, e.g. 1080px at
                // density 2.0 is 540dp.
                val next = DuplicateCardLayout.columns(((right - left) / resources.displayMetrics.density).toInt())
                if (next != columns) {
                    columns = next
                    active = null
                    // Page count and page contents both depend on columns, so every page is
                    // rebound.
                    pages.notifyDataSetChanged()
                }
                // Queued even when the count is unchanged, since a new width can change which page
                // is fully visible.
                post { activate() }
            }
        }
        addOnScrollListener(object : OnScrollListener() {
            // Report a page only after scrolling has settled.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == SCROLL_STATE_IDLE) activate()
            }
        })
    }

    private fun activate() {
        // Nothing is reported while scrolling, when detached, while finishing, or once the
        // activity state has been saved.
        if (scrollState != SCROLL_STATE_IDLE ||
            !isAttachedToWindow ||
            host.isFinishing ||
            host.supportFragmentManager.isStateSaved
        ) return
        // Only a fully visible page counts as the current comparison.
        val position = manager.findFirstCompletelyVisibleItemPosition()
            .takeIf { it >= 0 } ?: return
        val page = findViewHolderForAdapterPosition(position) as? Page ?: return
        // Skips a repeat so show runs once per newly settled page.
        if (page === active || page.slots.isEmpty()) return
        active = page
        show(page.slots)
    }

    /**
     * Uses the first partly visible page, so mid-swipe it can be the page being left; -1 with
     * nothing laid out becomes 0.
     */
    fun currentPage(): Int = manager.findFirstVisibleItemPosition().coerceAtLeast(0)

    fun restorePage(page: Int) {
        // Clamps into the current page range, e.g. page 5 with 3 pages becomes 2; with no pages it
        // becomes 0.
        val clamped = page.coerceIn(0, (pages.itemCount - 1).coerceAtLeast(0))
        scrollToPosition(clamped)
        post { activate() }
    }

}
