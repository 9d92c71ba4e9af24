/*
 * Replaces an ImageView with a ComposeView that draws the shared MediaPlayIndicator over a scrim
 * color, taking the image's slot among its siblings, its id, its visibility and its layout params.
 * The swap runs in the constructor, so the source must already be inside a ViewGroup parent.
 * Afterwards callers use `view` and `visible`, because the ImageView is detached. The image's left
 * padding becomes the indicator's inset.
 */
package app.iso.gk.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import app.iso.gk.R
import app.obvoto.shared.controls.MediaPlayIndicator
import kotlin.math.max

internal class SharedPlayIndicator(source: ImageView) {
    val view = ComposeView(source.context)

    /**
     * Stored in pixels and converted to dp inside the composition using the current density.
     */
    private val inset = source.paddingLeft

    var visible: Boolean
        get() = view.visibility == View.VISIBLE
        set(value) {
            view.visibility = if (value) View.VISIBLE else View.GONE
        }

    init {
        // Swap the source image for the compose host at the same position in its parent.
        val parent = source.parent as ViewGroup
        val index = parent.indexOfChild(source)

        val layoutParams = source.layoutParams
        // WRAP_CONTENT becomes the fixed pixel size the image would have had: padding plus
        // drawable size, but never below the minimum. For example, paddings of 8 and a 24px
        // drawable with minimum 0 give 40.
        if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            layoutParams.width = max(
                source.minimumWidth,
                source.paddingLeft + (source.drawable?.intrinsicWidth ?: 0) + source.paddingRight
            )
        }
        if (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            layoutParams.height = max(
                source.minimumHeight,
                source.paddingTop + (source.drawable?.intrinsicHeight ?: 0) + source.paddingBottom
            )
        }
        parent.removeView(source)

        // Reusing the id keeps lookups and sibling layout rules that name it pointing at the host.
        view.id = source.id
        view.visibility = source.visibility
        view.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
        )
        view.setContent {
            val density = LocalDensity.current
            MediaPlayIndicator(
                colorResource(R.color.media_circle_scrim),
                Modifier.fillMaxSize(),
                with(density) { inset.toDp() },
                sharedPlayIndicatorContent()
            )
        }
        // The index was read before removal, so the host lands in the image's old slot with the
        // adjusted params.
        parent.addView(view, index, layoutParams)
    }
}

/** The white play icon the indicator draws inside its scrim. */
private fun sharedPlayIndicatorContent() = ComposableSingletonsSharedPlayIndicator.playIcon
