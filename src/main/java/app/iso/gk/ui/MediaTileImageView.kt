/*
 * Sizes an image tile to its drawable's aspect ratio, at most 240 dp wide and 180 dp tall. With no
 * usable drawable, the ratio is 1, giving a 180 by 180 dp square.
 */
package app.iso.gk.ui

import androidx.appcompat.widget.AppCompatImageView
import kotlin.ranges.coerceAtLeast

class MediaTileImageView(
    private val activity: DuplicateHistoryActivity
) : AppCompatImageView(activity) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val drawable = drawable
        val ratio = if (
            drawable != null &&
            drawable.intrinsicWidth > 0 &&
            drawable.intrinsicHeight > 0
        ) {
            drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight.toFloat()
        } else {
            1f
        }

        val available = if (
            MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
        ) {
            activity.dp(240)
        } else {
            MeasureSpec.getSize(widthMeasureSpec)
        }

        // For ratio 2, width = min(available, 240 dp, 360 dp) and height = width / 2. For ratio
        // 0.5, width is 90 dp and height is 180 dp.
        val width = minOf(available, activity.dp(240), (activity.dp(180) * ratio).toInt())
            .coerceAtLeast(1)
        val height = (width / ratio).toInt().coerceAtLeast(1)
        setMeasuredDimension(width, height)
    }
}
