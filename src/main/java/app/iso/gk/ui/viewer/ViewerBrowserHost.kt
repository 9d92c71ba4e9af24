/*
 * Lays out a vertical stack of an optional header, one installed content view and an optional
 * footer, with the content filling the space between them. Band heights come from the header's and
 * footer's measured heights through ViewerBrowserBands, so onLayout depends on the preceding
 * onMeasure. Any layout request from inside the host also schedules a self-contained measure and
 * layout at the current size on the next animation frame.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.obvoto.shared.screens.ViewerBrowserBands

class ViewerBrowserHost(
    context: Context,
    private val header: View? = null,
    private val footer: View? = null
) : ViewGroup(context) {

    private var content: View? = null
    private var layoutScheduled = false
    /**
     * Runs at most once per scheduled request. It re-measures at the existing size only while the
     * host is still attached, shown, still waiting for layout and non-empty.
     */
    private val completeChildLayout = Runnable {
        layoutScheduled = false
        if (isAttachedToWindow && isShown && isLayoutRequested && width > 0 && height > 0) {
            measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
            layout(left, top, right, bottom)
        }
    }

    init {
        // Header and footer are added here so that installContent can slot content between them by
        // index.
        header?.let(::addView)
        footer?.let(::addView)
    }

    fun installContent(view: View) {
        check(content == null)
        content = view
        // Index 1 places content after the header, or index 0 when there is none, giving the child
        // order header, content, footer. The check above makes a second install throw.
        addView(view, if (header == null) 0 else 1)
    }

    override fun requestLayout() {
        super.requestLayout()
        // layoutScheduled deduplicates requests within a frame. Requests raised during this host's
        // own layout pass are left to that pass.
        if (isAttachedToWindow && !layoutScheduled && !isInLayout) {
            layoutScheduled = true
            postOnAnimation(completeChildLayout)
        }
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(completeChildLayout)
        // Reset so that a later attach can schedule again after the pending runnable is dropped.
        layoutScheduled = false
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val contentWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)

        header?.measure(
            contentWidth,
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
        )
        // The footer may only use what the header left. For example, height 1000 and header 100
        // give the footer at most 900.
        val footerHeight = height - (header?.measuredHeight ?: 0)
        footer?.measure(
            contentWidth,
            MeasureSpec.makeMeasureSpec(footerHeight, MeasureSpec.AT_MOST)
        )

        // Content gets an exact height taken from the bands, so it never wraps its own size.
        val bands = measureBands(height)
        content?.measure(
            contentWidth,
            MeasureSpec.makeMeasureSpec(bands.content, MeasureSpec.EXACTLY)
        )
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val bands = measureBands(height)
        val width = right - left
        header?.layout(0, 0, width, bands.header)
        content?.layout(0, bands.header, width, bands.footerTop)
        footer?.layout(0, bands.footerTop, width, height)
    }

    /**
     * Reads measured heights, so it is only meaningful after header and footer have been measured.
     */
    private fun measureBands(height: Int): ViewerBrowserBands {
        val headerHeight = header?.measuredHeight ?: 0
        val footerHeight = footer?.measuredHeight ?: 0
        return ViewerBrowserBands.measure(height, headerHeight, footerHeight)
    }

    /**
     * Applied to views added without params, which includes the header, footer and content here.
     */
    override fun generateDefaultLayoutParams(): LayoutParams =
        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
}
