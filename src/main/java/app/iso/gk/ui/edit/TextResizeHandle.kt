/*
 * Draws a resize handle: a white circle of radius 11 dp, centred 12 dp in from the bottom-right
 * corner. Across it runs a black diagonal line, and each end of the line carries short right-angle
 * strokes that form arrowheads pointing outward.
 */
package app.iso.gk.ui.edit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** Circular resize handle drawn in the bottom-right corner of the view. */
class TextResizeHandle(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // center and middle are the circle's x and y, so a view smaller than 23 dp on a side clips
        // the circle.
        val center = width - 12f * density
        val middle = height - 12f * density
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        canvas.drawCircle(center, middle, 11f * density, paint)
        paint.color = Color.BLACK
        paint.strokeWidth = 1.6f * density
        paint.strokeCap = Paint.Cap.ROUND
        // reach is half the arrow's span, 4 dp each way from the centre.
        val reach = 4f * density
        canvas.drawLine(center - reach, middle - reach, center + reach, middle + reach, paint)
        canvas.drawLine(center - reach, middle - reach, center - reach, middle, paint)
        canvas.drawLine(center - reach, middle - reach, center, middle - reach, paint)
        canvas.drawLine(center + reach, middle + reach, center + reach, middle, paint)
        canvas.drawLine(center + reach, middle + reach, center, middle + reach, paint)
    }
}
