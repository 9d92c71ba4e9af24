/*
 * Turns touch drags and pointer-wheel events over the music artwork into song changes or
 * brightness and volume adjustments. dispatchTouchEvent tracks whether a touch is down and whether
 * the stream began inside excludedBounds; such streams are never intercepted. On ACTION_DOWN,
 * onInterceptTouchEvent records the start point, the edge flags and the starting brightness and
 * volume. It takes over the stream once ViewerEdgeGesture settles on a horizontal axis (when
 * navigation is allowed) or a vertical axis at an edge, after which onTouchEvent applies the drag
 * or navigates on release. Wheel events are handled separately, and the owner supplies geometry
 * and actions through the function fields.
 */
package app.iso.gk.ui.viewer

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.LinearLayout
import app.iso.gk.utils.ViewerEdgeHit
import app.iso.gk.utils.ViewerPlaybackSettings
import app.obvoto.shared.gestures.ViewerEdgeAdjustment
import app.obvoto.shared.gestures.ViewerEdgeGesture
import app.obvoto.shared.gestures.ViewerWheelNavigation
import kotlin.math.abs
import kotlin.math.max

/** Touch and wheel gestures over the music artwork: navigation, brightness and volume. */
internal object MusicArtworkGestures {
    class Region(context: Context) : LinearLayout(context) {
        var bounds: () -> Rect = { Rect() }
        var excludedBounds: () -> Rect = { Rect() }
        var navigate: (Int) -> Unit = {}
        var canNavigate: () -> Boolean = { true }
        var dispatchWheelToContent: (Float, Float) -> Boolean = { _, _ -> false }
        /**
         * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, even when a child consumes the
         * stream.
         */
        var touching = false
            private set
        var hasAudio: () -> Boolean = { true }
        private val slop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
        /**
         * The first threshold is the larger of twice the touch slop and 18dp; for example, with a
         * slop of 8px at density 2 this gives max(16, 36) = 36px.
         */
        private val gesture = ViewerEdgeGesture(
            max(slop * 2f, 18f * resources.displayMetrics.density),
            slop,
        )
        private val wheel = ViewerWheelNavigation()
        private var startX = 0f
        private var startY = 0f
        private var active = false
        private var excludedStream = false
        private var initialVolume = 0f
        private var initialBrightness = 0f
        private var brightnessEdge = false
        private var volumeEdge = false

        override fun dispatchTouchEvent(e: MotionEvent): Boolean {
            if (e.actionMasked == MotionEvent.ACTION_DOWN) {
                touching = true
                excludedStream = excludedBounds().contains(e.rawX.toInt(), e.rawY.toInt())
            }
            // Both flags are cleared only after super, so the final UP or CANCEL still reaches
            // onInterceptTouchEvent with excludedStream set.
            val handled = super.dispatchTouchEvent(e)
            if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
                touching = false
                excludedStream = false
            }
            return handled
        }

        /**
         * Walks the ContextWrapper chain to find the hosting Activity, returning null if there is
         * none; callers then fall back to 0.5 brightness.
         */
        private fun activity(): Activity? {
            var c: Context? = context
            while (c is ContextWrapper) {
                if (c is Activity) return c
                c = c.baseContext
            }
            return null
        }
        /**
         * The point must be inside bounds, and ViewerEdgeHit judges the x offset from the view's
         * on-screen left with side -1, where the volume check passes 1.
         */
        private fun atBrightnessEdge(e: MotionEvent): Boolean {
            val wr = android.graphics.Rect()
            return getGlobalVisibleRect(wr) && inside(e) &&
                ViewerEdgeHit.contains(this, e.rawX - wr.left, -1)
        }
        private fun inside(e: MotionEvent): Boolean = bounds().contains(e.rawX.toInt(), e.rawY.toInt())
        /**
         * Unlike the brightness check, this also requires audio and that the raw point lies within
         * the view's visible rectangle.
         */
        private fun atVolumeEdge(e: MotionEvent): Boolean {
            val wr = android.graphics.Rect()
            return hasAudio() && inside(e) && getGlobalVisibleRect(wr) &&
                wr.contains(e.rawX.toInt(), e.rawY.toInt()) &&
                ViewerEdgeHit.contains(this, e.rawX - wr.left, 1)
        }

