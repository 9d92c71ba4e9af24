/*
 * Renders a single-line name input, either outlined with a floating label or filled-style with a
 * transparent background and the label as placeholder, plus an optional error message beneath it.
 * The caller owns the text state; the field only reports edits through onValueChange. When
 * focusAndShowKeyboard is set, an effect waits for the window to gain focus, then focuses the
 * field and opens the soft keyboard. The focus requester is attached only under that same flag, so
 * the focus request runs only when a node is attached to receive it.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.flow.first

@Composable
fun NameEntryField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    error: String? = null,
    outlined: Boolean = true,
    textStyle: TextStyle = LocalTextStyle.current,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    accessibilityLabel: String? = null,
    fieldModifier: Modifier = Modifier,
    focusAndShowKeyboard: Boolean = false,
) {
    // remember keeps one FocusRequester across recompositions, so the instance attached by the
    // modifier is the same one the effect asks for focus.
    val focusRequester = remember { FocusRequester() }
    val windowInfo = LocalWindowInfo.current
    val keyboard = LocalSoftwareKeyboardController.current

    // The keys restart the effect when the flag, enabled state or window info changes; clearing
    // the flag or disabling the field while it waits cancels the pending focus request.
    LaunchedEffect(focusAndShowKeyboard, enabled, windowInfo) {
        if (focusAndShowKeyboard && enabled) {
            // Wait until the window has focus before focusing the field and showing the keyboard.
            snapshotFlow { windowInfo.isWindowFocused }.first { it }
            focusRequester.requestFocus()
            // The controller can be null when none is provided, in which case only focus is
            // requested.
            keyboard?.show()
        }
    }

    // fieldModifier comes first, so the caller's modifiers sit outside the focus, width and
    // semantics ones; contentDescription is added only when accessibilityLabel is non-null.
    val textFieldModifier = fieldModifier
        .then(if (focusAndShowKeyboard) Modifier.focusRequester(focusRequester) else Modifier)
        .fillMaxWidth()
        .then(accessibilityLabel?.let { Modifier.semantics { contentDescription = it } } ?: Modifier)

    Column(
        modifier = modifier,
    ) {
        if (outlined) {
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = textFieldModifier,
                enabled = enabled,
                readOnly = false,
                textStyle = textStyle,
                label = { Text(label) },
                isError = error != null,
                keyboardOptions = keyboardOptions,
                singleLine = true,
            )
        } else {
            // Transparent containers for the focused, unfocused and error states remove the filled
            // background, leaving the field to show whatever lies behind it.
            TextField(
                value = value,
                onValueChange = onValueChange,
                modifier = textFieldModifier,
                enabled = enabled,
                readOnly = false,
                textStyle = textStyle,
                placeholder = { Text(label) },
                isError = error != null,
                keyboardOptions = keyboardOptions,
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    errorContainerColor = Color.Transparent,
                ),
            )
        }
        // isError above only colours the field; this text supplies the message itself below it
        // whenever error is non-null.
        if (error != null) {
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
