/*
 * Appends a connected choice-tabs row, drawn by Compose, to a grouped menu's column. add creates
 * and tags the ComposeView and adds it at full width, and Content renders the tabs. Content styles
 * the tabs from an outlined MaterialButton with CompactChoiceStyle applied and resolves theme
 * colors against the menu column.
 */
package app.iso.gk.ui.offcanvas

import android.widget.LinearLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import app.iso.gk.R
import app.iso.gk.utils.CompactChoiceStyle
import app.obvoto.shared.controls.ConnectedChoiceTabs
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

object SharedConnectedChoiceTabs {
    fun add(
        menu: GroupedMenuUi,
        labels: List<String>,
        selected: Int,
        onSelect: (Int) -> Unit
    ) {
        val context = menu.context
        val column = menu.column
        val view = ComposeView(context).apply {
            tag = "shared.connected.choice.tabs"
            // Disposes the composition once the view is removed from the column or the window goes
            // away.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            // The tabs receive selected as passed to add; nothing in this object updates it after
            // a tap.
            setContent { Content(menu, labels, selected, onSelect) }
        }
        // Full width of the column, height wrapping the tabs.
        column.addView(
            view,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
    }

    @Composable
    fun Content(
        menu: GroupedMenuUi, labels: List<String>, selected: Int,
        onSelect: (Int) -> Unit
    ) {
        val context = menu.context
        // Styled button used only to read the compact choice text and color styling.
        val style = remember(context) {
            MaterialButton(context, null, R.attr.materialButtonOutlinedStyle).also(CompactChoiceStyle::button)
        }
        // Enabled plus checked state, used to read the colors a selected tab should take.
        val states = intArrayOf(android.R.attr.state_enabled, android.R.attr.state_checked)
        val density = LocalDensity.current
        val textStyle = TextStyle(
            fontSize = with(density) { style.textSize.toSp() },
            fontFamily = FontFamily(style.typeface),
            letterSpacing = 0.1.sp,
            lineHeight = 20.sp
        )
        ConnectedChoiceTabs(
            labels = labels,
            selectedIndex = selected,
            onSelect = onSelect,
            style = textStyle,
            selectedColor = contentColor(menu, R.attr.colorPrimary),
            onSelected = Color(
                style.backgroundTintList?.getColorForState(states, Color.Transparent.toArgb())
                    ?: Color.Transparent.toArgb()
            ),
            active = Color(style.textColors.getColorForState(states, style.currentTextColor)),
            outline = contentColor(menu, R.attr.colorOutline)
        )
    }

    /**
     * Resolves a theme color attribute against the column view's themed context.
     */
    private fun contentColor(menu: GroupedMenuUi, attr: Int): Color =
        Color(MaterialColors.getColor(menu.column, attr))
}
