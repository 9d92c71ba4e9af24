/*
 * Shows a vertical list of tappable cards, one for each layout choice, followed by that choice's
 * label. The add-media and audio choices show a tinted icon. Every other choice shows a small
 * diagram of the current grid with that choice applied. Tapping a card only reports the choice
 * through onChoose; nothing here changes the caller's grid. LayoutDiagram builds the diagram on a
 * separate AdjustablePipGrid, so applying a choice for the preview leaves the real grid as it was.
 */
package app.obvoto.shared.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * By default, choices holds every CompositionLayoutChoice entry in declaration order, and cards
 * appear in list order. The three colours default to the current Material theme.
 */
@Composable
fun CompositionLayoutChoices(
    grid: AdjustablePipGrid,
    addIcon: Painter,
    audioIcon: Painter,
    onChoose: (CompositionLayoutChoice) -> Unit,
    accent: Color = MaterialTheme.colorScheme.primary,
    card: Color = MaterialTheme.colorScheme.surfaceContainerHighest,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    choices: List<CompositionLayoutChoice> = CompositionLayoutChoice.entries,
) {
    Column(
        modifier = Modifier.padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each card is at least 76dp tall. Because clickable comes before padding, the whole
        // rounded card, padding included, responds to taps.
        choices.forEach { choice ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 76.dp)
                    .background(card, RoundedCornerShape(14.dp))
                    .clickable(role = Role.Button) { onChoose(choice) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                when (choice) {
                    // The icon box is 84dp wide, the same width as the diagram canvas, so labels
                    // line up across all cards.
                    CompositionLayoutChoice.AddMedia,
                    CompositionLayoutChoice.Audio,
                    -> Box(
                        modifier = Modifier.width(84.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon has no content description; the label beside it is the card's
                        // text.
                        Image(
                            painter = if (choice == CompositionLayoutChoice.AddMedia) addIcon else audioIcon,
                            contentDescription = null,
                            modifier = Modifier.size(32.dp),
                            colorFilter = ColorFilter.tint(accent),
                        )
                    }
                    else -> LayoutDiagram(grid = grid, choice = choice, accent = accent)
                }
                Text(
                    text = choice.label,
                    color = textColor,
                    fontSize = 16.sp,
                )
            }
        }
    }
}

// Draws a small preview of the current grid with the given choice applied to a copy of it.
@Composable
private fun LayoutDiagram(
    grid: AdjustablePipGrid,
    choice: CompositionLayoutChoice,
    accent: Color,
) {
    // Fresh on every recomposition, so a preview never carries over changes from an earlier one.
    val preview = AdjustablePipGrid().apply {
        portrait = grid.portrait
        leftVisible = grid.leftVisible
        rightVisible = grid.rightVisible
        // Clearing before putAll leaves the preview with exactly the source grid's row entries,
        // copied into the preview's own map.
        rows.clear()
        rows.putAll(grid.rows)
        tallCenters = grid.tallCenters
    }
    // This changes only the preview.
    choice.applyTo(preview)
    Canvas(modifier = Modifier.size(84.dp, 56.dp)) {
        // A portrait preview uses 56% of the width and the full height; a landscape one uses the
        // full width and 72% of the height, centred. At 2x density the canvas is 168x112px, so
        // portrait gives about 94x112 with originX near 37.
        val previewWidth = if (preview.portrait) size.width * 0.56f else size.width
        val previewHeight = if (preview.portrait) size.height else size.height * 0.72f
        val originX = (size.width - previewWidth) / 2f
        val originY = (size.height - previewHeight) / 2f
        // Sizes are truncated to whole pixels. The returned rectangles are relative to the
        // preview's top-left, so originX and originY are added when drawing.
        preview.cells(previewWidth.toInt(), previewHeight.toInt())
            .values
            .forEach { rectangle ->
                if (rectangle.width <= 4f || rectangle.height <= 4f) return@forEach
                // Rectangles 4px or smaller in either dimension are skipped. The rest are inset
                // 2px on each side, which leaves a 4px gap between adjacent cells.
                drawRoundRect(
                    color = accent,
                    topLeft = Offset(originX + rectangle.x + 2f, originY + rectangle.y + 2f),
                    size = Size(rectangle.width - 4f, rectangle.height - 4f),
                    cornerRadius = CornerRadius(3.dp.toPx()),
                )
            }
    }
}
