/*
 * Measures a frame layout as a square of the given width, or with a fixed height when fixedHeight
 * is positive, and, when clickable, lets GalleryTileTouches decide whether it takes presses from
 * its children.
 */
package app.iso.gk.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

class SquareMediaLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    private val touches = GalleryTileTouches()

    /**
     * Height in pixels; zero or less means square.
     */
    var fixedHeight = 0

    /**
     * The press check runs only for clickable layouts; otherwise normal FrameLayout interception
     * applies.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean =
        isClickable && touches.ownsPress(this, event) || super.onInterceptTouchEvent(event)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no width constraint there is no size to copy, so default measuring is used.
        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED)
            return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = View.MeasureSpec.makeMeasureSpec(
            View.MeasureSpec.getSize(widthMeasureSpec),
            View.MeasureSpec.EXACTLY,
        )
        // The width is forced to EXACTLY; an AT_MOST 300 px width gives 300x300, or 300x120 when
        // fixedHeight is 120.
        val height = if (fixedHeight > 0) View.MeasureSpec.makeMeasureSpec(
            fixedHeight,
            View.MeasureSpec.EXACTLY,
        ) else width
        super.onMeasure(width, height)
    }
}
