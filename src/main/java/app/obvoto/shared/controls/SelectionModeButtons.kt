/*
 * Shows two filter chips that switch between range and single mode. The caller owns the state:
 * `range` decides which chip looks selected, and a tap only reports true or false through
 * `onChange`, so the caller must pass the new value back in. Each chip's label wraps and shrinks
 * to fit.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.SelectableChipColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A width of 0.dp, the default, sets no minimum, so the chip sizes to its label.
 */
@Composable
fun SelectionModeButtons(
    range: Boolean,
    rangeDescription: String,
    singleDescription: String,
    onChange: (Boolean) -> Unit,
    gap: Dp = 8.dp,
    rangeWidth: Dp = 0.dp,
    singleWidth: Dp = 0.dp,
    colors: SelectableChipColors = FilterChipDefaults.filterChipColors(),
) {
    val shape = RoundedCornerShape(8.dp)
    // `selectableGroup` marks the row as one set of choices for accessibility services.
    Row(
        modifier = Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top,
    ) {
        // Tapping the range chip reports true even when it is already selected, so `onChange` can
        // receive the same value again.
        FilterChip(
            selected = range,
            onClick = { onChange(true) },
            label = { MultilineAutoTextCell(rangeDescription) },
            modifier = Modifier
                .widthIn(min = rangeWidth)
                .semantics { contentDescription = rangeDescription },
            shape = shape,
            colors = colors,
        )
        // Because `selected` is the inverse of `range`, exactly one chip is selected at any time.
        FilterChip(
            selected = !range,
            onClick = { onChange(false) },
            label = { MultilineAutoTextCell(singleDescription) },
            modifier = Modifier
                .widthIn(min = singleWidth)
                .semantics { contentDescription = singleDescription },
            shape = shape,
            colors = colors,
        )
    }
}

/** A chip label that wraps onto a second line and shrinks to fit rather than being cut off. */
@Composable
fun MultilineAutoTextCell(text: String = "") {
    // Step-based sizing lowers the font toward 8.sp until the text fits in two lines. Text that
    // still doesn't fit is clipped.
    BasicText(text, maxLines = 2, autoSize = TextAutoSize.StepBased(minFontSize = 8.sp))
}
