/*
 * A FrameLayout that hosts the shared Compose SettingsActionRow, so a settings action row can be
 * used like an ordinary Android view. Changing detail or the enabled flag updates Compose state,
 * which recomposes the row. A tap inside Compose is routed through the view's performClick, so
 * view click listeners run before the action.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.SettingsActionRow
import com.google.android.material.color.MaterialColors

/** Settings action row view hosting the shared Compose SettingsActionRow. */
class SharedSettingsRow(
    context: Context,
    val title: String,
    detail: String?,
    destructive: Boolean,
    chevron: Boolean,
    private val action: () -> Unit,
) : FrameLayout(context) {
    /**
     * This state is read inside setContent, so assigning to detail or calling setEnabled redraws
     * the row without rebuilding the view.
     */
    private val detailState = mutableStateOf(detail)
    private val enabledState = mutableStateOf(true)
    var detail: String?
        get() = detailState.value
        set(value) {
            detailState.value = value
        }

    init {
        val titleView = TextView(context).apply { textSize = 16f }
        val detailView = TextView(context).apply { textSize = 12f }
        // A destructive row draws its title in the theme's colorError; otherwise it uses the
        // default text color of a throwaway 16sp TextView.
        val primary = if (destructive) colorFromAttr(R.attr.colorError)
            else Color(titleView.currentTextColor)
        val secondary = colorFromAttr(android.R.attr.textColorSecondary)
        addView(
            ComposeView(context).apply {
                id = View.generateViewId()
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
                )
                setContent {
                    val density = LocalDensity.current
                    // onClick calls performClick instead of action directly, so the enabled check
                    // and any registered click listeners apply to Compose taps as well.
                    SettingsActionRow(
                        title = title,
                        detail = detailState.value,
                        titleStyle = TextStyle(primary, with(density) { titleView.textSize.toSp() },
                            fontFamily = FontFamily(titleView.typeface)),
                        detailStyle = TextStyle(secondary, with(density) { detailView.textSize.toSp() },
                            fontFamily = FontFamily(detailView.typeface)),
                        chevronColor = Color(titleView.currentTextColor),
                        dividerColor = secondary.copy(alpha = .12f),
                        enabled = enabledState.value,
                        chevron = chevron,
                        onClick = { this@SharedSettingsRow.performClick() },
                    )
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
    }
    /**
     * When the view is disabled this returns false and runs neither the listeners nor the action.
     * Otherwise super runs the listeners first, then the action.
     */
    override fun performClick(): Boolean {
        if (!isEnabled) return false
        super.performClick()
        action()
        return true
    }
    /**
     * The enabled flag is mirrored into Compose state so the row's appearance follows the view's
     * enabled flag.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        enabledState.value = enabled
    }
    private fun colorFromAttr(attr: Int) = Color(MaterialColors.getColor(this, attr))
}
