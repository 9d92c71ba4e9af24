/*
 * Renders the shared ViewerControlMenu with text styles and colours read from Android views, so
 * the Compose menu matches the surrounding View-based column. Content creates two TextViews in the
 * menu's context and reads their default colour, size and typeface. The private style extension
 * turns each into a TextStyle, and the chevron and divider colours are derived from the same
 * sources.
 */
package app.iso.gk.ui.offcanvas

import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import app.obvoto.shared.screens.ViewerControlAction
import app.obvoto.shared.screens.ViewerControlMenu
import app.obvoto.shared.screens.ViewerControlMenuState
import com.google.android.material.color.MaterialColors

internal object SharedViewerControlMenu {
    @Composable
    fun Content(
        menu: GroupedMenuUi,
        state: ViewerControlMenuState,
        onAction: (ViewerControlAction) -> Unit
    ) {
        val context = menu.context
        // Remembering per context creates the TextViews once instead of on every recomposition;
        // the 16f and 12f sizes are in sp.
        val primaryText = remember(context) { TextView(context).apply { textSize = 16f } }
        val secondaryText = remember(context) { TextView(context).apply { textSize = 12f } }
        // The column's secondary text colour also tints the dividers.
        val metadataText = Color(
            MaterialColors.getColor(
                menu.column,
                android.R.attr.textColorSecondary
            )
        )
        val density = LocalDensity.current

        ViewerControlMenu(
            state = state,
            onAction = onAction,
            titleStyle = primaryText.style(density),
            detailStyle = secondaryText.style(density).copy(color = metadataText),
            chevronColor = Color(primaryText.currentTextColor),
            dividerColor = metadataText.copy(alpha = 0.12f)
        )
    }

    /**
     * textSize reads back in pixels, so toSp converts it back under the given density. At density
     * 2 and font scale 1, 16 sp is 32 px and returns as 16 sp.
     */
    private fun TextView.style(density: Density): TextStyle {
        val view = this
        return TextStyle(
            color = Color(view.currentTextColor),
            fontSize = with(density) { view.textSize.toSp() },
            fontFamily = FontFamily(view.typeface)
        )
    }
}
