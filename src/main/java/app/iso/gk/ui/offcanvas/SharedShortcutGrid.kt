/*
 * Appends a Compose ShortcutGrid to the menu's column, styled to match the menu's own shortcut
 * buttons. A sample button from the menu supplies the text size, typeface, background tint and
 * text color. Each grid tap is mapped by index back to the matching callback in the shortcuts
 * list.
 */
package app.iso.gk.ui.offcanvas

import android.view.View
import android.widget.LinearLayout
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.ShortcutGrid

/** Adds a Compose shortcut grid styled after the menu's shortcut buttons. */
object SharedShortcutGrid {
    /**
     * The labels are taken from shortcuts in list order, so the index the grid reports matches the
     * same list entry. Duplicate labels are allowed, because entries are matched by position, not
     * by label.
     */
    fun add(menu: GroupedMenuUi, shortcuts: List<Pair<String, () -> Unit>>) {
        // Sample button whose text size, typeface and colors style the grid.
        val sample = menu.shortcutButton("") {}.apply { textSize = 14f }
        menu.column.addView(
            ComposeView(menu.context).apply {
                id = View.generateViewId()
                // The tag gives this view a fixed identifier, so code holding the column can find
                // it by tag.
                tag = "shared.section.shortcuts"
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
                )
                setContent {
                    val density = LocalDensity.current
                    // checkNotNull throws IllegalStateException if the sample button has no
                    // background tint. Only the tint's default color is used, not its pressed or
                    // disabled colors.
                    ShortcutGrid(
                        labels = shortcuts.map { it.first },
                        style = TextStyle(
                            fontSize = with(density) { sample.textSize.toSp() },
                            fontFamily = FontFamily(sample.typeface),
                        ),
                        background = Color(checkNotNull(sample.backgroundTintList).defaultColor),
                        foreground = Color(sample.currentTextColor),
                        onClick = { shortcuts[it].second() },
                        minimumHeight = 60.dp,
                        verticalInset = 6.dp,
                    )
                }
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
    }
}
