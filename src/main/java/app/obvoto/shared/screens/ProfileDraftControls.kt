/*
 * Renders the shared pieces of a profile draft form: a name entry field with an optional hint
 * beneath it, and a row of Cancel and next-step buttons. Both functions are stateless; the caller
 * owns the TextFieldValue and reacts through the onChange, onCancel and onNext callbacks.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.NameEntryField

@Composable
internal fun ProfileDraftName(
    name: TextFieldValue,
    onChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    hint: String? = null,
    style: TextStyle = MaterialTheme.typography.bodyLarge
) {
    // The caller's modifier goes to the entry field, not this Column, which always fills the
    // width.
    Column(modifier = Modifier.fillMaxWidth()) {
        NameEntryField(
            value = name,
            onValueChange = onChange,
            label = "Profile name",
            error = error,
            textStyle = style,
            accessibilityLabel = "Profile name",
            modifier = modifier
        )

        // The hint is only shown while there is no error message.
        if (error == null && hint != null) {
            // The hint ignores the style parameter and always uses bodySmall.
            Text(
                text = hint,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
internal fun ProfileDraftActions(
    nextLabel: String,
    onCancel: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier,
    nextEnabled: Boolean = true
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each button has weight 1, so they split the width left after the 8dp gap equally.
        OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) {
            Text("Cancel")
        }
        // When nextEnabled is false the Material button is disabled and does not call onNext.
        Button(
            onClick = onNext,
            enabled = nextEnabled,
            modifier = Modifier.weight(1f)
        ) {
            Text(nextLabel)
        }
    }
}
