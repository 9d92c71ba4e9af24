/*
 * Wraps an Android Drawable as a Compose Painter. The drawable's callback points at this painter:
 * each invalidation bumps a snapshot counter that onDraw reads, so Compose redraws, and frames the
 * drawable schedules go to a main-thread Handler. Animatable drawables start when the painter is
 * created and stop on close, which also detaches the callback.
 */
package app.iso.gk.ui

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.painter.Painter
import kotlin.math.roundToInt

/**
 * Draws an Android [Drawable] (a Glide result, possibly animated) in Compose. Each invalidation of
 * the drawable bumps a state read while drawing, so the image redraws; [close] detaches it.
 */
class AndroidDrawablePainter(private val drawable: Drawable) : Painter(), AutoCloseable {
    /**
     * Read in onDraw only so that each change of this counter triggers a new draw.
     */
    private var invalidations by mutableIntStateOf(0)
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Kept in a field because a Drawable holds only a weak reference to its callback.
     */
    private val callback = object : Drawable.Callback {
        override fun invalidateDrawable(who: Drawable) {
            invalidations++
        }

        override fun scheduleDrawable(who: Drawable, what: Runnable, time: Long) {
            // The drawable gives the time in the uptime clock, the same clock postAtTime uses.
            handler.postAtTime(what, time)
        }

        override fun unscheduleDrawable(who: Drawable, what: Runnable) {
            handler.removeCallbacks(what)
        }
    }

    init {
        drawable.callback = callback
        start()
    }

    /**
     * A drawable with no real size, such as one reporting a zero or negative width or height,
     * gives Size.Unspecified so that layout chooses the size.
     */
    override val intrinsicSize: Size
        get() = if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
            Size(drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        } else {
            Size.Unspecified
        }

    override fun DrawScope.onDraw() {
        invalidations
        // The bounds are reset to the drawn area on every frame, rounded: an area of 100.6 by 50.4
        // gives bounds of 101 by 50.
        drawIntoCanvas { canvas ->
            drawable.setBounds(0, 0, size.width.roundToInt(), size.height.roundToInt())
            drawable.draw(canvas.nativeCanvas)
        }
    }

    fun start() {
        (drawable as? Animatable)?.start()
    }

    fun stop() {
        (drawable as? Animatable)?.stop()
    }

    override fun close() {
        stop()
        // Once the callback is cleared, invalidations and scheduled frames from the drawable no
        // longer reach this painter.
        drawable.callback = null
    }
}
