/*
 * Provides a multi-line text field for a script that is capped at ScriptLimit UTF-16 characters,
 * plus a character counter below it. Each edit from BasicTextField passes through
 * limitTextScriptEdit together with the current value, so an over-long insert is trimmed before
 * the caller's onValueChange sees it. A caller-owned focusRequested flag drives focus and the soft
 * keyboard, and the composable reports back through onFocusHandled.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private const val ScriptLimit = 1_000

// Trims an edit that would exceed the limit by cutting the inserted part, keeping a surrogate pair intact
fun limitTextScriptEdit(
    previous: TextFieldValue,
    next: TextFieldValue,
): TextFieldValue {
    // Edits within the limit, including every deletion from an in-limit text, pass through
    // unchanged with their own selection.
    if (next.text.length <= ScriptLimit) return next
    // The unchanged head and tail around the edit are measured, so the inserted run in next is
    // [prefix, next.length - suffix).
    val prefix = previous.text.commonPrefixWith(next.text).length
    val suffix = previous.text
        .substring(prefix)
        .commonSuffixWith(next.text.substring(prefix)).length
    // removedStart marks the end of the inserted run, and removedEnd is where the kept text must
    // stop so that removedEnd plus suffix equals ScriptLimit. For example, with 998 characters and
    // "XYZ" pasted at the end, prefix is 998, suffix is 0, removedStart is 1001 and removedEnd is
    // 1000, so only "XY" is kept.
    var removedStart = next.text.length - suffix
    var removedEnd = ScriptLimit - suffix
    // Because next is longer than ScriptLimit, removedEnd is below removedStart, so indexing at
    // removedEnd stays inside the text.
    if (
        removedEnd > 0 &&
        next.text[removedEnd - 1].isHighSurrogate() &&
        next.text[removedEnd].isLowSurrogate()
    ) {
        // Stepping back one unit keeps the pair whole, which leaves the result at 999 units.
        removedEnd -= 1
    }
    val removedCount = removedStart - removedEnd
    val accepted = next.text.substring(0, removedEnd) + next.text.substring(removedStart)
    // Offsets after the cut shift left by removedCount, and offsets inside the dropped run
    // collapse to the cut point. In the example above, a cursor at 1001 maps to 1000.
    fun map(offset: Int): Int = when {
        offset >= removedStart -> offset - removedCount
        offset > removedEnd -> removedEnd
        else -> offset
    }
    return TextFieldValue(
        text = accepted,
        selection = TextRange(
            map(next.selection.start),
            map(next.selection.end),
        ),
    )
}

@Composable
fun TextScriptInput(
    value: TextFieldValue,
    enabled: Boolean,
    focusRequested: Boolean,
    style: TextStyle,
    surface: Color,
    accent: Color,
    onValueChange: (TextFieldValue) -> Unit,
    onFocusHandled: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Re-runs whenever either key changes. Calling onFocusHandled lets the caller clear the flag
    // so focus is not requested again on the next change.
    LaunchedEffect(focusRequested, enabled) {
        if (enabled && focusRequested) {
            focusRequester.requestFocus()
            // The keyboard controller can be null, and in that case only focus is requested.
            keyboard?.show()
            onFocusHandled()
        }
    }
    Column(Modifier.fillMaxWidth()) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(80.dp)
            .background(surface, RoundedCornerShape(16.dp))
            .border(1.dp, style.color.copy(alpha = 0.2f), RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        val bodyStyle = style.copy(fontSize = 16.sp)
        BasicTextField(
            value = value,
            onValueChange = { onValueChange(limitTextScriptEdit(value, it)) },
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(focusRequester)
                .semantics { contentDescription = "Text script" },
            enabled = enabled,
            textStyle = bodyStyle,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
            ),
            singleLine = false,
            maxLines = 3,
            cursorBrush = SolidColor(accent),
            decorationBox = { inner ->
                Box {
                    // The placeholder is drawn under the inner field and only while the text is
                    // empty.
                    if (value.text.isEmpty()) {
                        BasicText(
                            "Enter text · up to 1,000 characters",
                            style = bodyStyle.copy(
                                color = style.color.copy(alpha = 0.6f),
                            ),
                        )
                    }
                    inner()
                }
            },
        )
    }
    BasicText(
        "${value.text.length}/1,000",
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        style = style.copy(
            color = style.color.copy(alpha = 0.7f),
            fontSize = 12.sp,
            textAlign = TextAlign.End,
        ),
    )
    }
}
