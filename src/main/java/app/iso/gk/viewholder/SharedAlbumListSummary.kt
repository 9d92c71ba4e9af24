/*
 * Replaces the text panel of an inflated album list card with a Compose rendering of the same
 * card, while keeping the card's original thumbnail view. The constructor removes the thumbnail's
 * container and the panel's enclosing container from the inflated layout. It then puts a
 * ComposeView first inside the root and draws the card with BrowseListLayout and AlbumListSummary.
 * The public properties are Compose state, so a caller only assigns them and the card recomposes.
 * The detached TextViews still supply text colour, size and typeface, so the Compose text matches
 * the XML styling.
 */
package app.iso.gk.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.R
import app.iso.gk.databinding.CardAlbumListBinding
import app.obvoto.shared.controls.AlbumListSummary
import app.obvoto.shared.controls.BrowseListLayout
import com.google.android.material.color.MaterialColors

/**
 * The binding's layout must have txtName's parent as a direct child of root, and that parent must
 * also hold the thumbnail's container; otherwise the casts or removals in init fail.
 */
class SharedAlbumListSummary(b: CardAlbumListBinding, private val actions: SharedAlbumActions) {
    private val panel: LinearLayout = b.txtName.parent as LinearLayout
    /**
     * This container is re-hosted inside Compose through AndroidView at 80dp square.
     */
    private val thumbnail: ViewGroup = b.thumbnail.parent as ViewGroup

    /**
     * When true, the card is tinted with the theme's primary colour at 35% alpha; otherwise the
     * tint is transparent.
     */
    var selected by mutableStateOf(false)

    /**
     * True adds 48dp of bottom padding for the action row and removes the summary's 36dp end
     * padding.
     */
    var trackActions by mutableStateOf(false)

    /**
     * Both views are detached from the layout in init and are only read as style sources.
     */
    private val heading: TextView = b.txtName
    private val secondary: TextView = b.txtDetails
    /**
     * Assigning any of these state properties recomposes the card without touching the views.
     */
    var title by mutableStateOf("")
    var path by mutableStateOf("")
    var detail by mutableStateOf("")
    var photos by mutableIntStateOf(0)
    var videos by mutableIntStateOf(0)
    init {
        // this kinda requires a lot of specific layout structure.
        // not very fun, but it's simple enough
        (panel.parent as ViewGroup).apply {
            // A View can have only one parent, so the thumbnail must leave its old container
            // before AndroidView attaches it.
            removeView(thumbnail)
            b.root.removeView(this)
        }

        val root = b.root
        // Index 0 places the ComposeView before any remaining children of root, so they draw above
        // it.
        b.root.addView(ComposeView(b.root.context).apply {
            id = View.generateViewId()
            // Disposing on detach or on release from the recycler pool lets a recycled card
            // rebuild its composition.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val density = LocalDensity.current
                // The colour is read from the root's theme on each composition.
                val primaryColour = MaterialColors.getColor(root, R.attr.colorPrimary)
                BrowseListLayout(
                    modifier = Modifier.fillMaxSize(),
                    onClick = root::performClick,
                    onLongClick = root::performLongClick,
                    contentPadding = PaddingValues(bottom = if (trackActions) 48.dp else 0.dp),
                    thumbnail = {
                        AndroidView({ thumbnail }, Modifier.size(80.dp))
                    },
                    summary = {
                        AlbumListSummary(
                            title = title,
                            path = path,
                            detail = detail,
                            photos = photos,
                            videos = videos,
                            titleStyle = textStyle(density, heading),
                            detailStyle = textStyle(density, secondary),
                            modifier = this.padding(end = if (trackActions) 0.dp else 36.dp)
                        ) { isPhoto, innerModifier ->
                            Icon(
                                painterResource(if (isPhoto) R.drawable.ic_photo else R.drawable.ic_video),
                                null, innerModifier, tint = Color(secondary.currentTextColor)
                            )
                        }
                    },
                    selectionColor = if (selected) Color(primaryColour).copy(alpha = 0.35f) else Color.Transparent,
                    fillHeight = true,
                    overlayActionsAtBottom = actions.bottom,
                    overlayActions = { actions.Content() }
                )
            }
        }, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * textSize is in pixels and toSp divides by density and font scale, so 42px at density 2.625
     * and font scale 1 gives 16sp.
     */
    private fun textStyle(density: Density, view: TextView) = TextStyle(
        color = Color(view.currentTextColor),
        fontSize = with(density) { view.textSize.toSp() },
        fontFamily = FontFamily(view.typeface)
    )
}
