/*
 * Renders a file entry summary in Compose while taking its look from existing TextViews. Each
 * view's text color, size and typeface become a TextStyle, and icons are drawn at the reference
 * view's text size. Callers set value, a snapshot state, and Content recomposes with it. Without a
 * name view only the summary line is drawn. With one, labels with a title, a detail and an
 * optional path are drawn, and taps and long taps are handed on to the name view.
 */
package app.iso.gk.adapter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import app.obvoto.shared.controls.FileEntryLabels
import app.obvoto.shared.controls.FileEntrySummary
import app.obvoto.shared.controls.FileSummaryPart

class SharedFileEntrySummary(
    private val reference: TextView,
    private val name: TextView? = null,
    private val location: TextView? = null,
) {
    /**
     * Only used when name is given. The top margin, in pixels, of the reference view's parent
     * becomes the gap between title and detail; a parent whose layout params carry no margins
     * gives 0.
     */
    private val gap =
        if (name != null) {
            ((reference.parent as View).layoutParams as? ViewGroup.MarginLayoutParams)
                ?.topMargin
                ?: 0
        } else 0

    data class Value(
        val fallback: String = "",
        val parts: List<FileSummaryPart> = emptyList(),
        val lines: Int = 1,
        val title: String = "",
        val path: String? = null,
    )

    var value by mutableStateOf(Value())

    @Composable
    fun Content() {
        val density = LocalDensity.current
        // Draws the drawable resource whose id is given as a string, tinted with the reference text color.
        val icon: @Composable (String) -> Unit = { key ->
            val bitmap = remember(key) {
                // The key must be a decimal resource id, because toInt throws otherwise. The
                // drawable is painted white so the tint filter below sets its final color, and
                // mutate keeps that tint off other users of the same drawable.
                val drawable = checkNotNull(AppCompatResources.getDrawable(reference.context, key.toInt()))
                    .mutate()
                    .apply { setTint(0xFFFFFFFF.toInt()) }
                // The square's side in pixels comes from the text size and is at least 1, since a
                // zero-sized bitmap cannot be created; a 0.5px size gives 1x1. The bitmap is
                // remembered per key, so later text size changes do not redraw it.
                val size = reference.textSize.toInt().coerceAtLeast(1)
                Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { bitmap ->
                    drawable.setBounds(0, 0, size, size)
                    drawable.draw(Canvas(bitmap))
                }.asImageBitmap()
            }
            Image(
                bitmap,
                contentDescription = null,
                Modifier.fillMaxSize(),
                colorFilter = ColorFilter.tint(Color(reference.currentTextColor)),
            )
        }
        if (name == null) FileEntrySummary(
            value.fallback,
            reference.contentStyle(density),
            parts = value.parts,
            maxLines = value.lines,
            icon = icon,
        )
        else {
            // Reads the state once, so every argument below comes from the same Value.
            val style = value
            FileEntryLabels(
                style.title,
                style.fallback,
                name.contentStyle(density),
                reference.contentStyle(density),
                path = style.path,
                pathStyle = (location ?: reference).contentStyle(density),
                titleLines = name.maxLines.coerceAtLeast(1),
                detailLines = style.lines,
                detailGap = with(density) { gap.toDp() },
                parts = style.parts,
                onOpen = { name.performClick() },
                onLongClick = { name.performLongClick() },
                icon = icon,
            )
        }
    }

    /**
     * The size is converted from pixels to sp through the given density, e.g. 42px at density 2
     * with font scale 1 gives 21sp.
     */
    private fun TextView.contentStyle(density: Density) = TextStyle(
        Color(currentTextColor),
        with(density) { textSize.toSp() },
        fontFamily = FontFamily(typeface),
    )
}
