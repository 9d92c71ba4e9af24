/*
 * Tests whether x falls in a view's edge band for a direction, with ViewerEdgeAdjustment sizing
 * the band from the view's width and density.
 */
package app.iso.gk.utils

import android.view.View
import app.obvoto.shared.gestures.ViewerEdgeAdjustment

/** Shared viewer edge-band geometry. */
internal object ViewerEdgeHit {
    const val WIDTH_DP = 24f
    fun contains(zone: View, x: Float, direction: Int): Boolean {
        val width = zone.width.toFloat()
        val band = ViewerEdgeAdjustment.bandWidth(
            width, zone.resources.displayMetrics.density
        )
        return ViewerEdgeAdjustment.contains(x, width, band, direction)
    }
}
