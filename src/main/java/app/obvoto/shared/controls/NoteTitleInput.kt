/*
 * Renders a full-width outlined text field for a note's title that is fully controlled by the
 * caller: it shows `value` and passes each edit to `onValue` without keeping state of its own. The
 * keyboard capitalizes sentences, and the visible label defaults to "Title".
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization

/**
 * Accessible title field; TalkBack uses "Note title".
 */
@Composable
fun NoteTitleInput(
    value: String,
    onValue: (String) -> Unit,
    label: String = "Title",
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle = MaterialTheme.typography.titleLarge,
) {
    // Wraps to at most two lines before scrolling.
    OutlinedTextField(
        value = value, onValueChange = onValue, modifier = modifier.fillMaxWidth().semantics {
            // The accessibility description is a fixed string, so passing a different `label`
            // changes only the visible label, not this description.
            contentDescription = "Note title"
        },
        enabled = enabled, singleLine = false, maxLines = 2,
        textStyle = textStyle, label = { Text(label) },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
    )
}
