/*
 * Lays out an icon with a centered label and optional detail text, either side by side in a
 * compact row or stacked in a column. The caller draws the icon through a lambda and receives a
 * Modifier already sized to iconSize, so the lambda must apply it for that size to take effect.
 * Both branches copy the given styles with TextAlign.Center, and a null or blank detail is not
 * drawn.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
@Suppress("ComplexCondition", "LongMethod")
fun IconActionContent(
    label: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    detail: String? = null,
    detailStyle: TextStyle = style,
    iconSize: Dp = 32.dp,
    maxLines: Int = Int.MAX_VALUE,
    icon: @Composable (Modifier) -> Unit,
) {
    if (compact) {
        // The 48dp minimum height keeps the row at least that tall even when the icon is small and
        // the text fits one line.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon(Modifier.size(iconSize))
            // Compose measures unweighted children first, so the icon and detail get their full
            // width and the label takes what remains; fill = false lets the label shrink to its
            // text, keeping the group centered, and longer labels are ellipsized on one line.
            BasicText(
                text = label,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .padding(start = 4.dp),
                style = style.copy(textAlign = TextAlign.Center),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (!detail.isNullOrBlank()) {
                BasicText(
                    text = detail,
                    style = detailStyle.copy(textAlign = TextAlign.Center),
                )
            }
        }
    } else {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            icon(Modifier.size(iconSize))
            // maxLines takes effect only in this stacked layout, because the compact label is
            // always limited to one line.
            BasicText(
                text = label,
                modifier = Modifier.padding(top = 8.dp),
                style = style.copy(textAlign = TextAlign.Center),
                overflow = TextOverflow.Ellipsis,
                maxLines = maxLines,
            )
            if (!detail.isNullOrBlank()) {
                BasicText(
                    text = detail,
                    style = detailStyle.copy(textAlign = TextAlign.Center),
                )
            }
        }
    }
}
