/*
 * Helpers that snapshot a view into an ARGB_8888 bitmap of its current size, and that fade a
 * view's alpha to 1 or 0 over a duration in milliseconds.
 */
package app.iso.gk.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

val View.bitmap: Bitmap
    get() {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        draw(canvas)
        return bitmap
    }

fun View.showViewAnim(show: Boolean = true, duration: Long = 100) {
    val toAlpha = if (show) 1.0f else 0f
    this.animate()
        .setDuration(duration)
        .alpha(toAlpha)
        .start()
}
