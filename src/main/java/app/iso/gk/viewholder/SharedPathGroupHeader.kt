/*
 * Swaps the first child of the path-header card's root layout for a ComposeView that draws the
 * shared PathGroupHeader, styled from the original TextViews' color, text size and typeface. The
 * four Compose state properties are read inside that composition, so assigning title, path, count
 * or collapsed redraws the header in place. Taps on the header and on the arrow icon both call
 * onToggle, and the arrow's direction and label follow collapsed.
 */
package app.iso.gk.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.iso.gk.databinding.CardPathHeaderBinding
import app.obvoto.shared.controls.PathGroupHeader

class SharedPathGroupHeader(b: CardPathHeaderBinding) {

    /**
     * Snapshot state read by the setContent block below, so each assignment triggers a
     * recomposition.
     */
    var title by mutableStateOf("")
    var path by mutableStateOf<String?>(null)
    var count by mutableIntStateOf(0)
    /**
     * True shows the down arrow with an "Expand" label, false shows the up arrow with a "Collapse"
     * label.
     */
    var collapsed by mutableStateOf(false)
    /**
     * Plain property, not state: the click lambdas call it at tap time, so a reassigned handler
     * takes effect without any recomposition.
     */
    var onToggle: () -> Unit = {}

    init {
        val staticName = b.txtPathName
        val staticPath = b.txtFullPath
        val staticCount = b.txtPathCount

        // The static header row is replaced by a Compose header that copies the text styles of the hidden views
        val container = b.root
        // Assumes the static card is the root's child at index 0; the TextViews were captured
        // above, so their styles stay readable after the card is removed.
        val staticCard = container.getChildAt(0)
        container.removeView(staticCard)

        val clip = ComposeView(b.root.context).apply {
            id = View.generateViewId()
            // Disposes the composition when the view is detached from its window or its
            // RecyclerView holder is released from the pool.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            setContent {
                val density = LocalDensity.current
                // Read here rather than inside the leading icon's lambda: the Compose compiler
                // otherwise hoists that lambda as capture-free and loses the init-block local.
                val nameTint = Color(staticName.currentTextColor)
                // textSize is in pixels, so toSp divides by density and font scale; 42 px at
                // density 2.625 and font scale 1 gives 16 sp.
                fun tsOf(v: TextView) = with(density) {
                    TextStyle(
                        color = Color(v.currentTextColor),
                        fontSize = v.textSize.toSp(),
                        fontFamily = FontFamily(v.typeface)
                    )
                }
                // count is shown as its decimal text, so 0 shows "0"; with collapsed true and
                // title "Camera", the arrow's content description reads "Expand Camera".
                PathGroupHeader(
                    name = title,
                    path = path,
                    count = count.toString(),
                    titleStyle = tsOf(staticName),
                    pathStyle = tsOf(staticPath),
                    countStyle = tsOf(staticCount),
                    onClick = { onToggle() },
                    leading = {
                        Icon(
                            painter = painterResource(R.drawable.ic_albums),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = nameTint
                        )
                        Spacer(Modifier.width(10.dp))
                    },
                    toggle = {
                        Spacer(Modifier.width(6.dp))
                        Icon(
                            painter = painterResource(
                                if (collapsed) R.drawable.ic_arrow_down
                                else R.drawable.ic_arrow_up
                            ),
                            contentDescription = (if (collapsed) "Expand" else "Collapse") + " $title",
                            modifier = Modifier
                                .size(28.dp)
                                .clickable { onToggle() }
                                .padding(3.dp),
                            tint = Color(staticName.currentTextColor)
                        )
                    }
                )
            }
        }
        // Index 0 puts the header back where the static card was, at full width and at its own
        // content height.
        container.addView(
            clip, 0,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
    }
}
