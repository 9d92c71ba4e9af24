/*
 * Renders the shared ViewerOrganizeContent screen inside a View-based menu, using that menu's
 * Android theme. Unattached TextViews take on the theme's default text color and typeface, and the
 * code converts them into Compose TextStyles. Colors are resolved from theme attributes against
 * the menu's column view. The delete confirmation is an existing Android view, hosted through
 * AndroidView in the confirmation slot.
 */
package app.iso.gk.ui.offcanvas

import android.widget.TextView
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.R
import app.obvoto.shared.screens.ViewerOrganizeAction
import app.obvoto.shared.screens.ViewerOrganizeContent
import com.google.android.material.color.MaterialColors

object SharedViewerOrganize {
    @Composable
    fun Content(
        menu: GroupedMenuUi,
        recycled: Boolean,
        enabled: Boolean,
        onAction: (ViewerOrganizeAction) -> Unit,
    ) {
        // These TextViews are never attached to a layout; they only supply the themed text color
        // and typeface. They are remembered per context, so recomposition does not recreate them.
        val actionView = remember(menu.context) { TextView(menu.context).apply { textSize = 16f } }
        val subtitleView = remember(menu.context) { TextView(menu.context).apply { textSize = 12f } }
        // Keyed on menu, so one confirmation view is created per menu, and the AndroidView factory
        // hands back that same instance.
        val deleteRow = remember(menu) { DeleteConfirmationControl.create(menu) }
        val density = LocalDensity.current
        ViewerOrganizeContent(
            recycled = recycled,
            enabled = enabled,
            false,
            canHideControls = false,
            onAction = onAction,
            titleStyle = actionView.contentStyle(density),
            detailStyle = subtitleView.contentStyle(density).copy(color = menu.contentColor(android.R.attr.textColorSecondary)),
            chevronColor = Color(actionView.currentTextColor),
            dividerColor = menu.contentColor(android.R.attr.textColorSecondary).copy(alpha = 0.12f),
            deleteColor = menu.contentColor(R.attr.colorError),
            confirmation = {
                AndroidView(
                    factory = {
                        deleteRow.apply {
                            // Full width and content height make the confirmation row stretch
                            // across the slot without forcing a fixed height.
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                            )
                        }
                    },
                )
            },
        )
    }

    /**
     * TextView.textSize holds pixels, so toSp converts it back. For example, 12sp set at a scaled
     * density of 2.0 is stored as 24px, and dividing by the same density gives 12sp again.
     */
    private fun TextView.contentStyle(density: Density): TextStyle = TextStyle(
        color = Color(currentTextColor),
        fontSize = with(density) { textSize.toSp() },
        fontFamily = FontFamily(typeface),
    )

    /**
     * The attribute is resolved against the column view's context, so the theme applied to that
     * column decides the color.
     */
    private fun GroupedMenuUi.contentColor(attribute: Int): Color =
        Color(MaterialColors.getColor(column, attribute))
}
