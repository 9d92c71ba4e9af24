/*
 * Builds one annotated string from the summary parts, putting an inline placeholder before each
 * label for the caller's icon slot to fill, and shows plain fallback text when there are no parts.
 * The text and the inline-content map use the same index keys, so both must come from the same
 * list.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em

@Composable
fun FileEntrySummary(
    fallback: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    parts: List<FileSummaryPart> = emptyList(),
    maxLines: Int = Int.MAX_VALUE,
    icon: @Composable (String) -> Unit = {}
) {
    val text = buildAnnotatedString {
        if (parts.isEmpty()) append(fallback)
        parts.forEachIndexed { i, part ->
            if (i > 0) append("  ")
            // Each part's icon is placed inline, keyed by its index
            appendInlineContent(i.toString(), " ")
            // For two parts the text reads [0] label0, two spaces, [1] label1, where each [i] is
            // the placeholder keyed by that index.
            append(" ${part.label}")
        }
    }
    // Each placeholder is a one-em square set above the baseline, so icons scale with the style's
    // font size.
    val inline = parts.mapIndexed { i, part ->
        i.toString() to InlineTextContent(
            Placeholder(1.em, 1.em, PlaceholderVerticalAlign.AboveBaseline)
        ) { icon(part.icon) }
    }.toMap()
    BasicText(
        text, modifier, style = style, inlineContent = inline,
        maxLines = maxLines, overflow = TextOverflow.Ellipsis
    )
}

/** One inline part of a file summary: an icon key for [FileEntrySummary]'s icon slot and its text. */
data class FileSummaryPart(val icon: String, val label: String)
