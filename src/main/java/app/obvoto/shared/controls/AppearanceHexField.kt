/*
 * Renders a single-line hex color input that the caller fully controls: the text and every edit
 * pass straight through to `value` and `onValueChange`, with no filtering or validation here. A
 * non-null `error` turns on the error state and shows that message below the field. `sheetStyle`
 * picks one of two looks that share the same modifier, keyboard settings and error handling.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization

@Composable
fun AppearanceHexField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    sheetStyle: Boolean = false,
) {
    // The caller's modifier comes first, and the accessibility description is added to both
    // variants.
    val fieldModifier = modifier
        .fillMaxWidth()
        .semantics { contentDescription = "Primary color hex" }
    // Characters capitalization only sets the soft keyboard's default case. It does not upper-case
    // the text that reaches onValueChange.
    val keyboardOptions = KeyboardOptions(
        capitalization = KeyboardCapitalization.Characters,
        imeAction = ImeAction.Done,
    )
    // A null error gives a null slot, so no supporting text is shown. For example, error "Invalid"
    // shows Text("Invalid") and sets isError to true.
    val supportingText: (@Composable () -> Unit)? = error?.let { msg -> { Text(msg) } }
    // The sheet variant shows a "#RRGGBB" placeholder and no label. The outlined variant below
    // shows a label and a prefix instead.
    if (sheetStyle) {
        // Borderless look for sheets: container stays transparent in every state but disabled
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = fieldModifier,
            placeholder = { Text("#RRGGBB") },
            singleLine = true,
            isError = error != null,
            supportingText = supportingText,
            keyboardOptions = keyboardOptions,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                errorContainerColor = Color.Transparent,
            ),
        )
    } else {
        // The "#" prefix is drawn beside the text and is not part of value, so value holds only
        // what the user typed.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = fieldModifier,
            label = { Text("Hex color") },
            prefix = { Text("#") },
            singleLine = true,
            isError = error != null,
            supportingText = supportingText,
            keyboardOptions = keyboardOptions,
        )
    }
}