        override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
            // Cancelling keeps any gesture state from carrying into later events of an excluded
            // stream.
            if (excludedStream) { active = false; gesture.cancel(); return false }
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw coordinates keep offsets in the same screen space as bounds(); the
                    // starting brightness and volume are captured once, so later drags are
                    // measured from them rather than accumulated.
                    active = inside(e); startX = e.rawX; startY = e.rawY
                    gesture.reset()
                    volumeEdge = atVolumeEdge(e)
                    initialVolume = ViewerPlaybackSettings.volume(context)
                    brightnessEdge = atBrightnessEdge(e)
                    initialBrightness = activity()?.let(ViewerPlaybackSettings::currentBrightness) ?: 0.5f
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!active) return false
                    gesture.update(e.rawX - startX, e.rawY - startY)
                    // Returning true steals the stream from children, so the following events go
                    // to onTouchEvent.
                    return (canNavigate() && gesture.axis == ViewerEdgeGesture.Axis.HORIZONTAL) ||
                        ((volumeEdge || brightnessEdge) && gesture.axis == ViewerEdgeGesture.Axis.VERTICAL)
                }
                MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL -> { gesture.cancel(); active = false }
            }
            return false
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            // A stream that did not start inside bounds gets the default LinearLayout handling.
            if (!active) return super.onTouchEvent(e)
            when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    gesture.update(e.rawX - startX, e.rawY - startY)
                    // The total drag since ACTION_DOWN is scaled by the view height; if both edge
                    // flags are set, both values change.
                    if (brightnessEdge && gesture.axis == ViewerEdgeGesture.Axis.VERTICAL)
                        ViewerPlaybackSettings.setBrightness(
                            context,
                            ViewerEdgeAdjustment.drag(initialBrightness, e.rawY - startY, height.toFloat()),
                        )
                    if (volumeEdge && gesture.axis == ViewerEdgeGesture.Axis.VERTICAL)
                        ViewerPlaybackSettings.setVolume(
                            context,
                            ViewerEdgeAdjustment.drag(initialVolume, e.rawY - startY, height.toFloat()),
                        )
                }
                MotionEvent.ACTION_UP -> {
                    if (canNavigate() && gesture.axis == ViewerEdgeGesture.Axis.HORIZONTAL)
                        // A swipe ending left of its start moves by +1 and one ending right moves
                        // by -1; for example, a start of 300 and an end of 120 gives navigate(1).
                        navigate(if (e.rawX < startX) 1 else -1)
                    active = false
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> { gesture.cancel(); active = false }
            }
            // Returning true keeps delivering the rest of an active stream here.
            return true
        }

        override fun dispatchGenericMotionEvent(e: MotionEvent): Boolean {
            // Wheel events over the excluded area get ordinary dispatch.
            if (excludedBounds().contains(e.rawX.toInt(), e.rawY.toInt()))
                return super.dispatchGenericMotionEvent(e)
            // At either edge, the mouse wheel adjusts brightness or volume instead of changing the song.
            if (e.action == MotionEvent.ACTION_SCROLL && e.isFromSource(InputDevice.SOURCE_CLASS_POINTER) &&
                (inside(e) || atVolumeEdge(e))
            ) {
                val v = e.getAxisValue(MotionEvent.AXIS_VSCROLL); val h = e.getAxisValue(MotionEvent.AXIS_HSCROLL)
                when {
                    // The edges react only when the vertical scroll outweighs the horizontal, and
                    // each tick starts from the current brightness or volume rather than a stored
                    // start value.
                    atBrightnessEdge(e) && abs(v) > abs(h) ->
                        ViewerPlaybackSettings.setBrightness(context, ViewerEdgeAdjustment.wheel(activity()?.let(ViewerPlaybackSettings::currentBrightness) ?: 0.5f, v))
                    atVolumeEdge(e) && abs(v) > abs(h) ->
                        ViewerPlaybackSettings.setVolume(context, ViewerEdgeAdjustment.wheel(ViewerPlaybackSettings.volume(context), v))
                    // If the content accepts the wheel, normal dispatch proceeds and no song
                    // change occurs.
                    dispatchWheelToContent(v, h) -> return super.dispatchGenericMotionEvent(e)
                    // The wheel helper receives a timestamp, and a direction of 0 means no
                    // navigation.
                    canNavigate() -> wheel.direction(v, h, SystemClock.elapsedRealtime()).takeIf { it != 0 }?.let(navigate)
                }
                // A qualifying scroll is consumed even when no branch acted, for example when
                // navigation is disallowed.
                return true
            }
            return super.dispatchGenericMotionEvent(e)
        }
    }
}
