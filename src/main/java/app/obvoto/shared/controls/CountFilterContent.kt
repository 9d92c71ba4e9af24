/*
 * Lays out a single-line count label with an optional icon, either stacked in a column or side by
 * side in a row. The public composable picks the container from `vertical` and hands the icon a
 * Modifier sized to `iconSize`. The text itself is drawn by the private label, which emits nothing
 * when hidden. A separate predicate decides whether a media type filter is shown from its count.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun CountFilterContent(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    iconSize: Dp = 15.dp,
    gap: Dp = 3.dp,
    showText: Boolean = true,
    textModifier: Modifier = Modifier,
    vertical: Boolean = false,
    icon: (@Composable (Modifier) -> Unit)? = null,
) {
    // In vertical mode the icon sits centred above the label.
    if (vertical) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // No spacer is added here, so `gap` has no effect in vertical mode.
            icon?.invoke(Modifier.size(iconSize))
            ToolbarCountLabel(
                visible = showText,
                text = text,
                textStyle = style,
                modifier = textModifier,
            )
        }
    } else {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon?.let { content ->
                content(Modifier.size(iconSize))
                // The gap is added only when both the icon and the text are present, so a lone
                // icon leaves no trailing space.
                if (showText) {
                    Spacer(modifier = Modifier.width(gap))
                }
            }
            ToolbarCountLabel(
                visible = showText,
                text = text,
                textStyle = style,
                modifier = textModifier,
            )
        }
    }
}

@Composable
private fun ToolbarCountLabel(
    visible: Boolean,
    text: String,
    textStyle: TextStyle,
    modifier: Modifier,
) {
    // A hidden label emits nothing at all, so it takes up no space in the layout.
    if (visible) {
        BasicText(
            text = text,
            modifier = modifier,
            style = textStyle,
            maxLines = 1,
        )
    }
}

/**
 * A count of 1 shows the filter, while a count of 0 or below hides it.
 */
fun showMediaTypeFilter(count: Int): Boolean = count > 0
