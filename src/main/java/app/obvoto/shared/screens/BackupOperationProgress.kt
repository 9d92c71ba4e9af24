/*
 * Stacks an optional label above a full-width linear progress bar in a top-aligned column,
 * choosing between two Material 3 indicator overloads by whether a fraction is supplied. Colors,
 * text style and bar thickness come from the caller or theme defaults.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Progress bar for an active Backup operation with an optional politely announced label.
 * The bar is indeterminate when [fraction] is null.
 */
@Composable
fun BackupOperationProgress(
    fraction: Float? = null,
    modifier: Modifier = Modifier,
    label: String? = null,
    labelStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    color: Color = MaterialTheme.colorScheme.primary,
    trackColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    height: Dp = 4.dp,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        // With no label, no text node is emitted, so the bar sits at the very top of the column.
        label?.let {
            BasicText(
                text = it,
                modifier = Modifier.semantics {
                    // Polite mode lets screen readers announce a changed label after current
                    // speech instead of interrupting it.
                    liveRegion = LiveRegionMode.Polite
                },
                style = labelStyle,
            )
        }
        // Both branches share this modifier, so determinate and indeterminate bars have the same
        // width and thickness, 4.dp by default.
        val barModifier = Modifier
            .fillMaxWidth()
            .height(height)
        if (fraction == null) {
            LinearProgressIndicator(
                modifier = barModifier,
                color = color,
                trackColor = trackColor,
            )
        } else {
            // The lambda form reads fraction when the bar draws; for example, 0.5f fills half of
            // the track.
            LinearProgressIndicator(
                progress = { fraction },
                modifier = barModifier,
                color = color,
                trackColor = trackColor,
            )
        }
    }
}
