package app.obvoto.shared.controls

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em

/**
 * Builds the preview text for a document.
 *
 * Plain text is returned verbatim. Markdown gets light inline emphasis: headings (`#` to `######`
 * followed by a space) are shown bold and enlarged with their `#` markers removed, and lines inside
 * fenced code blocks are set in a monospace face. The fence lines themselves are omitted.
 */
fun documentPreviewText(text: String, markdown: Boolean = false): AnnotatedString {
    if (!markdown) {
        return AnnotatedString(text)
    }
    return buildAnnotatedString {
        var inFence = false
        text.lineSequence().forEach { rawLine ->
            when {
                // Any line starting with three backticks toggles the fence, even with a language
                // tag after it, and is itself dropped. An unclosed fence leaves all remaining
                // lines monospace.
                rawLine.startsWith("```") -> inFence = !inFence
                else -> {
                    // Inside a fence, '#' stays literal. Outside, a heading needs one to six '#'
                    // and then a space, so "####### x" and "#x" stay plain.
                    val heading = if (inFence) 0
                    else rawLine.takeWhile { it == '#' }.length
                        .takeIf { it in 1..6 && rawLine.getOrNull(it) == ' ' } ?: 0
                    val start = length
                    // Drops the markers and one space: "## Title" has heading 2 and shows "Title".
                    val display = if (heading > 0) rawLine.substring(heading + 1) else rawLine
                    append(display)
                    // Every line, even the last, gets a newline, so the result always ends with
                    // one and the styles cover it.
                    append('\n')
                    if (heading > 0) {
                        // Level 1 gets 1.5em. Levels 2 to 6 share 1.2em.
                        addStyle(
                            SpanStyle(
                                fontSize = if (heading == 1) 1.5.em else 1.2.em,
                                fontWeight = FontWeight.Bold
                            ),
                            start,
                            this.length
                        )
                    }
                    if (inFence) {
                        addStyle(SpanStyle(fontFamily = FontFamily.Monospace), start, this.length)
                    }
                }
            }
        }
    }
}

/**
 * Renders extracted document text in a selectable, optionally vertically scrollable container.
 */
@Composable
fun DocumentTextContent(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    markdown: Boolean = false,
    scrollable: Boolean = true
) {
    // Parsing reruns only when the text or the markdown flag changes.
    val annotated = remember(text, markdown) { documentPreviewText(text, markdown) }
    val scrollModifier = if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier
    SelectionContainer(modifier = modifier.then(scrollModifier)) {
        BasicText(text = annotated, modifier = Modifier.fillMaxWidth(), style = style)
    }
}
