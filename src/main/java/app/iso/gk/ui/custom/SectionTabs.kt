package app.iso.gk.ui.custom

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.SectionTabs
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import android.widget.FrameLayout

/** Maps section labels to the shared Compose section selector and page view together. */
object SectionTabs {
    fun create(
        c: Context,
        labels: List<String>,
        selected: String,
        onSelect: (String) -> Unit,
    ): SwipeTabsLayout {
        // Never shown. It only supplies the themed primary color and the button typeface.
        val templateButton = MaterialButton(c)
        val color = Color(MaterialColors.getColor(templateButton, R.attr.colorPrimary))
        val tabRow = ComposeView(c).apply {
            tag = "shared.section.tabs"
            // The composition is released when the view leaves the window.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            setContent {
                SectionTabs(
                    labels = labels,
                    selected = selected,
                    onSelect = onSelect,
                    textStyle = TextStyle(fontFamily = FontFamily(templateButton.typeface)),
                    accent = color,
                )
            }
        }
        return SwipeTabsLayout(c).also {
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
            it.addView(tabRow, FrameLayout.LayoutParams(-1, -2))
            // Pages get the same labels, selection and callback as the tab row.
            it.pages(labels, selected, onSelect)
        }
    }
}
