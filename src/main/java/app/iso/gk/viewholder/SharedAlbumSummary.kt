/*
 * Keeps the album card's title and counts as Compose state, so setting them from outside
 * recomposes Content with the new values. Content wraps AlbumSummaryContent in an AlbumInfoPanel
 * with the inset surface colour. Styles and icon tint are read from the binding's views on each
 * composition, so view changes show only after a recompose.
 */
package app.iso.gk.viewholder

import android.widget.TextView
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.iso.gk.databinding.CardAlbumBinding
import app.obvoto.shared.controls.AlbumInfoPanel
import app.obvoto.shared.controls.AlbumSummaryContent

/**
 * Compose content for the album card's info panel; the text styles are taken from the card's
 * existing [TextView]s.
 */
internal class SharedAlbumSummary(b: CardAlbumBinding) {
    var title by mutableStateOf("")
    /**
     * Passed through as given text; it is not computed from photos and videos.
     */
    var total by mutableStateOf("0")
    var photos by mutableIntStateOf(0)
    var videos by mutableIntStateOf(0)

    private val heading = b.txtName
    /**
     * Supplies both the count text style and the icon tint.
     */
    private val count = b.txtNrItems

    @Composable
    fun Content() {
        // Turns the view's pixel textSize into sp: at density 2 and font scale 1, 32 px becomes 16
        // sp.
        val density = LocalDensity.current

        // Copies the view's text colour, size and typeface into a Compose style.
        fun style(view: TextView): TextStyle = TextStyle(
            color = Color(view.currentTextColor),
            fontSize = with(density) { view.textSize.toSp() },
            fontFamily = FontFamily(view.typeface)
        )

        AlbumInfoPanel(colorResource(R.color.media_inset_surface)) {
            // The icon slot picks the photo drawable when its flag is true, otherwise the video
            // one.
            AlbumSummaryContent(
                title = title, total = total, photos = photos, videos = videos,
                titleStyle = style(heading),
                countStyle = style(count),
                icon = { photo, modifier ->
                    Icon(
                        painterResource(if (photo) R.drawable.ic_photo else R.drawable.ic_video),
                        contentDescription = null,
                        modifier = modifier,
                        tint = Color(count.currentTextColor)
                    )
                }
            )
        }
    }
}
