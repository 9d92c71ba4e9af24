/*
 * Draws a modal-style update prompt: a drawn arrow icon, a title and message chosen from the
 * required and preview flags, up to four highlight rows, an optional error line, and a row of
 * action buttons. The content above the buttons scrolls on its own, so the buttons stay below it.
 * State comes only from the parameters. User choices go back through the onUpdate and onCancel
 * callbacks.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Update prompt shown inside a rounded surface.
 *
 * When [required] is true the cancel action is hidden, unless the prompt is
 * only a [preview].
 */
@Composable
fun ReleaseUpdatePrompt(
    required: Boolean,
    highlights: List<String>,
    onUpdate: () -> Unit,
    onCancel: () -> Unit,
    updateEnabled: Boolean = true,
    preview: Boolean = false,
    error: String? = null,
    highlightIcon: (@Composable (Int) -> Unit)? = null,
) {
    val colorScheme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(28.dp)
    Surface(
        shape = shape,
        color = colorScheme.surface,
    ) {
        // Caps the prompt at 500dp wide on large screens and keeps it full width on narrower ones,
        // with 24dp padding around both sections.
        Column(modifier = Modifier.widthIn(max = 500.dp).fillMaxWidth().padding(24.dp)) {
            // The weight gives this scrolling column only the height left after the button row.
            // Long highlight lists or errors then scroll instead of pushing the buttons out of
            // view.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Downward arrow icon drawn in the primary color
                val iconStroke = remember<DrawScope.() -> Unit>(colorScheme) {
                    {
                        // The arrow is drawn relative to the canvas size, so it scales with the
                        // 48dp canvas. At a density of 1 (48px), the shaft runs from y=8.64 to
                        // y=35.04 at x=24. Each arm starts 10.56px left or right of the shaft and
                        // 10.56px above the tip.
                        val stroke = 3.dp.toPx()
                        val x = size.width / 2f
                        val top = size.height * 0.18f
                        val bottom = size.height * 0.73f
                        // The head offset is taken from the width and used for both x and y, so
                        // each arm meets the shaft at 45 degrees.
                        val head = size.width * 0.22f
                        drawLine(
                            colorScheme.primary,
                            Offset(x, top),
                            Offset(x, bottom),
                            stroke,
                            cap = StrokeCap.Round,
                        )
                        drawLine(
                            colorScheme.primary,
                            Offset(x - head, bottom - head),
                            Offset(x, bottom),
                            stroke,
                            cap = StrokeCap.Round,
                        )
                        drawLine(
                            colorScheme.primary,
                            Offset(x + head, bottom - head),
                            Offset(x, bottom),
                            stroke,
                            cap = StrokeCap.Round,
                        )
                    }
                }
                // Passes the remembered lambda, so the draw block is rebuilt only when the color
                // scheme changes.
                Canvas(
                    modifier = Modifier.align(Alignment.CenterHorizontally).size(48.dp),
                    onDraw = iconStroke,
                )
                Text(
                    if (required) "Update required" else "Update available",
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // Preview is checked first, so a preview of a required update still shows the
                // preview message.
                Text(
                    if (preview) {
                        "Preview only \u00b7 no update will be installed."
                    } else if (required) {
                        "Please update obvoTo to continue. This release includes important fixes."
                    } else {
                        "A new version of obvoTo is ready."
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // When the list is empty, both the heading and the rows are left out.
                if (highlights.isNotEmpty()) {
                    Text(
                        "What\u2019s new",
                        color = colorScheme.primary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Only the first four entries are shown, and any more are dropped. The index
                    // passed to highlightIcon is the entry's position, from 0 to 3.
                    highlights.take(4).forEachIndexed { index, text ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A caller-supplied icon replaces the default bullet for every row.
                            if (highlightIcon != null) {
                                highlightIcon(index)
                            } else {
                                Text("\u2022", color = colorScheme.primary)
                            }
                            Text(text, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
                // The error sits inside the scrolling area, under the highlights, so a long
                // message scrolls with the content.
                if (error != null) {
                    Text(
                        error,
                        color = colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Cancel is hidden only when the update is required and this is not a preview. The
                // user then has no way to dismiss the prompt from here.
                if (!required || preview) {
                    // Both buttons use weight 1, so they split the row evenly. When Cancel is
                    // hidden, Update fills the whole width.
                    OutlinedButton(
                        onClick = onCancel,
                        modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                    ) {
                        Text(if (preview) "Close preview" else "Cancel")
                    }
                }
                // The preview flag does not change this button. It still calls onUpdate, and only
                // updateEnabled can disable it.
                Button(
                    onClick = onUpdate,
                    modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                    enabled = updateEnabled,
                ) {
                    Text("Update")
                }
            }
        }
    }
}
