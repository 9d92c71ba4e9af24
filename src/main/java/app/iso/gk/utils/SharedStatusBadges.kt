/*
 * Replaces four badge views in an existing layout with one ComposeView that places them through
 * StatusBadgeLayout, keeping each view's original size and margins. The property initializers
 * record sizes and margins, then the constructor detaches the views and hosts them again inside
 * the composition, mostly through AndroidView. show() changes visibility and bumps a state counter
 * so the content reads the new visibility. Changing storageOffset, which is also state, moves the
 * storage badge down and recomposes.
 */
package app.iso.gk.utils

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.isVisible
import app.iso.gk.R
import app.obvoto.shared.controls.RoundStatusBadge
import app.obvoto.shared.controls.SelectionBadge
import app.obvoto.shared.controls.StatusBadgeLayout
import com.google.android.material.color.MaterialColors

class SharedStatusBadges(
    private val circle: View,
    private val favorite: View,
    private val pin: View,
    private val sd: View,
    private val albumStorage: (@Composable () -> Unit)? = null,
) {
    /**
     * Carries no meaning of its own; the content reads it only so that writes from show()
     * invalidate the composition.
     */
    private var revision by mutableIntStateOf(0)
    var storageOffset by mutableIntStateOf(0)
    private val views = listOf(circle, favorite, pin, sd)
    /**
     * Runs before init replaces the layout params, so it holds the original pixel sizes; indices
     * follow views: 0 circle, 1 favorite, 2 pin, 3 sd.
     */
    private val sizes = views.map { it.layoutParams.width to it.layoutParams.height }
    /**
     * These keep the original param objects, and init assigns new params rather than mutating
     * them, so the margins stay readable; each view must have MarginLayoutParams or the cast
     * throws.
     */
    private val margins = views.map { it.layoutParams as ViewGroup.MarginLayoutParams }

    init {
        // All four views are assumed to share circle's parent.
        val parent = (circle.parent as ViewGroup)
        // Each view must leave its parent before AndroidView can adopt it; -1 is MATCH_PARENT, so
        // it fills the slot Compose gives it.
        views.forEach { parent.removeView(it); it.layoutParams = ViewGroup.LayoutParams(-1, -1) }
        ComposeView(parent.context).also { view ->
            view.id = View.generateViewId()
            // Fourteen dp in pixels, so density 3 gives 42px.
            view.elevation = 14 * view.resources.displayMetrics.density
            view.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            view.setContent {
                // read so that show() recomposes the layout after changing view visibility
                revision
                val density = LocalDensity.current
                fun size(index: Int) = with(density) { DpSize(sizes[index].first.toDp(), sizes[index].second.toDp()) }
                // Negative margins clamp to zero, so a margin of -4 becomes 0dp.
                fun px(value: Int) = with(density) { value.coerceAtLeast(0).toDp() }
                // Favorite wins when visible; show() never leaves both favorite and pin visible.
                val status = if (favorite.visibility == View.VISIBLE) favorite else pin
                StatusBadgeLayout(circle.isVisible, status.isVisible, Modifier,
                    size(0),
                    if (status === favorite) size(1) else size(2),
                    if (sd.isVisible) size(3) else DpSize.Zero,
                    px(margins[0].marginStart), px(margins[1].marginStart), px(margins[3].marginEnd),
                    px(margins[0].topMargin), px(margins[1].topMargin), px(margins[3].topMargin + storageOffset),
                    { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        SelectionBadge(circle.isSelected,
                            Color(MaterialColors.getColor(circle, R.attr.colorPrimary)),
                            Modifier.fillMaxSize())
                        // The drawable is cleared so only SelectionBadge paints the circle, while
                        // the view itself stays in the tree.
                        NativeBadge(circle, selectionOnly = true)
                    } },
                    { key(status.id) { StatusIcon(status) } },
                    { if (sd.isVisible)
                        if (albumStorage != null) albumStorage() else NativeBadge(sd)
                    },
                )
            }
            parent.addView(view, ViewGroup.LayoutParams(-1, -2))
        }
    }

    @Composable
    private fun StatusIcon(view: View) {
        val image = view as ImageView
        // white when the view has no tint
        val tint = image.imageTintList?.let { it.getColorForState(image.drawableState, it.defaultColor) } ?: -1
        // Pin is matched by identity; favorite by its resource id, with ic_favorites as the
        // remaining case.
        val icon = when {
            view === pin -> R.drawable.ic_pin
            image.id == R.id.favoriteBadge -> R.drawable.ic_action_favorite
            else -> R.drawable.ic_favorites
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            RoundStatusBadge(colorResource(R.color.media_circle_scrim), Modifier.fillMaxSize(),
                with(LocalDensity.current) { image.paddingLeft.toDp() }) {
                Icon(painterResource(icon), null, Modifier.fillMaxSize(), Color(tint))
            }
            // the native view stays for its bounds, its drawing is done by Compose above
            AndroidView(
                factory = {
                    (image.parent as? ViewGroup)?.removeView(view)
                    image
                },
                modifier = Modifier.fillMaxSize(),
                update = {
                    image.setImageDrawable(null)
                    image.background = null
                },
            )
        }
    }

    @Composable
    private fun NativeBadge(view: View, selectionOnly: Boolean = false) {
        AndroidView(
            factory = {
                (view.parent as? ViewGroup)?.removeView(view)
                view
            },
            modifier = Modifier.fillMaxSize(),
            update = {
                if (selectionOnly) (it as? ImageView)?.setImageDrawable(null)
            },
        )
    }

    fun show(isFavorite: Boolean, isPinned: Boolean) {
        favorite.isVisible = isFavorite
        // Hiding pin while favorite is shown leaves at most one status badge visible.
        pin.isVisible = isPinned && !isFavorite
        // The increment reads revision, so reading it without observation keeps a surrounding
        // observer from tracking it; the write still recomposes the content.
        Snapshot.withoutReadObservation { revision++ }
    }
}
