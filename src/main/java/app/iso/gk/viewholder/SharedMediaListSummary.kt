package app.iso.gk.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.databinding.CardMediaListBinding
import app.obvoto.shared.controls.BrowseListLayout
import app.obvoto.shared.controls.FileEntryLabels

/**
 * Replaces the card's view row with a [BrowseListLayout]: the existing thumbnail container is
 * adopted as an [AndroidView] and the labels take their styles from the existing [TextView]s.
 */
internal class SharedMediaListSummary(binding: CardMediaListBinding) {
    // The thumbnail's parent container is the view that gets adopted.
    private val thumbnail = binding.thumbnail.parent as ViewGroup
    /**
     * These views are removed with the row below but stay referenced. Their colour, size and
     * typeface are still read on each composition.
     */
    private val heading = binding.txtName
    private val location = binding.txtLocation
    private val details = binding.txtDetails

    var title by mutableStateOf("")
    var path by mutableStateOf("")
    var detail by mutableStateOf("")

    /**
     * The thumbnail must be detached from the row before it can be adopted. A View that still has
     * a parent can't be added to another parent, so the `AndroidView` would fail.
     */
    init {
        // Remove the card's own row and detach the thumbnail container from it so it can be
        // hosted by the Compose layout.
        val headings = heading.parent as LinearLayout
        (headings.parent as ViewGroup).let { row ->
            row.removeView(thumbnail)
            binding.root.removeView(row)
        }

        val composeView = ComposeView(binding.root.context).apply {
            // The id gives this ComposeView a distinct key for saving its state.
            id = View.generateViewId()
            // Inside a RecyclerView pool, the composition is disposed when the pool releases the
            // view, not on every detach.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            setContent {
                val density = LocalDensity.current

                // Copies the view's text colour, size and typeface into a Compose style.
                fun style(view: TextView): TextStyle = TextStyle(
                    color = Color(view.currentTextColor),
                    fontSize = with(density) { view.textSize.toSp() },
                    fontFamily = FontFamily(view.typeface)
                )

                val body = Modifier.fillMaxSize()
                // Clicks and long clicks are forwarded to the card root, so listeners set on the
                // root still fire.
                BrowseListLayout(
                    body,
                    { binding.root.performClick() },
                    { binding.root.performLongClick() },
                    thumbnail = {
                        AndroidView({ thumbnail }, Modifier.size(80.dp))
                    },
                    summary = {
                        FileEntryLabels(
                            title,
                            detail,
                            style(heading),
                            style(details),
                            this,
                            path,
                            style(location)
                        )
                    }
                )
            }
        }
        // Inserted as the first child of the card's root.
        binding.root.addView(composeView, 0, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))
    }
}
