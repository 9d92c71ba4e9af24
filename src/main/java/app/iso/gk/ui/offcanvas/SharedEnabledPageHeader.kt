/*
 * Wraps the shared EnabledPageHeader composable so it looks like a Material toolbar title.
 * Construction builds a MaterialToolbar with the title, finds its title TextView and maps theme
 * attributes into a light ColorScheme. RenderContent turns that view's size, typeface and color
 * into the header's text style and icon tint. The render method writes into the MutableState that
 * RenderContent reads, which recomposes the header. The onEnabled and onBack callbacks are passed
 * through unchanged.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.widget.TextView

import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import app.iso.gk.R
import app.obvoto.shared.controls.EnabledPageHeader

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.color.MaterialColors

internal class SharedEnabledPageHeader(
    private val c: Context,
    private val title: String,
    initial: Boolean,
    private val accessibilityLabel: String,
    private val onEnabled: (Boolean) -> Unit,
    private val onBack: () -> Unit,
) {
    /**
     * Holds the enabled value. It is written only by render, and RenderContent reads it, so each
     * write recomposes the header.
     */
    private val enabled: MutableState<Boolean> = mutableStateOf(initial)
    val toolbar = MaterialToolbar(c).apply { setTitle(title) }

    // The toolbar's own title view supplies the header's text size, typeface and tint.
    val reference = (0 until toolbar.childCount).map(toolbar::getChildAt)
        .filterIsInstance<TextView>().first { it.text == title }
    /**
     * Roles that are not listed keep the lightColorScheme defaults.
     */
    val scheme: ColorScheme = lightColorScheme(
        primary = color(R.attr.colorPrimary),
        onPrimary = color(R.attr.colorOnPrimary),
        surfaceVariant = color(R.attr.colorSurfaceVariant),
        onSurfaceVariant = color(R.attr.colorOnSurfaceVariant),
        outline = color(R.attr.colorOutline),
    )
    /**
     * Must be declared after reference, which it reads. It colors both the title text and the back
     * icon.
     */
    val tint = Color(reference.currentTextColor)

    fun render(value: Boolean) { enabled.value = value }

    /**
     * Falls back to 0, which is fully transparent, when the theme does not resolve the attribute.
     */
    fun color(attr: Int) = Color(
        MaterialColors.getColor(c, attr, 0),
    )

    @Composable
    fun RenderContent() {
        val density = LocalDensity.current
        // Rebuilt on every composition from the toolbar's title view, with the pixel size
        // converted to sp through the density.
        val style = TextStyle(
            color = tint,
            fontSize = with(density) { reference.textSize.toSp() },
            fontFamily = FontFamily(reference.typeface),
        )
        MaterialTheme(scheme) {
            EnabledPageHeader(
                title,
                enabled.value,
                onEnabled,
                accessibilityLabel,
                onBack,
                {
                    // The null content description makes the icon decorative for accessibility
                    // services.
                    Icon(
                        painterResource(R.drawable.ic_go_back),
                        null,
                        Modifier.size(24.dp),
                        tint,
                    )
                },
                style,
            )
        }
    }
}
