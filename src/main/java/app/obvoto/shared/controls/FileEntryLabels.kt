/*
 * Stacks a file entry vertically: a title, an optional one-line path, an optional gap, then a
 * summary line drawn by FileEntrySummary. Only the title is clickable, and only when onOpen is
 * given, so onLongClick has no effect without onOpen. Styles, line limits, parts and the icon slot
 * pass straight through to the inner texts.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun FileEntryLabels(
    title: String,
    detail: String,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    modifier: Modifier = Modifier,
    path: String? = null,
    pathStyle: TextStyle = detailStyle,
    titleLines: Int = 1,
    detailLines: Int = 1,
    detailGap: Dp = 0.dp,
    parts: List<FileSummaryPart> = emptyList(),
    onOpen: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    icon: @Composable (String) -> Unit = {}
) {
    Column(modifier = modifier) {
        // The accessibility label is built from the title, so a title of report.pdf is announced
        // as "Open report.pdf".
        val titleModifier = if (onOpen != null) {
            Modifier
                .combinedClickable(onClick = onOpen, onLongClick = onLongClick)
                .semantics { contentDescription = "Open $title" }
        } else {
            Modifier
        }

        // fillMaxWidth is applied before the click modifier, so the tap target spans the full row
        // rather than just the text.
        BasicText(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .then(titleModifier),
            style = titleStyle,
            overflow = TextOverflow.Ellipsis,
            maxLines = titleLines
        )

        path?.let {
            BasicText(
                text = it,
                modifier = Modifier.fillMaxWidth(),
                style = pathStyle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        // A gap of zero or less adds no Spacer at all.
        if (detailGap > 0.dp) Spacer(Modifier.height(detailGap))

        // With an empty parts list the summary shows detail as plain text; with any parts, detail
        // is not shown.
        FileEntrySummary(
            fallback = detail,
            style = detailStyle,
            modifier = Modifier.fillMaxWidth(),
            parts = parts,
            maxLines = detailLines,
            icon = icon
        )
    }
}
