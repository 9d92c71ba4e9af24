package app.iso.gk.ui.viewer

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.iso.gk.ui.custom.SquareMediaLayout

/** One shared tile height for ad surfaces placed in a media grid. */
object GridAdTileSize {

    /** Tile height in dp. */
    const val HEIGHT_DP = 360

    /** [HEIGHT_DP] in pixels. */
    fun pixels(context: Context): Int =
        (HEIGHT_DP * context.resources.displayMetrics.density).toInt()

    /**
     * Gives [view] the fixed tile height (or wrap content when [tall] is false) and 1dp margins.
     */
    fun apply(view: View, tall: Boolean = true) {
        (view as? SquareMediaLayout)?.fixedHeight = if (tall) pixels(view.context) else 0
        // Modifies the view's existing layout params in place.
        val parameters = view.layoutParams.apply {
            height = if (tall) pixels(view.context) else ViewGroup.LayoutParams.WRAP_CONTENT
            if (this is ViewGroup.MarginLayoutParams) {
                // Density truncated to whole pixels, e.g. 2 px at density 2.75.
                val spacing = view.context.resources.displayMetrics.density.toInt()
                setMargins(spacing, spacing, spacing, spacing)
                // Start and end margins are set too, since resolved relative margins take
                // precedence over left and right.
                marginStart = spacing
                marginEnd = spacing
            }
        }
        // Reassigning the params requests a new layout with the changed values.
        view.layoutParams = parameters
    }
}
