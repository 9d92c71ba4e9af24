/*
 * Moves the existing thumbnail, caption and optional indicator views out of their parents and
 * hosts them as slots of the shared MediaTileContent composable. The constructor does all the
 * work. It detaches the views, inserts a host frame behind root's other children, and adds a
 * ComposeView inside that frame. Caption margins, caption width mode and indicator size come from
 * each view's original layout params and become Compose modifiers.
 */
package app.iso.gk.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import app.obvoto.shared.controls.MediaTileContent

/**
 * Hosts the native tile views inside the shared MediaTileContent composable.
 */
internal class SharedMediaTileContent(
    root: FrameLayout,
    private val thumbnail: View,
    private val caption: View,
    private val indicator: View? = null
) {
    /**
     * Read only once, at construction, so later changes to the caption's layout params do not
     * reach the composed padding or width.
     */
    private val captionParams = caption.layoutParams as ViewGroup.MarginLayoutParams
    /**
     * Pixel width and height of the indicator, or null when there is none; converted to dp during
     * composition, e.g. 48 px at density 2 gives 24 dp.
     */
    private val indicatorSize = indicator?.let { it.layoutParams.width to it.layoutParams.height }

    init {
        // Each view must have a ViewGroup parent here or the cast throws; AndroidView then adopts
        // these same instances.
        listOfNotNull(thumbnail, caption, indicator).forEach { view ->
            (view.parent as ViewGroup).removeView(view)
        }
        val host = SharedMediaTileHost(root.context)
        // Index 0 puts the host beneath root's existing children in drawing order.
        root.addView(host, 0, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
        val composeView = ComposeView(root.context).apply {
            tag = "shared.media.tile.content"
            // Disposes the composition once the view leaves its window or is released from a pool.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val density = LocalDensity.current
                MediaTileContent(
                    modifier = Modifier.fillMaxSize(),
                    media = { Native(thumbnail, Modifier.fillMaxSize()) },
                    indicator = {
                        indicator?.let { view ->
                            val (width, height) = checkNotNull(indicatorSize)
                            Native(
                                view,
                                with(density) { Modifier.size(width.toDp(), height.toDp()) }
                            )
                        }
                    },
                    caption = {
                        val margins = with(density) {
                            // Start and end margins are clamped at zero, so -4 px becomes 0 dp;
                            // the bottom margin is passed unclamped.
                            Modifier.padding(
                                start = captionParams.marginStart.coerceAtLeast(0).toDp(),
                                end = captionParams.marginEnd.coerceAtLeast(0).toDp(),
                                bottom = captionParams.bottomMargin.toDp()
                            )
                        }
                        val fill = if (captionParams.width == FrameLayout.LayoutParams.MATCH_PARENT) {
                            Modifier.fillMaxWidth()
                        } else {
                            Modifier
                        }
                        Native(view = caption, modifier = margins then fill)
                    }
                )
            }
        }
        host.addView(composeView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
    }

    @Composable
    private fun Native(view: View, modifier: Modifier) {
        // The factory returns the existing view instead of creating a new one.
        AndroidView(factory = { view }, modifier = modifier)
    }
}
