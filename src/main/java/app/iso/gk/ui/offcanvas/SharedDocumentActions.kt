/*
 * Embeds the shared document actions, a Compose block, at the end of a view-based menu column. The
 * add method turns two detached TextViews into title and caption text styles and reads primary,
 * secondary and error colors from the column's theme. It passes these, the recycled flag and the
 * action callback to DocumentActionsContent. The composition is disposed when the view is detached
 * or released from a pool.
 */
package app.iso.gk.ui.offcanvas

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

import app.iso.gk.R
import app.obvoto.shared.screens.DocumentAction
import app.obvoto.shared.screens.DocumentActionsContent

import com.google.android.material.color.MaterialColors

internal object SharedDocumentActions {
    /** Appends the shared document actions to the menu's column, styled after plain text views. */
    fun add(menu: GroupedMenuUi, recycled: Boolean, onAction: (DocumentAction) -> Unit) {
        // textSize = 16f is set in sp, while the getter later returns pixels.
        val title = TextView(menu.context).apply { textSize = 16f }
        val caption = TextView(menu.context).apply { textSize = 12f }
        menu.column.addView(ComposeView(menu.context).apply {
            // The fixed tag lets this block be found in the column with findViewWithTag.
            tag = "shared.document.actions"
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val density = LocalDensity.current
                // Turns pixels back into sp through the current density. For example, 16f at a
                // density of 2 and a font scale of 1 is 32 px, which converts back to 16.sp.
                fun TextView.style() = TextStyle(Color(currentTextColor), with(density) { textSize.toSp() },
                    fontFamily = FontFamily(typeface))
                // The first two flags are always opposite, since both come from recycled; the rows
                // take the kit's defaults (deletable, enabled).
                DocumentActionsContent(!recycled, recycled, true, true, true, onAction,
                    title.style(), caption.style(), caption.style().copy(color = Color(
                        MaterialColors.getColor(menu.column, R.attr.colorPrimary))), Color(MaterialColors.getColor(
                        menu.column, android.R.attr.textColorSecondary)), Color(
                        MaterialColors.getColor(menu.column, android.R.attr.textColorSecondary)).copy(alpha = .12f),
                    Color(MaterialColors.getColor(menu.column, R.attr.colorError)))
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
