/*
 * Renders a checklist status row and a tool feedback message as Compose content, styled to match
 * the surrounding view theme. Callers assign the observable state properties, and any composition
 * reading them through RenderStatus or RenderFeedback recomposes. Colors, font size and typeface
 * come from a TextView that is never attached to a window, so both composables share one look
 * through style().
 */
package app.iso.gk.ui

import android.content.Context
import android.widget.TextView
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.ChecklistStatus
import app.obvoto.shared.controls.ToolFeedback
import com.google.android.material.color.MaterialColors

internal class SharedChecklistStatus(
    c: Context,
    private val onReminder: () -> Unit,
    private val onRemove: () -> Unit,
    private val onSettings: () -> Unit,
) {
    /**
     * Snapshot state: assigning any of these from outside recomposes whichever renderer reads it.
     */
    var summary by mutableStateOf("")
    var reminder by mutableStateOf("Set reminder")
    var hasReminder by mutableStateOf(false)
    var message by mutableStateOf("")
    var showSettings by mutableStateOf(false)

    /**
     * Built only to read themed text color, typeface and size from the given context.
     */
    private val reference =
        TextView(c).apply {
            // The Kotlin setter calls setTextSize(float), which takes sp, while the getter returns
            // pixels.
            textSize = 12f
        }
    private val textColor =
        Color(reference.currentTextColor)
    /**
     * The context theme's colorPrimary, resolved through the reference view.
     */
    private val primary =
        Color(MaterialColors.getColor(reference, R.attr.colorPrimary))

    @Composable
    fun RenderStatus() {
        // Both renderers build the same light scheme so the shared controls pick up the host
        // theme's primary and text colors.
        MaterialTheme(
            colorScheme =
            lightColorScheme(
                primary = primary,
                onSurface = textColor,
            ),
        ) {
            ChecklistStatus(
                summary = summary,
                reminder = reminder,
                hasReminder = hasReminder,
                onReminder = onReminder,
                onRemove = onRemove,
                textStyle = style(),
            )
        }
    }

    @Composable
    fun RenderFeedback() {
        MaterialTheme(
            colorScheme =
            lightColorScheme(
                primary = primary,
                onSurface = textColor,
            ),
        ) {
            ToolFeedback(
                message = message,
                showNotificationSettings = showSettings,
                onNotificationSettings = onSettings,
                textStyle = style(),
            )
        }
    }

    @Composable
    private fun style(): TextStyle =
        TextStyle(
            color = textColor,
            fontSize = with(LocalDensity.current) {
                // Converts the reference pixel size back to sp: 12sp at density 2.0 and font scale
                // 1.0 is 24px, and toSp gives 12.sp.
                reference.textSize.toSp()
            },
            fontFamily = FontFamily(reference.typeface),
        )

}
