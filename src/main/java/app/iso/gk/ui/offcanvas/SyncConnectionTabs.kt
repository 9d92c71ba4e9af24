/*
 * Builds a swipe-tabs container that hosts the Compose SyncConnectionPicker and passes each
 * selection to a callback. A throwaway Material Chip resolves theme colors and the typeface from
 * the view theme. These values are converted into a Compose color scheme and label style. The
 * picker keeps its own selection state, so taps update it immediately while also notifying the
 * caller.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.widget.FrameLayout
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.iso.gk.R
import app.iso.gk.ui.custom.SwipeTabsLayout
import app.obvoto.shared.screens.SyncConnectionPicker
import com.google.android.material.chip.Chip
import com.google.android.material.color.MaterialColors

internal object SyncConnectionTabs {
    fun create(
        context: Context,
        selected: String,
        onSelected: (String) -> Unit,
    ): SwipeTabsLayout {
        // The chip is never added to a layout; it only supplies themed attribute values and a
        // typeface.
        val anchor = Chip(context)
        // Only these three slots come from the view theme; all other colors keep lightColorScheme
        // defaults.
        val colorScheme = lightColorScheme(
            secondaryContainer = anchor.colorFromAttr(app.iso.gk.R.attr.colorSecondaryContainer),
            onSecondaryContainer = anchor.colorFromAttr(app.iso.gk.R.attr.colorOnSecondaryContainer),
            outline = anchor.colorFromAttr(app.iso.gk.R.attr.colorOutline),
        )
        val labelStyle = TextStyle(
            color = anchor.colorFromAttr(android.R.attr.textColorPrimary),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily(anchor.typeface),
            letterSpacing = 0.1.sp,
            lineHeight = 20.sp,
        )
        val composeView = ComposeView(context).apply {
            // The composition is released when the view leaves the window or is released from a
            // pool.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                // `selected` only seeds the state once; later changes to the argument are not
                // picked up.
                var current by remember { mutableStateOf(selected) }
                MaterialTheme(colorScheme = colorScheme) {
                    // Bluetooth support is read from the package manager's FEATURE_BLUETOOTH flag.
                    SyncConnectionPicker(
                        selected = current,
                        onSelect = {
                            current = it
                            onSelected(it)
                        },
                        compactStyle = labelStyle,
                        bluetoothSupported = context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH),
                    )
                }
            }
        }
        return SwipeTabsLayout(context).apply {
            // The picker fills the width and takes only the height it needs.
            addView(composeView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ))
        }
    }

    /**
     * Resolves the attribute against the chip's own themed context into a Compose Color.
     */
    private fun Chip.colorFromAttr(attr: Int): Color =
        Color(MaterialColors.getColor(this, attr))
}
