/*
 * Linear layout manager that turns a RecyclerView into a pager that moves one page at a time.
 * Attaching to a RecyclerView installs a PagerSnapHelper and a child attach listener. The listener
 * reports when a lone page appears and resets pages as they leave the window, while
 * onScrollStateChanged reports the snapped page once scrolling stops.
 */
package app.iso.gk.utils

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.databinding.CardGalleryPagerBinding

class PageLayoutManager(layoutOrientation: Int,
    private val onPageChangeListener: OnPageChangeListener, context: Context
) : LinearLayoutManager(context, layoutOrientation, false) {

    /* ===================== INTERFACES ===================== */
    interface OnPageChangeListener {
        fun onPageSelected(position: Int, isBottom: Boolean)
        fun onPageAttached()
    }

    /* ===================== FUNC REFS ===================== */
    private val pagerSnapHelper: PagerSnapHelper by lazy { PagerSnapHelper() }

    private val childStateListener = object : RecyclerView.OnChildAttachStateChangeListener {

        override fun onChildViewAttachedToWindow(view: View) {
            // Notify once the first page is attached
            if (childCount == 1) {
                // Runs only when the attached view is the sole child, as with the first page of a
                // fresh list.
                onPageChangeListener.onPageAttached()
            }
        }
        override fun onChildViewDetachedFromWindow(view: View) {
            // Views without a thumbnail child are left untouched.
            view.findViewById<View>(R.id.thumbnail) ?: return
            val binding = CardGalleryPagerBinding.bind(view)
            // Reset the detached page to its thumbnail state.
            binding.thumbnail.visibility = View.VISIBLE
            binding.btnPlay.visibility = View.GONE
            binding.mediaPlayer.setOnClickListener(null)
        }
    }

    /* ===================== OVERRIDES ===================== */
    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        // Snap scrolling to one page at a time.
        pagerSnapHelper.attachToRecyclerView(view)
        // Removing before adding keeps a manager that is attached again from registering the
        // listener twice.
        view.removeOnChildAttachStateChangeListener(childStateListener)
        view.addOnChildAttachStateChangeListener(childStateListener)

    }

    override fun onScrollStateChanged(state: Int) {
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            val centerView = pagerSnapHelper.findSnapView(this) ?: return
            val position = getPosition(centerView)
            // Reports only when exactly one page is laid out, so an idle state with two pages
            // partly visible reports nothing. isBottom is true for the last adapter position, e.g.
            // position 9 of 10 items.
            if (childCount == 1) {
                onPageChangeListener.onPageSelected(position, position == itemCount - 1)
            }
        }
    }
}
