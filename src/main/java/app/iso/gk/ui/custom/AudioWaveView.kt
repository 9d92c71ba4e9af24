/*
 * Draws a fixed bar pattern that depends only on bar position and view size.
 */
package app.iso.gk.ui.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.iso.gk.R
import com.google.android.material.color.MaterialColors

/** The audio strip of the music rows: a row of bars in the theme's primary colour. */
class AudioWaveView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Falls back to the literal colour when the theme has no colorPrimary.
        color = MaterialColors.getColor(this@AudioWaveView, R.attr.colorPrimary, 0xFF3F51B5.toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val step = 6 * resources.displayMetrics.density
        var x = 0f
        var index = 0
        while (x < width) {
            // Heights repeat every ten bars: index 0 gives 0.3 of the height, index 1 gives 0.79,
            // and index 2 gives 0.58. Each bar is half of a 6dp step wide.
            val level = 0.3f + 0.7f * ((index * 7) % 10) / 10f
            val half = height * level / 2
            canvas.drawRect(x, height / 2f - half, x + step / 2, height / 2f + half, paint)
            x += step
            index++
        }
    }
}
