/*
 * Builds a ComposeView that shows DestinationActions styled to match a Material button. An
 * unattached MaterialButton made from the same context supplies the corner radius, typeface and
 * text size. Theme attributes are read into a light color scheme. label and enabled are Compose
 * state, so assigning them from outside recomposes the view, while onCancel and onConfirm are
 * passed through unchanged.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import android.graphics.RectF
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.DestinationActions
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

internal class SharedDestinationActions(
    c: Context,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    /**
     * Never attached or shown; it exists only so its resolved style values can be copied into the
     * Compose content.
     */
    private val reference = MaterialButton(c)
    // Without an explicit radius, measure the shape's corner on a 200x40dp button.
    private val corner = if (reference.cornerRadius > 0) {
        reference.cornerRadius.toFloat()
    } else {
        reference.shapeAppearanceModel.topLeftCornerSize.getCornerSize(
            RectF(
                0f,
                0f,
                200 * c.resources.displayMetrics.density,
                40 * c.resources.displayMetrics.density
            )
        )
    }
    /**
     * Both are snapshot state read inside setContent, so each assignment triggers a recomposition
     * rather than a rebuild of the view.
     */
    var label by mutableStateOf("Move here")
    var enabled by mutableStateOf(false)
    val view = ComposeView(c).apply {
        tag = "shared.files.destination"
        // The composition is disposed when the hosting lifecycle is destroyed, not when the view
        // is merely detached.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            // surface is kept in a local so it can also paint the background below, not only feed
            // the scheme.
            val surface = colorOf(R.attr.colorSurface)
            val onSurface = colorOf(R.attr.colorOnSurface)
            MaterialTheme(
                lightColorScheme(
                    primary = colorOf(R.attr.colorPrimary),
                    onPrimary = colorOf(R.attr.colorOnPrimary),
                    surface = surface,
                    onSurface = onSurface,
                    outline = colorOf(R.attr.colorOutline)
                )
            ) {
                val density = LocalDensity.current
                // corner is in pixels and RoundedCornerShape takes dp, so it is divided by density
                // to keep the same on-screen radius.
                val shape = RoundedCornerShape(with(density) { corner.toDp() })
                val family = FontFamily(reference.typeface)
                // MaterialButton reports textSize in pixels, so converting back to sp keeps the
                // Compose text the same size.
                val textSize = with(density) { reference.textSize.toSp() }
                DestinationActions(
                    label,
                    enabled,
                    onConfirm,
                    Modifier.background(surface).padding(horizontal = 12.dp, vertical = 8.dp),
                    onCancel,
                    shape = shape,
                    textStyle = TextStyle(fontFamily = family, fontSize = textSize)
                )
            }
        }
    }

    /**
     * MaterialColors resolves the attribute from the view's context, which is the c passed to the
     * constructor.
     */
    private fun colorOf(attr: Int): Color = Color(MaterialColors.getColor(view, attr))
}
