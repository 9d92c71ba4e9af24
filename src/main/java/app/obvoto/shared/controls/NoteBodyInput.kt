/*
 * Renders an editable note body that fills the space it is given, scrolls vertically and keeps the
 * caret visible while the field has focus. The caller owns the TextFieldValue: edits go out
 * through onValue and come back as the next value. The field reports each text layout and focus
 * change into local state. An effect then uses that state to scroll the caret's rectangle into
 * view, and a faded hint is drawn while the text is empty.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * Cursor-following body editor for the note screen. Always reserves the
 * full-height edit window, scrolls on every caret move, and only
 * auto-scrolls when focused.
 */
@Composable
fun NoteBodyInput(
    value: TextFieldValue,
    onValue: (TextFieldValue) -> Unit,
    hint: String = "Start writing…",
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
) {
    // maxHeight is the height left after padding; it sets the field's minimum height and is an
    // effect key, so a resize re-runs the caret scroll.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 16.dp),
    ) {
        // Attached to the text field; bringIntoView with a rectangle in the field's coordinates
        // scrolls the enclosing verticalScroll until that rectangle shows.
        val cursorIntoView = remember { BringIntoViewRequester() }
        // Holds the latest layout from onTextLayout and stays null until the first layout, which
        // makes the effect below return early.
        var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }
        // Set only by onFocusChanged on the field, so an unfocused field is never auto-scrolled.
        var isFocused by remember { mutableStateOf(false) }

        // Any key change cancels a scroll still in progress and starts a new one.
        LaunchedEffect(value.text, value.selection, textLayout, isFocused, maxHeight) {
            // Only scroll once the layout reflects the current text.
            if (!isFocused || textLayout?.layoutInput?.text?.text != value.text) return@LaunchedEffect
            // Clamps the caret to 0..length for getCursorRect; with 10 characters, an end of 12
            // becomes 10.
            val offset = value.selection.end.coerceIn(0, value.text.length)
            // The !! cannot fail here, because a null layout's text compares unequal to value.text
            // and returned above.
            cursorIntoView.bringIntoView(textLayout!!.getCursorRect(offset))
        }

        // The edit window always scrolls; the field is at least as tall as the available height.
        Box(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // A style whose color is Unspecified falls back to onSurface; an explicit color is
            // kept.
            val effectiveTextStyle = textStyle.copy(
                color = textStyle.color.takeOrElse {
                    MaterialTheme.colorScheme.onSurface
                },
            )
            BasicTextField(
                value = value,
                onValueChange = onValue,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = this@BoxWithConstraints.maxHeight)
                    .bringIntoViewRequester(cursorIntoView)
                    .onFocusChanged { isFocused = it.isFocused }
                    .semantics { contentDescription = "Note body" },
                enabled = enabled,
                textStyle = effectiveTextStyle,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                onTextLayout = { textLayout = it },
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                decorationBox = { inner ->
                    Box {
                        // The hint uses the caller's textStyle with onSurfaceVariant at 60% alpha,
                        // so it looks like faded body text.
                        if (value.text.isEmpty()) {
                            Text(
                                text = hint,
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                                style = textStyle,
                            )
                        }
                        // Called after the hint so the text and caret draw above it in the same
                        // Box.
                        inner()
                    }
                },
            )
        }
    }
}
