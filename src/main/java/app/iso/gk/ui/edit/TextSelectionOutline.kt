/*
 * Draws a 1 dp, semi-transparent white rectangle inset 12 dp inside its bounds. Opaque white dots
 * of radius 3 dp mark its top-left, top-right and bottom-left corners, and the bottom-right corner
 * has no dot.
 */
package app.iso.gk.ui.edit

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** Outline drawn around selected text, with dots on three of its corners. */
class TextSelectionOutline(
    private val density: Float
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        val inset = 12f * density
        val left = bounds.left + inset
        val top = bounds.top + inset
        val right = bounds.right - inset
        val bottom = bounds.bottom - inset
        paint.color = Color.WHITE
        paint.alpha = 190
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density
        canvas.drawRect(left, top, right, bottom, paint)
        // Alpha and style are set again because the stroke pass above changed them on the shared
        // paint.
        paint.alpha = 255
        paint.style = Paint.Style.FILL
        val radius = 3f * density
        canvas.drawCircle(left, top, radius, paint)
        canvas.drawCircle(right, top, radius, paint)
        canvas.drawCircle(left, bottom, radius, paint)
    }

    /**
     * Both overrides ignore their arguments, so the outline's colour and alpha stay fixed whatever
     * callers set.
     */
    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit

    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
