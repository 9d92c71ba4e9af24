/*
 * Lays out a file viewer header row: the caller's back control first, then a title-and-metadata
 * column, then any action slots. ViewerTitleContent stacks the name above one line of metadata and
 * can add a trailing string after it. Both functions share one overflow setting, which defaults to
 * a middle ellipsis so that the start and end of long names stay visible.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun FileViewerHeader(
    name: String,
    metadata: String,
    titleStyle: TextStyle,
    metadataStyle: TextStyle,
    modifier: Modifier = Modifier,
    titleLines: Int = 1,
    titleOverflow: TextOverflow = TextOverflow.MiddleEllipsis,
    textPadding: PaddingValues = PaddingValues(horizontal = 12.dp),
    back: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        back()
        ViewerTitleContent(
            name = name,
            metadata = metadata,
            titleStyle = titleStyle,
            metadataStyle = metadataStyle,
            modifier = Modifier
                .weight(1f)
                .padding(textPadding),
            titleLines = titleLines,
            overflow = titleOverflow,
        )
        actions()
    }
}

@Composable
fun ViewerTitleContent(
    name: String,
    metadata: String,
    titleStyle: TextStyle,
    metadataStyle: TextStyle,
    modifier: Modifier = Modifier,
    titleLines: Int = 1,
    overflow: TextOverflow = TextOverflow.MiddleEllipsis,
    trailingMetadata: String? = null,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
    ) {
        BasicText(
            text = name,
            style = titleStyle,
            maxLines = titleLines,
            overflow = overflow,
        )
        // Any non-null trailing text takes this branch, even when metadata is empty. Without it,
        // an empty metadata string adds no line at all.
        if (trailingMetadata != null) {
            Row(
                verticalAlignment = Alignment.Top,
            ) {
                BasicText(
                    text = metadata,
                    style = metadataStyle,
                    maxLines = 1,
                    overflow = overflow,
                    modifier = Modifier.weight(1f, fill = false),
                )
                BasicText(
                    text = trailingMetadata,
                    style = metadataStyle,
                    maxLines = 1,
                )
            }
        } else if (metadata.isNotEmpty()) {
            BasicText(
                text = metadata,
                style = metadataStyle,
                maxLines = 1,
                overflow = overflow,
            )
        }
    }
}
