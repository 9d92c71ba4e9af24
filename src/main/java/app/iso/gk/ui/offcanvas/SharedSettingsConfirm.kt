/*
 * Adds an OK row in Compose to a FrameLayout. The row takes its text size and font from a Material
 * text-button style and its color from the theme's primary color. Confirming calls performClick on
 * the host, so the host's own click handling carries out the confirmation.
 */
package app.iso.gk.ui.offcanvas

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.SettingsConfirmRow
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

object SharedSettingsConfirm {
    fun add(host: FrameLayout) {
        val context = host.context
        // This button is never attached; it only supplies the text size and typeface of the
        // text-button style.
        val button = MaterialButton(ContextThemeWrapper(context, R.style.Widget_Material3_Button_TextButton), null, 0)
        val color = MaterialColors.getColor(host, R.attr.colorPrimary)
        val composeView = ComposeView(context).apply {
            id = View.generateViewId()
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                SettingsConfirmRow(
                    label = context.getString(android.R.string.ok),
                    style = TextStyle(
                        color = Color(color),
                        fontSize = with(LocalDensity.current) { button.textSize.toSp() },
                        fontFamily = FontFamily(button.typeface),
                    ),
                    onConfirm = remember(host) { { host.performClick() } },
                )
            }
        }
        host.addView(
            composeView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        )
    }
}
