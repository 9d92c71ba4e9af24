/*
 * Three Compose controls for entering task text. TaskTextInput wraps a single-line outlined text
 * field that can take focus on request and calls its save callback from the keyboard's Done
 * action. TaskInlineEditor and TaskComposer both build on it. The inline editor always asks for
 * focus and adds Save and Cancel buttons. The composer shows the field and an attach button only
 * when expanded, and always keeps an add button at the row's end. The caller owns the text: each
 * control shows the given value and reports edits through onValue.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

@Composable
fun TaskTextInput(
    value: String,
    onValue: (String) -> Unit,
    label: String,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    error: String? = null,
    focus: Boolean = false,
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    focusRequest: Int = 0,
) {
    // remember keeps one FocusRequester across recompositions, so the effect and the field's
    // modifier always refer to the same object.
    val requester = remember { FocusRequester() }
    val controller = LocalSoftwareKeyboardController.current
    // The effect is keyed on both focus and focusRequest, so it reruns when either changes.
    // Raising focusRequest from 1 to 2 while focus stays true refocuses the field and shows the
    // keyboard again.
    LaunchedEffect(focus, focusRequest) {
        if (focus) {
            requester.requestFocus()
            // With the default focusRequest of zero, the effect only moves focus and does not
            // raise the soft keyboard. The controller is nullable, hence the safe call.
            if (focusRequest > 0) {
                controller?.show()
            }
        }
    }
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        modifier = modifier
            .fillMaxWidth()
            .focusRequester(requester),
        enabled = enabled,
        textStyle = textStyle,
        label = { Text(label) },
        supportingText = error?.let { { Text(it) } },
        isError = error != null,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { if (enabled) onSave() }),
        singleLine = true,
    )
}

@Composable
fun TaskInlineEditor(
    value: String,
    onValue: (String) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
) {
    Column(modifier = modifier) {
        // Focus is always true here and focusRequest stays at zero, so the field takes focus when
        // first composed but this effect does not show the keyboard.
        TaskTextInput(
            value = value,
            onValue = onValue,
            label = "Task",
            onSave = onSave,
            error = error,
            focus = true,
            textStyle = textStyle,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The Save button runs the same onSave as the keyboard's Done action.
            Button(onClick = onSave) { Text("Save") }
            OutlinedButton(onClick = onCancel) { Text("Cancel") }
        }
    }
}

@Composable
fun TaskComposer(
    value: String,
    onValue: (String) -> Unit,
    expanded: Boolean,
    onAdd: () -> Unit,
    onAttach: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    error: String? = null,
    focus: Boolean = false,
    focusRequest: Int = 0,
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    addIcon: @Composable () -> Unit,
    attachIcon: @Composable () -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When collapsed, the spacer fills the weighted width, which keeps the add button pinned
        // to the end of the row.
        if (expanded) {
            TaskTextInput(
                value = value,
                onValue = onValue,
                label = "New task",
                onSave = onAdd,
                modifier = Modifier.weight(1f),
                enabled = enabled,
                error = error,
                focus = focus,
                textStyle = textStyle,
                focusRequest = focusRequest,
            )
            IconButton(
                onClick = onAttach,
                modifier = Modifier
                    .size(48.dp)
                    .semantics { contentDescription = "Attach to new task" },
                enabled = enabled,
            ) { attachIcon() }
        } else {
            Spacer(Modifier.weight(1f))
        }
        // The add button is shown in both states and calls onAdd directly. The caller's onAdd must
        // handle both cases: a tap while collapsed and a submit while expanded.
        FilledIconButton(
            onClick = onAdd,
            modifier = Modifier
                .size(56.dp)
                .semantics { contentDescription = "Add task" },
            enabled = enabled,
        ) { addIcon() }
    }
}
