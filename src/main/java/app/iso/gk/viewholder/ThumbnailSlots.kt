/*
 * Places the first count children into the rectangles that AlbumCoverGeometry computes from this
 * view's own size, and mirrors them horizontally for right-to-left layouts. onMeasure and onLayout
 * each build the geometry from count, the current size and the same trailing argument 4, so the
 * sizes given to the children match the rectangles they are laid out in.
 */
package app.iso.gk.viewholder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.obvoto.shared.controls.AlbumCoverGeometry

internal class ThumbnailSlots(context: Context) : ViewGroup(context) {
    var count: Int = 0
        set(value) {
            // Setting an equal value returns early, so no layout pass is requested; a real change
            // asks for a new measure and layout, which recomputes the slots.
            if (field == value) return
            field = value
            requestLayout()
        }
    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The spec sizes are used in any measure mode, so the view always takes the full size it
        // is offered.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        val slots = AlbumCoverGeometry(count, width, height, 4)
        repeat(count) { index ->
            val slot = slots.slot(index)
            getChildAt(index).measure(
                MeasureSpec.makeMeasureSpec(slot.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(slot.height, MeasureSpec.EXACTLY)
            )
        }
    }
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val slots = AlbumCoverGeometry(count, width, bottom - top, 4)
        repeat(count) { index ->
            val slot = slots.slot(index)
            // In RTL the slot is flipped across the width: with width 300, slot.x 0 and slot.width
            // 100, x becomes 200, so the first slot sits at the right edge.
            val x = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) width - slot.x - slot.width else slot.x
            getChildAt(index).layout(x, slot.y, x + slot.width, slot.y + slot.height)
        }
    }
}
