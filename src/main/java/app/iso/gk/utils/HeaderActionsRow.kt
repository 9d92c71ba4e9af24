/*
 * Wraps the media-count row in a width-capped horizontal scroller and resizes image buttons on
 * compact devices. Setup happens once in onFinishInflate: the count row is moved into a
 * FilterStrip at the same child index and with the same layout params. Each later measure pass
 * runs onMeasure, which measures every other visible child first and hands the leftover width to
 * the strip as its limit. FilterStrip then measures itself against that limit. Changing either of
 * the two internal properties requests a new layout, which recomputes the limit.
 */
package app.iso.gk.utils

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import app.iso.gk.R

/**
 * Header action row that moves the media counts into a horizontal strip
 * and limits that strip to the width the other children leave free.
 */
class HeaderActionsRow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Set only when the count row was found as a direct child, so it stays null and onMeasure
     * skips all strip work otherwise.
     */
    private var strip: FilterStrip? = null
    // Width kept free for the title; changing it triggers a new layout pass.
    internal var minimumTitleSpace: Int = 0
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
        }

    private var counts: LinearLayout? = null

    // When set, the counts strip is hidden.
    internal var compactTray: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
        }

    override fun onFinishInflate() {
        super.onFinishInflate()

        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        if (ExpandedHeaderActions.compactDevice(this)) {
            resize(this, this)
        }

        // Wrap the media counts in a horizontally scrolling strip at the same position.
        val v = findViewById<LinearLayout>(R.id.layoutHeaderMediaCounts)
        // The row must be a direct child, because it is removed from and re-added to this layout
        // at its own index.
        if (v == null || v.parent !== this) return
        counts = v
        v.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        val index = indexOfChild(v)
        val margin = v.layoutParams as LayoutParams
        // Copying the params keeps the row's margins and weight for the strip that takes its slot.
        val lp = LayoutParams(margin)
        // A view can have only one parent, so it has to leave this layout before it is added to
        // the strip.
        removeView(v)
        val strip = FilterStrip(context).apply {
            isFillViewport = true
            isHorizontalScrollBarEnabled = false
            addView(v, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        addView(strip, index, lp)
        this.strip = strip
    }

    // Sets image buttons to a 44dp height and centres a 20dp icon horizontally, recursing into nested rows.
    private fun resize(row: HeaderActionsRow, group: ViewGroup) {
        // Only ImageButtons and nested LinearLayouts are visited, so buttons inside other
        // ViewGroup types keep their size.
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is ImageButton) {
                val d = row.resources.displayMetrics.density
                val button = child
                val layoutParams = button.layoutParams
                layoutParams.height = (44 * d).toInt()
                button.layoutParams = layoutParams
                val width = button.layoutParams.width
                // Only a fixed pixel width qualifies, because WRAP_CONTENT and MATCH_PARENT are
                // negative constants. For example, at density 2 an 88px button gets (88 − 40) / 2
                // = 24px side padding and 24px top and bottom padding.
                if (width > 0) {
                    val padding = ((width - 20 * d) / 2).toInt().coerceAtLeast(0)
                    val vertical = (12 * d).toInt()
                    button.setPadding(padding, vertical, padding, vertical)
                }
            } else if (child is LinearLayout) resize(row, child)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val scroller = strip
        if (scroller != null) {
            val media = counts
            // The strip mirrors the wrapped row's own visibility unless the tray is compact or the
            // row is missing.
            scroller.visibility =
                if (compactTray || media == null) GONE else media.visibility
            // AT_MOST counts as bounded here as well as EXACTLY, so only UNSPECIFIED leaves the
            // strip uncapped.
            val exact = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
            // Each other child is measured with zero width used, so its full natural width plus
            // margins goes into the total. For example, a 400px spec with 120 title space, 32
            // padding, two 44px buttons and 8px strip margins leaves a limit of 152.
            val others = paddingLeft + paddingRight + (0 until childCount)
                .map(::getChildAt)
                .filter { it !== scroller && it.visibility != GONE }
                .sumOf { child ->
                    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
                    val margin = child.layoutParams as LayoutParams
                    child.measuredWidth + margin.leftMargin + margin.rightMargin
                }
            val margin = scroller.layoutParams as LayoutParams
            scroller.limit = if (exact) {
                (MeasureSpec.getSize(widthMeasureSpec) - minimumTitleSpace - others -
                    margin.leftMargin - margin.rightMargin).coerceAtLeast(0)
            } else Int.MAX_VALUE
        }
        // The normal pass then measures everything again, including the strip with its new limit.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private class FilterStrip(context: Context) : HorizontalScrollView(context) {
        var limit = Int.MAX_VALUE
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The incoming size is capped at the limit as AT_MOST, so a limit of 0 collapses the
            // strip while Int.MAX_VALUE passes the spec through unchanged.
            super.onMeasure(
                if (limit == Int.MAX_VALUE) widthMeasureSpec else MeasureSpec.makeMeasureSpec(minOf(MeasureSpec.getSize(widthMeasureSpec), limit), MeasureSpec.AT_MOST),
                heightMeasureSpec
            )
        }
    }
}
