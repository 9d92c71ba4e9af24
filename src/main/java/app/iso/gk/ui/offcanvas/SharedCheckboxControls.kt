/*
 * Builds a themed checkbox row from a shared Compose control, adds it to a LinearLayout at full
 * width and returns the view. Colours come from theme attributes resolved against the parent, and
 * text styling is copied from a reference TextView. Only change writes the stored value. The shown
 * checked state is reloaded from read when the optional refreshVersion changes and after every
 * toggle.
 */
package app.iso.gk.ui.offcanvas

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.controls.SettingsCheckboxRow
import com.google.android.material.color.MaterialColors

internal object SharedCheckboxControls {

    fun add(
        parent: LinearLayout,
        title: String,
        read: () -> Boolean,
        enabled: Boolean = true,
        textReference: TextView = CheckBox(parent.context),
        refreshVersion: State<*>? = null,
        change: (Boolean) -> Unit
    ): ComposeView {
        // Resolves a theme colour attribute against the parent view, so the row follows that
        // view's theme.
        fun color(attribute: Int): Color = Color(MaterialColors.getColor(parent, attribute))

        val accent = color(R.attr.colorPrimary)
        val accentInk = color(R.attr.colorOnPrimary)
        val inactiveBorder = color(R.attr.colorOnSurfaceVariant)

        return ComposeView(parent.context).apply {
            id = View.generateViewId()
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            setContent {
                // Re-read the stored value whenever the refresh version changes
                val state = remember(refreshVersion?.value) {
                    // Reading refreshVersion.value during composition subscribes to it. Changing
                    // that State recomposes, and the new key replaces this state with a fresh
                    // read. With a null refreshVersion the key never changes.
                    mutableStateOf(read())
                }
                // textSize is in pixels, so it goes through the current density to become sp.
                val style = TextStyle(
                    color = Color(textReference.currentTextColor),
                    fontSize = with(LocalDensity.current) { textReference.textSize.toSp() },
                    fontFamily = FontFamily(textReference.typeface)
                )
                // In the toggle callback, change runs only when enabled and the requested state
                // differs from the store. The state is then always reloaded from read, so if
                // change leaves the store as it was, the box snaps back.
                SettingsCheckboxRow(
                    title = title,
                    checked = state.value,
                    enabled = enabled,
                    textStyle = style,
                    active = accent,
                    onActive = accentInk,
                    outline = inactiveBorder,
                    onCheckedChange = { checked ->
                        if (enabled && checked != read()) change(checked)
                        state.value = read()
                    }
                )
            }
        }.also { view ->
            parent.addView(
                view,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
    }

}
