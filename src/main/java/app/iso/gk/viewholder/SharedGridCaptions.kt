package app.iso.gk.viewholder

import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

/**
 * Builds a Compose [TextStyle] from a [TextView]'s text colour, `textSize` and `Typeface`, so
 * hosted Compose text matches the view's look.
 */
@Composable
internal fun captionStyle(view: TextView): TextStyle {
    // Read from the composition so that the pixel `textSize` turns into sp. For example, 42 px at
    // density 2.625 and font scale 1.0 gives 16 sp.
    val density = LocalDensity.current
    return TextStyle(
        color = Color(view.currentTextColor),
        fontSize = with(density) { view.textSize.toSp() },
        fontFamily = FontFamily(view.typeface)
    )
}
