/*
 * Moves the given badges out of their shared parent into this row and draws them on one line, all
 * sized by one scale factor. Measuring scales each visible badge's original size. Layout puts
 * badge 0 at its start margin, badges 1 and 2 right after it, and badge 3 against the end edge.
 * Badge 3 also moves down by storageOffset.
 */
package app.iso.gk.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.obvoto.shared.controls.statusBadgeScale
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/** Lays the badges out on one line, scaled to fit the row's width. */
internal class AlbumBadgeRow(context: Context, private val badges: List<View>) : ViewGroup(context) {
    /**
     * Copies each badge's layout params before addView replaces them, so the original sizes and
     * margins stay the base for scaling; each badge must start with MarginLayoutParams.
     */
    private val original = badges.map { MarginLayoutParams(it.layoutParams as MarginLayoutParams) }
    private val gap = (2 * resources.displayMetrics.density).roundToInt()
    var storageOffset = 0
        set(value) { if (field != value) { field = value; requestLayout() } }
    init {
        // Every badge must share the first badge's parent, and this row takes their place there.
        val parent = badges.first().parent as ViewGroup
        badges.forEach { badge ->
            parent.removeView(badge); addView(badge, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            badge.translationZ = 0f
        }
        elevation = 14 * resources.displayMetrics.density
        parent.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec); var height = 0
        // The middle slot uses badge 1's size when it is visible, otherwise badge 2's; a hidden
        // badge 3 counts as zero width.
        val scale = statusBadgeScale(
            width, original[0].marginStart, original[3].marginEnd, gap, original[0].width,
            original[if (badges[1].visibility == VISIBLE) 1 else 2].width,
            if (badges[3].visibility == VISIBLE) original[3].width.toFloat() else 0f,
            badges[0].visibility == VISIBLE, badges[if (badges[1].visibility == VISIBLE) 1 else 2].visibility == VISIBLE)
        badges.forEachIndexed { i, badge -> if (badge.visibility != VISIBLE) return@forEachIndexed
            val l = original[i]; badge.measure(MeasureSpec.makeMeasureSpec((l.width * scale).roundToInt(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((l.height * scale).roundToInt(), MeasureSpec.EXACTLY)); height = max(height, top(i) + badge.measuredHeight)
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left; val favorite = badges[0]
        badges.forEachIndexed { i, badge -> if (badge.visibility != VISIBLE) return@forEachIndexed
            var x = when {
                // The clamp keeps a wide badge from starting left of the row.
                i == 3 -> (width - original[i].marginEnd - badge.measuredWidth).coerceAtLeast(0)
                favorite.visibility != VISIBLE || i == 0 -> original[i].marginStart
                else -> original[0].marginStart + favorite.measuredWidth + gap
            }
            // Mirrors x for right-to-left layouts, so the start and end edges swap.
            if (layoutDirection == LAYOUT_DIRECTION_RTL) x = width - x - badge.measuredWidth
            val y = top(i); badge.layout(x, y, x + badge.measuredWidth, y + badge.measuredHeight)
        }
    }
    private fun top(index: Int) = original[index].topMargin + if (index == 3) storageOffset else 0
}
