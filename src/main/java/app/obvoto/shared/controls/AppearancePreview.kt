/*
 * Draws a full-width rounded swatch in the accent colour with a sample string on it. Surface sets
 * accent as the background and foreground as the content colour, the inner Box pads and places the
 * sample, and Text inherits that colour.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Live preview swatch for the appearance customizers: draws [sample] with the [accent] background
 * and [foreground] text at the given [style], inside a rounded [Surface] of [cornerRadius].
 * Labelled "Theme preview" for accessibility.
 */
@Composable
fun AppearancePreview(
    accent: Color,
    foreground: Color,
    modifier: Modifier = Modifier,
    sample: String = "Aa · obvoTo",
    style: TextStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 22.sp),
    cornerRadius: Dp = 16.dp,
    padding: PaddingValues = PaddingValues(20.dp),
    alignment: Alignment = Alignment.CenterStart,
) {
    // The caller's modifier comes before fillMaxWidth, and mergeDescendants = false leaves the
    // sample Text as its own accessibility node.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) { contentDescription = "Theme preview" },
        shape = RoundedCornerShape(cornerRadius),
        color = accent,
        contentColor = foreground,
    ) {
        // Padding sits inside the surface, so the accent colour fills it; with the defaults of
        // 20.dp and CenterStart, the sample starts 20.dp in and is vertically centred.
        Box(
            Modifier.fillMaxWidth().padding(padding),
            contentAlignment = alignment,
        ) {
            // A colour set in style wins over foreground, and an unset one is taken from the
            // Surface.
            Text(text = sample, style = style)
        }
    }
}
