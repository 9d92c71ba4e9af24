/*
 * Adds a Compose-rendered sync options editor to a grouped menu column. add wraps Content in a
 * ComposeView. Content reads the theme's Material colors and text appearance through a helper
 * TextView and turns them into a Compose theme and text style for the shared content. Each edit
 * updates local state first, then reaches the caller through onChange.
 */
package app.iso.gk.ui.offcanvas

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.iso.gk.sync.SyncOptions
import app.obvoto.shared.screens.SyncFileOptionsContent
import com.google.android.material.color.MaterialColors

/**
 * Renders [SyncOptions] as a Compose group inside a [GroupedMenuUi] column,
 * using the shared options content. Callers may disable all controls.
 */
object SyncOptionsUi {

    fun add(
        menu: GroupedMenuUi,
        initial: SyncOptions,
        enabled: Boolean = true,
        onChange: (SyncOptions) -> Unit,
    ) {
        // The view fills the column's width and wraps its height. Its composition is released when
        // the view leaves the window or a pooling container releases it.
        menu.column.addView(ComposeView(menu.context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent { Content(menu, initial, enabled, onChange) }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    @Composable
    fun Content(
        menu: GroupedMenuUi,
        initial: SyncOptions,
        enabled: Boolean,
        onChange: (SyncOptions) -> Unit,
    ) {
        // Never attached to the hierarchy; it exists only so theme attributes and default text
        // appearance can be read from the menu's context, and it is rebuilt only when menu
        // changes.
        val nativeView = remember(menu) {
            TextView(menu.context).apply {
                textSize = 16f
            }
        }
        // Only the listed roles come from the view theme; every other role keeps the
        // lightColorScheme default.
        val scheme = lightColorScheme(
            primary = nativeView.contentColor(R.attr.colorPrimary),
            onPrimary = nativeView.contentColor(R.attr.colorOnPrimary),
            surface = nativeView.contentColor(R.attr.colorSurface),
            onSurface = nativeView.contentColor(R.attr.colorOnSurface),
            surfaceVariant = nativeView.contentColor(R.attr.colorSurfaceVariant),
            onSurfaceVariant = nativeView.contentColor(R.attr.colorOnSurfaceVariant),
            outline = nativeView.contentColor(R.attr.colorOutline),
        )
        // Seeded once from initial; a later recomposition with a different initial does not reset
        // the user's choices.
        var options by remember { mutableStateOf(initial) }
        // textSize was set in sp but reads back in pixels, so it is converted back through the
        // current density; at font scale 1 this gives 16 sp again.
        val contentStyle = with(LocalDensity.current) {
            TextStyle(
                color = Color(nativeView.currentTextColor),
                fontSize = nativeView.textSize.toSp(),
                fontFamily = FontFamily(nativeView.typeface),
            )
        }
        MaterialTheme(colorScheme = scheme) {
            // Rebuilt only when onChange changes, so the shared content gets the same callback
            // across recompositions.
            val handleChange = remember(onChange) {
                { updated: SyncOptions ->
                    options = updated
                    onChange(updated)
                }
            }
            SyncFileOptionsContent(
                value = options,
                enabled = enabled,
                style = contentStyle,
                onChange = handleChange,
            )
        }
    }

    private fun TextView.contentColor(attr: Int): Color =
        Color(MaterialColors.getColor(this, attr))
}
