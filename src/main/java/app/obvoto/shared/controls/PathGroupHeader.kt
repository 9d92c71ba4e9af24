/*
 * Builds one header row for a group, laid out from start to end: a leading slot, a column with the
 * name and an optional path line, a status slot, a count label and a toggle slot. The whole row
 * answers to a tap, and also to a long press when one is given. The caller supplies every text
 * style, and the title and path share one overflow mode.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun PathGroupHeader(
    name: String,
    path: String?,
    count: String,
    titleStyle: TextStyle,
    pathStyle: TextStyle,
    countStyle: TextStyle,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    gap: Dp = 0.dp,
    countGap: Dp = 8.dp,
    overflow: TextOverflow = TextOverflow.MiddleEllipsis,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    leading: @Composable RowScope.() -> Unit = {},
    status: @Composable RowScope.() -> Unit = {},
    toggle: @Composable RowScope.() -> Unit = {},
) {
    // Clickable comes before padding, so the padded margin is part of the touch area as well; a
    // null onLongClick leaves long press unhandled.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(
                onLongClick = onLongClick,
                onClick = onClick
            )
            .padding(contentPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(gap)
    ) {
        leading()
        // Weight 1f gives the text column all the width left after the slots and the count, so
        // long names get cut short instead of pushing the count off the row.
        Column(modifier = Modifier.weight(1f)) {
            BasicText(
                text = name,
                modifier = Modifier.fillMaxWidth(),
                style = titleStyle,
                overflow = overflow,
                maxLines = 1
            )
            // With a null path the column holds only the title line, so the row is shorter.
            if (path != null) {
                BasicText(
                    text = path,
                    modifier = Modifier.fillMaxWidth(),
                    style = pathStyle,
                    overflow = overflow,
                    maxLines = 1
                )
            }
        }
        status()
        // The count's start padding adds countGap on top of the row's spacedBy gap.
        BasicText(
            text = count,
            modifier = Modifier.padding(start = countGap),
            style = countStyle,
            maxLines = 1,
        )
        toggle()
    }
}
