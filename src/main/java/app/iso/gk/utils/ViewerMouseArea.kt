/*
 * Mouse hit tests for the viewer: whether the pointer is over any shown control, and whether it
 * sits in the central part of a zone view, clear of its side bands and bars.
 */
package app.iso.gk.utils

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import androidx.core.view.isVisible

internal object ViewerMouseArea {
    /**
     * Raw screen coordinates minus the control's screen origin give local coordinates, which are
     * checked against its visible rect. A control with no visible part never matches.
     */
    fun overControls(event: MotionEvent, vararg controls: View) = controls.any { control ->
        control.isShown && Rect().let { visible ->
            control.getLocalVisibleRect(visible) && IntArray(2).let { origin ->
                control.getLocationOnScreen(origin)
                visible.contains(
                    (event.rawX - origin[0]).toInt(), (event.rawY - origin[1]).toInt()
                )
            }
        }
    }

    /** True when [e] lies inside [zones] away from its edge bands and between the top and bottom bars. */
    fun contains(
        e: MotionEvent, zones: View, top: View, bottom: View, video: Boolean
    ): Boolean {
        val zonesOrigin = IntArray(2).also(zones::getLocationInWindow)
        if (e.x < zonesOrigin[0] + 24f * zones.resources.displayMetrics.density ||
            e.x > zonesOrigin[0] + zones.width - 24f * zones.resources.displayMetrics.density
        ) return false
        val topY = IntArray(2).also(top::getLocationInWindow)
        val topEdge = if (top.isVisible) topY[1] + top.height else zonesOrigin[1]
        val dockedY = IntArray(2).also(bottom::getLocationInWindow)
        // In video mode the limit sits 32dp above a visible bottom bar, or 112dp above the zone's
        // bottom when the bar is hidden.
        val maxY = if (bottom.isVisible) dockedY[1] - (if (video) 32 else 0) * zones.resources.displayMetrics.density
        else zonesOrigin[1] + zones.height - (if (video) 112 else 0) * zones.resources.displayMetrics.density
        return e.y > topEdge && e.y < maxY
    }
}
